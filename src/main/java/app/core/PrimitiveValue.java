package app.core;

/**
 * Base of TextLiteral: a primitive value with its body and whether it is quoted.
 */
public abstract class PrimitiveValue {
	public abstract String getBody();

	public abstract boolean isQuoted();
}
