package doc.tree;

public class TextElement extends Element {
	public String lastScene;

	/**
	 * The constructor sets KIND_INITIAL, which matches the field's default of 0.
	 */
	public TextElement () {
		kind = KIND_INITIAL;
	}
}
