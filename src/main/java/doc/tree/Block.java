package doc.tree;

import doc.token.Token;

public class Block extends Element {
	public Token[] leadingTokens;
	public Token[] trailingTokens;

	/**
	 * Every Block reports KIND_ALT, unlike TextElement, which reports KIND_DEFAULT.
	 */
	public Block () {
		kind = KIND_ALT;
	}
}
