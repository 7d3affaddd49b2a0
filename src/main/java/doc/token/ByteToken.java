/*
 * Token tagged KIND_BYTE that holds an Actor reference, null until assigned.
 */
package doc.token;

import game.Actor;

public class ByteToken extends Token {
	public Actor actor;

	public ByteToken () {
		kind = KIND_BYTE;
	}
}
