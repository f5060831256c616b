/*
 * In each layout pass, builds a child view for every adapter item, measures them all to the
 * content height and places them in a row shifted left by the scroll offset. A GestureDetector
 * turns finger drags into that offset, kept within the range onLayout computes. It turns taps into
 * item clicks by finding the child under the tap. The views of the last pass are kept and given
 * back to the adapter as convertView by index. Adapter notices and setAdapter only request a new
 * layout, and the rows are rebuilt there.
 */
package kr.peldalio.conversations.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that shows its adapter's rows side by side and scrolls sideways with a finger. A tap on
 * a row goes to the OnItemClickListener. Meant for short lists (every row is laid out).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Pixels the row is moved to the left, kept between 0 and mMaxScrollX.
	 */
	private int mScrollX = 0;
	/**
	 * Set by onLayout to how much wider the row is than the view; 0 when the row fits.
	 */
	private int mMaxScrollX = 0;
	/**
	 * Row views from the last layout, by adapter position; entry i is offered to the adapter as
	 * convertView for item i.
	 */
	private List<View> mViews = new ArrayList<View>();
	private GestureDetector mGesture;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// After invalidation the old views are dropped, so the adapter builds new ones.
			mViews.clear();
			requestLayout();
			invalidate();
		}
	};

	private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event makes dispatchTouchEvent report the gesture as
			// handled, so this view keeps receiving the moves and the up of that gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			int old = mScrollX;
			// distanceX is positive when the finger moves left, which moves the row further left.
			// For example, mScrollX 100, mMaxScrollX 150 and distanceX 80 give 150. A layout is
			// requested only when the offset changed, since onLayout places the rows from it.
			mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX + (int) distanceX));
			if (old != mScrollX) {
				requestLayout();
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Child i is adapter item i, because onLayout adds one child per item in order. The
			// tap is matched on x only, and the children's edges already include the scroll shift.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Moves the observer from the old adapter to the new one and drops the old views and
		// offset, so the new list starts at its left end.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mViews.clear();
		mScrollX = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 높이가 정해져 있지 않으면 첫 줄의 높이를 쓴다
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
				&& mAdapter != null && mAdapter.getCount() > 0) {
			// Under AT_MOST the height is capped. For example, a row 60 high with padding 4 and 4
			// gives 68, which becomes 50 when the limit is 50. The first kept view is offered for
			// reuse.
			View child = mAdapter.getView(0, mViews.isEmpty() ? null : mViews.get(0), this);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Every pass removes all children and adds every item again. With no adapter, the kept
		// views are dropped as well.
		removeAllViewsInLayout();
		if (mAdapter == null) {
			mViews.clear();
			return;
		}
		// The height inside the padding; every child is measured and laid out at exactly this
		// height.
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		int count = mAdapter.getCount();
		List<View> views = new ArrayList<View>();
		int total = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < count; i++) {
			View convertView = i < mViews.size() ? mViews.get(i) : null;
			View child = mAdapter.getView(i, convertView, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// A view with no layout params is treated as wrap-content width and full height.
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
			// Only a positive width is measured exactly; wrap-content and match-parent both get
			// the view's own natural width.
			int widthSpec = params.width > 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			total += child.getMeasuredWidth();
			views.add(child);
		}
		mViews = views;
		// 줄이 줄어들면 밀어 둔 만큼도 줄인다
		mMaxScrollX = Math.max(0, total - (right - left));
		mScrollX = Math.min(mScrollX, mMaxScrollX);
		// Rows start at the left padding minus the offset, so with padding 10 and mScrollX 80 the
		// first row begins at -70.
		int x = getPaddingLeft() - mScrollX;
		for (View child : views) {
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super runs first so children still get the event. The detector then sees every event,
		// even one a child consumed, and the two results are OR-ed.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}
}
