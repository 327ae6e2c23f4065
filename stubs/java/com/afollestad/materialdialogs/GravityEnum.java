// Stand-in for material-dialogs, which is not served here as a jar; the class comment says what it does.
package com.afollestad.materialdialogs;

import android.view.Gravity;

/** Stand-in for material-dialogs' GravityEnum: where text sits in the dialog's content and stacked buttons. */
public enum GravityEnum {
	CENTER(Gravity.CENTER_HORIZONTAL),
	END(Gravity.END);

	final int gravity;

	GravityEnum(int gravity) {
		this.gravity = gravity;
	}
}
