package app.core;

/**
 * Abstract base built as FunctionBase with 0 that must also implement NoArgFunction.
 */
public abstract class BaseComponent extends FunctionBase implements NoArgFunction {
	protected BaseComponent() {
		super(0);
	}
}
