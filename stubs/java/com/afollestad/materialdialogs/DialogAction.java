// Stand-in for material-dialogs, which is not served here as a jar; the class comment says what it does.
package com.afollestad.materialdialogs;

/** Stand-in for material-dialogs' DialogAction: names the dialog's buttons. */
public enum DialogAction {
	POSITIVE,
	NEGATIVE
}
