/*
 * Array descriptor whose serial name is the element's serial name plus "Array"; for example, an
 * element named "Int" gives "IntArray".
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class PrimitiveArrayType extends ArrayDescriptorBase {
	public final String serialName;

	public PrimitiveArrayType(PrimitiveDescriptor primitive) {
		super(primitive);
		Intrinsics.checkNotNullParameter(primitive, "primitive");
		this.serialName = primitive.getSerialName() + "Array";
	}

	@Override
	public final String getSerialName() {
		return this.serialName;
	}
}
