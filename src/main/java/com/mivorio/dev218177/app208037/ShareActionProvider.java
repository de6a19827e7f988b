package com.mivorio.dev218177.app208037;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;

/**
 * The share action: picking it offers the share intent to the apps that take it. No share history
 * is kept, so a(String), its file name, changes nothing.
 */
public class ShareActionProvider extends ActionProvider {
	private final Context context;
	private Intent shareIntent;

	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	public void a(String historyFileName) {
	}

	public void a(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean onPerformDefaultAction() {
		if (shareIntent != null)
			context.startActivity(Intent.createChooser(shareIntent, null));
		return true;
	}
}
