package app.core;

import kotlin.jvm.functions.Function1;

/** Formats one byte as hexadecimal digits; width is the number of digits (2 for a byte). */
public final class ByteFormatter implements Function1<Byte, CharSequence> {
    public final int width;

    public ByteFormatter(int width) {
        this.width = width;
    }

    @Override
    public CharSequence invoke(Byte value) {
        return String.format("%0" + width + "x", value);
    }
}
