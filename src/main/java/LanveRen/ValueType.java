/*
 * Wraps an int code that indexes NAMES: of() picks the code from the Java type of a value, and
 * getTypeName() turns that code into its upper-cased name.
 */
package LanveRen;

import java.util.Locale;

/**
 * The JSON type of a value: how JsonBuilder writes it and how a literal is typed.
 */
public class ValueType
{
	public static final int DEFAULT = 0;
	public static final int STRING = 1;
	public static final int NUMBER = 2;
	public static final int BOOLEAN = 3;
	public static final int ARRAY = 4;
	public static final int JSON = 5;
	public static final int NULL = 6;

	/**
	 * The array is indexed by the code constants above, so the two must stay in the same order;
	 * for example, NUMBER (2) gives "number".
	 */
	private static final String[] NAMES = { "default", "string", "number", "boolean", "array", "json", "null" };
	private final int code;

	private ValueType(int code) {
		this.code = code;
	}

	public static ValueType of(Object value) {
		// Only NULL, NUMBER, BOOLEAN or STRING comes from here: an Integer 5 gives NUMBER, and a
		// Date or any other object falls to STRING.
		return new ValueType(value == null ? NULL : value instanceof Number ? NUMBER : value instanceof Boolean ? BOOLEAN : STRING);
	}

	public int getCode() {
		return code;
	}

	public String getTypeName(Object context, Locale locale) {
		return NAMES[code].toUpperCase(locale);
	}
}
