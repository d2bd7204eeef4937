/*
 * Draws a red pin: a triangle down to the view's centre under a round head with a white dot.
 */
package cn.norlerel.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** The marker over the map: a pin whose tip is the centre of the view. */
public class MyIcon extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyIcon(Context context) {
		super(context);
		mPaint.setColor(Color.rgb(0xF9, 0x3F, 0x25));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is 10dp; at density 2, r is 20 px, the head's centre sits 44 px above the tip and its
		// top 64 px above.
		float r = 10 * getResources().getDisplayMetrics().density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		Path tip = new Path();
		tip.moveTo(cx - r * 0.8f, cy - r * 1.8f);
		tip.lineTo(cx + r * 0.8f, cy - r * 1.8f);
		tip.lineTo(cx, cy);
		tip.close();
		canvas.drawPath(tip, mPaint);
		canvas.drawCircle(cx, cy - r * 2.2f, r, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy - r * 2.2f, r * 0.4f, mPaint);
		// The red is restored so the next draw starts with it.
		mPaint.setColor(Color.rgb(0xF9, 0x3F, 0x25));
	}
}
