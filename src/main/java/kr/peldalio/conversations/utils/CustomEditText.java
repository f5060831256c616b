/*
 * Catches the end of a tap in onTouchEvent and uses findDrawable to match its point to one of the
 * four compound drawables. The listener is one field set from outside; while it is null, every
 * touch goes to EditText unchanged. A hit is passed to the listener and the event is ended as a
 * cancel, so the text field does not also act on that tap.
 */
package kr.peldalio.conversations.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText whose compound drawables (e.g. a clear icon on the right) can be tapped. A tap that
 * ends on a drawable goes to the DrawableClickListener instead of the text.
 */
public class CustomEditText extends EditText {

	private DrawableClickListener clickListener;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger-up event is checked, so the down and move events of the same tap still
		// reach EditText as usual.
		if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			DrawableClickListener.DrawablePosition target = findDrawable((int) event.getX(), (int) event.getY());
			if (target != null) {
				clickListener.onClick(target);
				// Changing the event to ACTION_CANCEL before super sees it lets EditText close the
				// gesture it began on the down event without treating it as a tap in the text.
				event.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(event);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	// 눌린 자리에 있는 그림의 위치. 그림이 없는 자리면 null
	private DrawableClickListener.DrawablePosition findDrawable(int x, int y) {
		// Checks right, left, top, then bottom, and the first hit wins. Each zone covers the
		// drawable plus the padding on its side. For example, width 300, paddingRight 10 and a
		// right drawable 40 wide make x from 250 to 300 count as RIGHT.
		Drawable[] drawables = getCompoundDrawables();
		// 0 = left, 1 = top, 2 = right, 3 = bottom
		if (drawables[2] != null) {
			Rect bounds = drawables[2].getBounds();
			if (x >= getWidth() - getPaddingRight() - bounds.width() && x <= getWidth()) {
				return DrawableClickListener.DrawablePosition.RIGHT;
			}
		}
		if (drawables[0] != null) {
			Rect bounds = drawables[0].getBounds();
			if (x <= getPaddingLeft() + bounds.width() && x >= 0) {
				return DrawableClickListener.DrawablePosition.LEFT;
			}
		}
		if (drawables[1] != null) {
			Rect bounds = drawables[1].getBounds();
			// The top and bottom zones test y only, so they span the full width. A tap that also
			// falls in a side zone has already gone to that side.
			if (y <= getPaddingTop() + bounds.height() && y >= 0) {
				return DrawableClickListener.DrawablePosition.TOP;
			}
		}
		if (drawables[3] != null) {
			Rect bounds = drawables[3].getBounds();
			if (y >= getHeight() - getPaddingBottom() - bounds.height() && y <= getHeight()) {
				return DrawableClickListener.DrawablePosition.BOTTOM;
			}
		}
		return null;
	}
}
