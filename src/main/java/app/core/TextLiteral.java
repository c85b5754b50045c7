/*
 * Immutable text value that records whether it was quoted. A quoted value prints through
 * StringQuoting.printQuoted, while an unquoted one prints its body as is. Equality and hashing use
 * both the body and the flag.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class TextLiteral extends PrimitiveValue {

	public final String body;
	public final boolean quoted;

	public TextLiteral(String body, boolean quoted) {
		Intrinsics.checkNotNullParameter(body, "body");
		this.quoted = quoted;
		this.body = body.toString();
	}

	@Override
	public final String getBody() {
		return this.body;
	}

	@Override
	public final boolean isQuoted() {
		return this.quoted;
	}

	/**
	 * Equal only to an object of exactly this class with the same quoted flag and body; subclasses
	 * never compare equal.
	 */
	public final boolean equals(Object obj) {
		if (this != obj) {
			if (obj != null && TextLiteral.class == obj.getClass()) {
				TextLiteral textLiteral = (TextLiteral) obj;
				if (this.quoted == textLiteral.quoted && Intrinsics.areEqual(this.body, textLiteral.body)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public final int hashCode() {
		// The flag's hash times 31 is added to the body's hash, so two literals with the same text
		// but different flags usually hash differently.
		return this.body.hashCode() + Boolean.hashCode(this.quoted) * 31;
	}

	public final String toString() {
		// Quoted output is built in a fresh StringBuilder each call.
		if (this.quoted) {
			StringBuilder sb = new StringBuilder();
			StringQuoting.printQuoted(sb, this.body);
			String text = sb.toString();
			Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
			return text;
		}
		return this.body;
	}
}
