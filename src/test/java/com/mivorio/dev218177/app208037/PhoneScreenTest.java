/*
 * Lays out the list screen at 360×640 dp and checks that each of the seven player bar controls is
 * at least a seventh of the window wide and ends inside the window. It then streams the first row
 * through context item 14, lets 3000 ms pass and checks the seek bar's range and progress. Last,
 * it opens the episode screen from a row click and checks that the key texts and the 50 dp banner
 * are on screen.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The list and the episode screen on a 360×640 dp phone, started from the launcher, with a received banner. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {
	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		AppHost.run();
	}

	/** The height of the view's part that shows on screen. */
	private static int shownHeight(Activity screen, int id) {
		Rect shown = new Rect();
		// When getGlobalVisibleRect returns false nothing of the view shows, and 0 is returned.
		return screen.findViewById(id).getGlobalVisibleRect(shown) ? shown.height() : 0;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void playerBarSeekBarAndEpisodeTextsFit() {
		AppHost.start();
		Podcast2416 list = Robolectric.buildActivity(Podcast2416.class).setup().get();
		AppHost.run();
		int width = list.getWindow().getDecorView().getWidth();
		for (int id : new int[] { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat_box,
				R.id.indicator_shuffle_box }) {
			View button = list.findViewById(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			// Integer division: a 1080 px window gives each button a minimum of 154 px.
			assertTrue(button.getWidth() >= width / 7 && at[0] + button.getWidth() <= width);
		}

		ListView rows = list.getListView();
		int first = rows.getHeaderViewsCount();
		// ContextMenuBuilder.add takes group, item id, order and title, so 14 is the group and the
		// first row's position is the item id.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(14, first, 0, ""));
		AppHost.run();
		idle(3000);
		SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
		assertEquals(AppHost.MEDIA_DURATION_MS, bar.getMax());
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());

		rows.performItemClick(null, first, first);
		Activity episode = Robolectric.buildActivity(Podcast2416_Episode.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		assertTrue(shownHeight(episode, R.id.title_text) > 0 && shownHeight(episode, R.id.date_text) > 0
				&& shownHeight(episode, R.id.description_text) > 0);
		// The banner must show at 50 dp converted to pixels, for example 150 px at density 3,
		// within half a pixel.
		assertEquals(50 * episode.getResources().getDisplayMetrics().density, shownHeight(episode, R.id.adView), 0.5f);
	}
}
