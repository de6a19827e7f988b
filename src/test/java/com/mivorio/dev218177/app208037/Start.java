package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the launcher screen under Robolectric with the host's part and the feed host,
 * printing the action bar's title and the list's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		AppHost.start();
		Podcast2416 screen = Robolectric.buildActivity(Podcast2416.class).setup().get();
		AppHost.run();
		System.out.println("== " + screen.getSupportActionBar().getTitle());
		ListView list = screen.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(android.R.id.text1) != null) {
				System.out.println("- " + ((TextView)list.getChildAt(i).findViewById(android.R.id.text1)).getText()
						+ " | " + ((TextView)list.getChildAt(i).findViewById(android.R.id.text2)).getText());
			}
		}
		assertTrue(screen.getListAdapter().getCount() > 0);
	}
}
