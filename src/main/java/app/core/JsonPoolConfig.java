package app.core;

public abstract class JsonPoolConfig {

	public static final int POOL_SIZE;

	static {
		Object result;
		// An unset or unparsable property, or any exception while reading it, falls back to
		// 2097152.
		try {
			String property = System.getProperty("kotlinx.serialization.json.pool.size");
			NullChecks.checkResult(property, "getProperty(...)");
			result = NumberParsing.toIntOrNull(property);
		} catch (Throwable th) {
			result = ResultHelper.failure(th);
		}
		if (result instanceof FailureResult) {
			result = null;
		}
		Integer num = (Integer) result;
		POOL_SIZE = num != null ? num.intValue() : 2097152;
	}
}
