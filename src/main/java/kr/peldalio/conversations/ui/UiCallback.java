/*
 * Reports an outcome for an object: success, an error code, or a PendingIntent awaiting user
 * input.
 */
package kr.peldalio.conversations.ui;

import android.app.PendingIntent;

public interface UiCallback<T> {

	void success(final T object);

	void error(final int errorCode, final T object);

	void userInputRequried(final PendingIntent pi, final T object);
}
