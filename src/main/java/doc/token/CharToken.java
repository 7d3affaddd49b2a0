package doc.token;

public class CharToken extends Token {
	public int flagValue;
	public int flagIndex;

	/**
	 * flagValue and flagIndex both start at zero.
	 */
	public CharToken () {
		kind = KIND_CHAR;
	}
}
