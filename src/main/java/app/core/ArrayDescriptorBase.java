package app.core;

/**
 * Base of array descriptors such as PrimitiveArrayType, built from the element descriptor.
 */
public abstract class ArrayDescriptorBase {
	public final PrimitiveDescriptor elementDescriptor;

	public ArrayDescriptorBase(PrimitiveDescriptor elementDescriptor) {
		this.elementDescriptor = elementDescriptor;
	}

	public abstract String getSerialName();
}
