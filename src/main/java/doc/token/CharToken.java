package doc.token;

public class CharToken extends Token {
	public int charValue;
	public int caseFlag;

	/**
	 * charValue and caseFlag both start at zero.
	 */
	public CharToken () {
		kind = KIND_CHAR;
	}
}
