/*
 * Callback that receives the value the user edited.
 */
package kr.peldalio.conversations.ui;

public interface OnValueEdited {
	public void onValueEdited(String value);
}
