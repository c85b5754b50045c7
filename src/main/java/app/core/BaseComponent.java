package app.core;

/**
 * Abstract base built as FunctionBase with 0 that must also implement NoArgFunction.
 */
public abstract class BaseComponent extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
	protected BaseComponent() {
		super(0);
	}
}
