/*
 * Base token whose subclass constructors tag each instance by setting kind.
 */
package doc.token;

public class Token {
	/**
	 * A bare Token keeps 0 here, which equals KIND_CHAR.
	 */
	public int kind;

	public static final int KIND_CHAR = 0;
	public static final int KIND_KEYWORD = 1;
	public static final int KIND_STRING = 2;
	public static final int KIND_BYTE = 3;
	public static final int KIND_MARKER = 4;
	public static final int KIND_LAYOUT = 5;
}
