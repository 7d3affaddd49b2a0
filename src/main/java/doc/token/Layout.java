/*
 * Token tagged KIND_LAYOUT with seven int fields, all zero until assigned.
 */
package doc.token;

public class Layout extends Token {
	public int areaX, areaY, areaWidth, areaHeight, direction, x, y;

	public Layout () {
		kind = KIND_LAYOUT;
	}
}
