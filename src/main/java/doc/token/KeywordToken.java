package doc.token;

public class KeywordToken extends Token {
	public int gotoKeyword;
	public int longKeyword;
	public int elseKeyword;
	public int nullKeyword;

	/**
	 * All four keyword fields start at zero; only kind is set here.
	 */
	public KeywordToken () {
		kind = KIND_KEYWORD;
	}
}
