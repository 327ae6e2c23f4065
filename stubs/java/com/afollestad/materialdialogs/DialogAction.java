package com.afollestad.materialdialogs;

/** Stand-in for material-dialogs' DialogAction: names the dialog's buttons. */
public enum DialogAction {
	POSITIVE,
	NEGATIVE
}
