/*
 * Single-method callback interface whose implementers receive a no-argument phoneContactsMerged
 * call.
 */
package kr.peldalio.conversations.persistance;

public interface OnPhoneContactsMerged {
    public void phoneContactsMerged();
}
