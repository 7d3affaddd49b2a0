package doc.token;

public class KeywordToken extends Token {
	public int y;
	public int x;
	public int height;
	public int width;

	/**
	 * All four fields start at zero; only kind is set here.
	 */
	public KeywordToken () {
		kind = KIND_KEYWORD;
	}
}
