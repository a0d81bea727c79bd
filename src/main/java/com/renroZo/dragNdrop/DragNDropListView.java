/*
 * A ListView whose rows can be dragged by their R.id.btnMove handle. onInterceptTouchEvent claims
 * a down press that lands on a handle, and startDrag draws that row into a bitmap. onTouchEvent
 * then moves the copy with the finger, and dispatchDraw paints it over the rows. On release the
 * DropListener gets the start position and the row under the finger; a cancel reaches only the
 * DragListener. A non-null mDragRow marks a drag in progress, and every later event of the gesture
 * depends on it.
 */
package com.renroZo.dragNdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renroZo.worldClockWidgetTrial.R;

/**
 * A ListView whose rows are dragged by their move handle (R.id.btnMove). A copy of the row
 * follows the finger; on release the DropListener gets the row's old and new position.
 */
public class DragNDropListView extends ListView {
	private DragListener mDragListener;
	private DropListener mDropListener;
	/**
	 * Set only by startDrag and cleared on up or cancel; while it is null, onTouchEvent hands
	 * events to the ListView as usual.
	 */
	private View mDragRow;
	private int mStartPosition;
	private Bitmap mDragCopy;
	/**
	 * The finger's distance below the row's top at the press, kept so the copy stays put under the
	 * finger: press at y 130 on a row with top 100 gives 30, and a move to 200 draws the copy with
	 * its top at 170.
	 */
	private int mDragOffset;
	private int mDragTop;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the gesture from the row's children, so the moves and the release
		// that follow come to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragRow == null) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragTop = y - mDragOffset;
				invalidate();
				if (mDragListener != null) mDragListener.onDrag(x, y, this);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				View row = mDragRow;
				// Clearing the bitmap before invalidate stops dispatchDraw from painting the copy
				// on the next frame.
				mDragRow = null;
				mDragCopy = null;
				invalidate();
				if (mDragListener != null) mDragListener.onStopDrag(row);
				// A cancel ends the drag without a drop, so the order of the rows stays as it was.
				if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null) {
					mDropListener.onDrop(mStartPosition, rowAt(y));
				}
				break;
		}
		return true;
	}

	// Starts a drag when (x, y) falls on a row's move handle.
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) return false;
		// pointToPosition gives an adapter position, and children are indexed from the first
		// visible row, hence the subtraction.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.btnMove);
		if (handle == null) return false;
		Rect hit = new Rect();
		handle.getHitRect(hit);
		// getHitRect is in the handle's parent's coordinates; adding each ancestor's left and top
		// up to the row puts the rectangle in row coordinates, matching the touch point less the
		// row's left and top.
		for (View parent = (View) handle.getParent(); parent != row; parent = (View) parent.getParent()) {
			hit.offset(parent.getLeft(), parent.getTop());
		}
		if (!hit.contains(x - row.getLeft(), y - row.getTop())) return false;

		mDragCopy = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragCopy));
		mDragTop = row.getTop();
		mDragOffset = y - row.getTop();
		mDragRow = row;
		mStartPosition = position;
		if (mDragListener != null) mDragListener.onStartDrag(row);
		return true;
	}

	// The row under y; below the last row, the last row.
	private int rowAt(int y) {
		for (int i = 0; i < getChildCount(); i++) {
			// With children bottoms at 48, 96 and 144 and the first visible position 0, y 100
			// gives 2; y 20 gives 0.
			if (y < getChildAt(i).getBottom()) return getFirstVisiblePosition() + i;
		}
		return getLastVisiblePosition();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children at x 0, so the copy lies on top of the rows at the finger's
		// height.
		if (mDragCopy != null) canvas.drawBitmap(mDragCopy, 0, mDragTop, null);
	}
}
