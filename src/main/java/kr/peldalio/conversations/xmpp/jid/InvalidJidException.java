/*
 * Checked exception that Jid.fromString throws for null or malformed address text.
 */
package kr.peldalio.conversations.xmpp.jid;

public class InvalidJidException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidJidException(String message) {
		super(message);
	}
}
