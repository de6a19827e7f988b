package com.mivorio.dev218177.app208037;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The action bar of the app's screens. A theme is an activity's place in activity_classes; its name
 * is that activity's label. The informational items that every options menu gets open dialog 0.
 */
@SuppressWarnings("deprecation")
final class ActionBarHelper {
	private static final int[] THEME_COLORS = { 0xFF333333 };

	private ActionBarHelper() {
	}

	static int getThemeIndex(Activity activity) {
		String[] activities = activity.getResources().getStringArray(R.array.activity_classes);
		return Arrays.asList(activities).indexOf(activity.getClass().getSimpleName());
	}

	static String getThemeName(Context context, int themeIndex) {
		return getActivityTitle(context, themeIndex);
	}

	/**
	 * The label of the activity at this index of activity_classes, or the app's name.
	 */
	static String getActivityTitle(Context context, int activityIndex) {
		String[] activities = context.getResources().getStringArray(R.array.activity_classes);
		if (activityIndex >= 0 && activityIndex < activities.length) {
			PackageManager pm = context.getPackageManager();
			try {
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + activities[activityIndex]);
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return context.getString(R.string.app_name);
	}

	static void setHomeEnabled(ActionBar actionBar, boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	static void setHomeAsUpEnabled(ActionBar actionBar, boolean enabled) {
		actionBar.setDisplayHomeAsUpEnabled(enabled);
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	static void setBackground(ActionBar actionBar, int themeIndex) {
		if (themeIndex >= 0 && themeIndex < THEME_COLORS.length)
			actionBar.setBackgroundDrawable(new ColorDrawable(THEME_COLORS[themeIndex]));
	}

	/**
	 * Sets the theme's background again, e.g. when a screen comes back.
	 */
	static void applyTheme(ActionBar actionBar, int themeIndex) {
		if (actionBar != null)
			setBackground(actionBar, themeIndex);
	}

	static void inflateExtras(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.extras_menu, menu);
	}

	/**
	 * Up closes the screen; an informational item opens dialog 0. Returns false for other items.
	 */
	static boolean onItemSelected(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			activity.finish();
			return true;
		}
		if (id == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
