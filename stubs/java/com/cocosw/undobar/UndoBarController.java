// Stand-in for UndoBar, which is not served here as a jar; the class comment says what it does.
package com.cocosw.undobar;

import android.app.Activity;
import android.widget.Toast;

/** Stand-in for UndoBar's UndoBarController: the bar's message is shown as a Toast. */
public class UndoBarController {

	public static class UndoBar {
		private final Activity activity;
		private CharSequence message;
		private long duration;

		public UndoBar(Activity activity) {
			this.activity = activity;
		}

		public UndoBar message(int resId) {
			this.message = activity.getText(resId);
			return this;
		}

		public UndoBar duration(long duration) {
			this.duration = duration;
			return this;
		}

		public void show() {
			Toast.makeText(activity, message, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}
}
