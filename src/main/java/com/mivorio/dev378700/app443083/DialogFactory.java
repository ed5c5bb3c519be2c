package com.mivorio.dev378700.app443083;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of the screens: the terms of use and privacy note.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.terms_privacy_title)
				.setMessage(R.string.terms_privacy_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
