/*
 * Callback fired once a presence has been chosen.
 */
package kr.peldalio.conversations.ui;

public interface OnPresenceSelected {
	public void onPresenceSelected();
}
