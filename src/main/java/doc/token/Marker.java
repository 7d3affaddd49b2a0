/*
 * Token that carries no data beyond its kind, KIND_MARKER.
 */
package doc.token;

public class Marker extends Token {
	public Marker () {
		kind = KIND_MARKER;
	}
}
