package com.mivorio.dev218177.app208037;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Dialog 0 of the app's screens: the informational dialog with the app's name, version and site.
 */
final class DialogFactory {
	private DialogFactory() {
	}

	static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage("")
			.setPositiveButton(R.string.ok, null)
			.create();
	}

	/**
	 * Fills in the text each time the dialog is shown.
	 */
	static void prepare(Dialog dialog) {
		Context context = dialog.getContext();
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((AlertDialog) dialog).setMessage(context.getString(R.string.app_name) + " " + version + "\nhttp://www.mivorio.com");
	}
}
