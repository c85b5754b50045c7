package app.core;

/**
 * Abstract base built as a Kotlin Lambda of arity 0 that must also implement Function0.
 */
public abstract class BaseComponent extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
	protected BaseComponent() {
		super(0);
	}
}
