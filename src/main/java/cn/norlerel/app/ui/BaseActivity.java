package cn.norlerel.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/**
 * Base of the app's screens: the title bar's back button and the form field prompt.
 */
public class BaseActivity extends Activity {

	/** The title bar's back button (android:onClick="btnReturn"). */
	public void btnReturn(View v) {
		finish();
	}

	/** Marks the field with the prompt and moves the focus to it. */
	protected void errorPrompt(EditText et, int msgId) {
		// setError shows its message only while the field has focus, hence requestFocus.
		et.setError(getString(msgId));
		et.requestFocus();
	}
}
