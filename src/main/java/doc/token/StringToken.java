/*
 * Token tagged KIND_STRING that holds a roleName, null until assigned.
 */
package doc.token;

public class StringToken extends Token {
	public String roleName;

	public StringToken () {
		kind = KIND_STRING;
	}
}
