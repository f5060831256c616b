package kr.peldalio.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Message input field. Enter (without Shift) is first offered to the OnEnterPressed listener; when
 * it returns false the key goes to the text as usual.
 */
public class EditMessage extends EditText {

	protected OnEnterPressed mOnEnterPressed;

	public EditMessage(Context context) {
		super(context);
	}

	public EditMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditMessage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed()) {
			if (mOnEnterPressed != null && mOnEnterPressed.onEnterPressed()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setOnEnterPressedListener(OnEnterPressed listener) {
		this.mOnEnterPressed = listener;
	}

	public interface OnEnterPressed {
		public boolean onEnterPressed();
	}
}
