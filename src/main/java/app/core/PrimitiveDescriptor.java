package app.core;

/**
 * Descriptor of a primitive type, named by its serial name.
 */
public interface PrimitiveDescriptor {
	String getSerialName();
}
