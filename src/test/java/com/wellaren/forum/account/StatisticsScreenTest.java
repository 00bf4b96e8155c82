/*
 * Robolectric tests of the statistics screen for module 3. Each test starts
 * ForumStatisticsActivity, drains its load and reads the statistics card's rows as 'label=value'
 * strings. The counts come either from the local forum server, fed thread lines through data, or
 * from an AccountStore subclass installed by answer that returns fixed counts. The failure cases
 * delete the server's data file, stop the server or return empty counts, and then check the empty
 * view and the number of toasts.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.minute.crafts.R;
import com.wellaren.ForumTest;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.manager.AccountStore;
import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.api.ServiceResult;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StatisticsScreenTest extends ForumTest
{
	private ForumStatisticsActivity activity;

	private void start() throws Exception
	{
		// The module id goes in as a long extra and reaches the fragment as one of its arguments.
		activity = Robolectric.buildActivity(ForumStatisticsActivity.class, new Intent().putExtra("ARG_MODULE_ID", 3L))
				.setup().get();
		drain();
	}

	private String shown()
	{
		return rows(activity.findViewById(android.R.id.content), R.id.card_statistics_stats).toString();
	}

	private void assertEmpty()
	{
		assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
	}

	/** Has the store give these counts, its forum config already loaded. */
	private void answer(final ForumStatistics counts)
	{
		// Replacing the app's store makes the next screen read these counts; the URL matters only
		// for calls that aren't overridden.
		app.accountStore = new AccountStore("http://localhost:1/")
		{
			@Override
			public ServiceResult<ForumStatistics> getStatistics(long moduleId)
			{
				ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
				result.success = true;
				result.data = counts;
				return result;
			}
		};
		// Module 3 matches the id that start() sends.
		app.accountStore.getAccount(3).forum = new ForumConfig();
	}

	private void threads(int from, int to) throws Exception
	{
		// Appends one 'thread.i=3' line for each i in [from, to); e.g. threads(100, 105) adds
		// five.
		data(IntStream.range(from, to).mapToObj(i -> "thread." + i + "=3").toArray(String[]::new));
	}

	@Test
	public void statisticsShowTheServersCounts() throws Exception
	{
		threads(100, 1100);
		start();
		// The 1000 added threads raise the count to 1,003, and values are shown with grouping
		// separators.
		assertEquals("[Total threads=1,003, Total posts=1,006, Total members=3, Active members=3, Total online=1, "
				+ "Guests online=1]", shown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void longValuesAreCutAndATapShowsThemWhole() throws Exception
	{
		ForumStatistics counts = new ForumStatistics();
		counts.totalPosts = Long.MAX_VALUE;
		counts.guestOnline = 123456789012345L;
		answer(counts);
		start();
		// Null counts get no row; a grouped value of 25 characters is cut to its first 19 plus
		// '...', while one of 19 characters is shown whole.
		assertEquals("[Total posts=9,223,372,036,854,7..., Guests online=123,456,789,012,345]", shown());
		View screen = activity.findViewById(android.R.id.content);
		row(screen, R.id.card_statistics_stats, "Total posts").performClick();
		// Tapping a cut row shows its full value in a toast.
		assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLoadsShowTheEmptyView() throws Exception
	{
		// Without its data file the server can't answer, so the screen shows the empty view and a
		// toast starting 'Forum unavailable'.
		app.accountStore.getAccount(3).forum = new ForumConfig();
		Files.delete(dataFile);
		start();
		assertEmpty();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Forum unavailable"));

		server.stop();
		// With the server stopped and no config, the load fails again, yet no second toast
		// appears, so the count stays 1.
		app.accountStore.getAccount(3).forum = null;
		start();
		assertEmpty();
		assertEquals(1, ShadowToast.shownToastCount());

		// All-null counts in a successful result also leave the empty view, and no toast is added.
		answer(new ForumStatistics());
		start();
		assertEmpty();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void refreshReloadsWithOneLoadAtATime() throws Exception
	{
		start();
		assertEquals(R.drawable.ic_refresh_white_24dp,
				shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
		ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// Reads the private loadTask to check that a second refresh reuses the running load.
		Field task = ForumStatisticsFragment.class.getDeclaredField("loadTask");
		task.setAccessible(true);
		// The server's 3 threads plus these 5 make 8 after the refresh; the 2 added later make 10
		// after the 111 reload.
		threads(100, 105);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Object running = task.get(fragment);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertSame(running, task.get(fragment));
		drain();
		assertTrue(shown(), shown().startsWith("[Total threads=8,"));

		threads(105, 107);
		// Request code 111 reloads even with RESULT_CANCELED.
		fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
		drain();
		assertTrue(shown(), shown().startsWith("[Total threads=10,"));
	}

	@Test
	public void darkThemePicksTheDarkLayouts() throws Exception
	{
		// Set before the start, the dark theme gives the statistics card the dark title and text
		// colours.
		app.themeManager.theme.PrimaryBgColor = "DARK";
		start();
		View card = activity.findViewById(R.id.card_statistics_stats);
		assertEquals("Statistics", ((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
		assertEquals(app.getResources().getColor(R.color.theme_dark_title),
				((TextView) card.findViewById(R.id.card_header_title)).getCurrentTextColor());
		assertEquals(app.getResources().getColor(R.color.theme_dark_text),
				((TextView) card.findViewById(R.id.row_label)).getCurrentTextColor());
	}
}
