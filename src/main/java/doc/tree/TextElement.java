package doc.tree;

public class TextElement extends Element {
	public String text;

	/**
	 * The constructor sets KIND_DEFAULT, which matches the field's default of 0.
	 */
	public TextElement () {
		kind = KIND_DEFAULT;
	}
}
