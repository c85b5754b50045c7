package app.core;

/**
 * Writes a string in double quotes, escaping quotes and backslashes.
 */
public abstract class StringQuoting {
	public static void printQuoted(StringBuilder sb, String value) {
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('"');
	}
}
