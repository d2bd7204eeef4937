package cn.norlerel.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/** An AutoCompleteTextView showing a clear icon on the right while it has text; a tap on the icon empties it. */
public class ClearAutoCompleteEditText extends AutoCompleteTextView {

	private final Drawable mClear;

	public ClearAutoCompleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClear = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
		// Sized to one text line so the icon fits the field's height.
		mClear.setBounds(0, 0, getLineHeight(), getLineHeight());
		updateIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		updateIcon();
	}

	private void updateIcon() {
		// called by the super constructor too, before mClear is set
		if (mClear == null) {
			return;
		}
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], length() > 0 ? mClear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getTotalPaddingRight()) {
			setText("");
			// Consumed, so the text view does not also handle this release.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
