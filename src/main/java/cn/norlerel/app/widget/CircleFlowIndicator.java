/*
 * Draws count dots in a centred row, each 4 radii apart, and fills the active one; the ViewFlow
 * pushes count and index through setCurrent.
 */
package cn.norlerel.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The dots under the ViewFlow: one per real page, the current one filled. */
public class CircleFlowIndicator extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private int mCount;
	private int mActive;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4dp radius; at density 2 that is 8 px.
		mRadius = 4 * getResources().getDisplayMetrics().density;
	}

	/** Called by the ViewFlow when its page changes. */
	void setCurrent(int count, int active) {
		mCount = count;
		mActive = active;
		// A new count changes the measured width, so a layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes a cell 4 radii wide: 3 dots at radius 8 need 96 px plus padding.
		int w = (int) (mCount * 4 * mRadius) + getPaddingLeft() + getPaddingRight();
		int h = (int) (4 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x = (getWidth() - mCount * 4 * mRadius) / 2 + 2 * mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mActive ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(x + i * 4 * mRadius, y, mRadius, mPaint);
		}
	}
}
