package kr.peldalio.conversations.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Small dialogs shared by the screens.
 */
public class CommonDialog {

	private Context mContext;

	public CommonDialog(Context context) {
		this.mContext = context;
	}

	/**
	 * A list of items to pick one from; a tap calls the listener with the item's index and closes
	 * the dialog. A null title shows none.
	 */
	public AlertDialog showListDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setItems(items, listener);
		builder.setNegativeButton("취소", null);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
