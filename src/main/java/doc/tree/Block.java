package doc.tree;

import doc.token.Token;

public class Block extends Element {
	public Token[] leadingTokens;
	public Token[] trailingTokens;

	/**
	 * Every Block reports KIND_ROLE, unlike TextElement, which reports KIND_INITIAL.
	 */
	public Block () {
		kind = KIND_ROLE;
	}
}
