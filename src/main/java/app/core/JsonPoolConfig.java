/*
 * Reads the pool size once, at class load, from the kotlinx.serialization.json.pool.size system
 * property, and falls back to 2097152 if the property is missing or not an integer.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public abstract class JsonPoolConfig {

	public static final int POOL_SIZE;

	static {
		Object result;
		try {
			String property = System.getProperty("kotlinx.serialization.json.pool.size");
			// A missing property throws here, and the catch turns that into the default.
			Intrinsics.checkNotNullExpressionValue(property, "getProperty(...)");
			result = kotlin.text.StringsKt.toIntOrNull(property);
		} catch (Throwable th) {
			result = kotlin.ResultKt.createFailure(th);
		}
		if (result instanceof kotlin.Result.Failure) {
			result = null;
		}
		Integer num = (Integer) result;
		POOL_SIZE = num != null ? num.intValue() : 2097152;
	}
}
