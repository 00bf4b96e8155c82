/*
 * Robolectric tests of the account screen launched by MainActivity against the local forum server.
 * Each test may append config lines with data, starts the activity for a module, drains the
 * background tasks and then compares the rows of the two cards, the header, the avatar request and
 * the menu. Sign-in goes through the real sign-in form, and its result is fed back to MainActivity
 * under request code 3. Tasks run on AsyncTask's serial executor and deliver through the main
 * looper, so assertions made before drain still see the previous state.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.minute.crafts.R;
import com.wellaren.ForumTest;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumAccount;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountScreenTest extends ForumTest
{
	/**
	 * Account-card rows of a signed-in member with every member entry on, in the form rows()
	 * prints; the values are empty because these rows carry no value text.
	 */
	private static final String SIGNED_IN = "[Messages=, Conversations=, Profile=, Sign out=]";
	private static final String GUEST = "[Sign in=, Sign up=]";
	private MainActivity activity;

	/** Starts the app for a module (0: none in the launch intent) and waits for its load. */
	private void start(long moduleId) throws Exception
	{
		Intent launch = new Intent();
		// Module 0 is sent as no extra at all, which MainActivity reads back as 0, so this case
		// also covers the default.
		if (moduleId != 0)
		{
			launch.putExtra("ARG_MODULE_ID", moduleId);
		}
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// drain runs the startup load and its main-thread delivery before the test inspects the
		// cards.
		drain();
	}

	private String cards()
	{
		View screen = activity.findViewById(android.R.id.content);
		// Both cards in one string, e.g. '[Sign in=, Sign up=] [People=, Statistics=]' for a guest
		// under the default config.
		return rows(screen, R.id.card_account) + " " + rows(screen, R.id.card_forum);
	}

	private TextView header()
	{
		return ((View) activity.findViewById(R.id.card_account)).findViewById(R.id.card_header_title);
	}

	private String avatarRequest()
	{
		// The controller's string names the image URI, which the tests match against a resource
		// URI or a server URL.
		return ((SimpleDraweeView) ((View) activity.findViewById(R.id.card_account)).findViewById(R.id.card_header_ico))
				.getController().toString();
	}

	private void tap(String label)
	{
		View screen = activity.findViewById(android.R.id.content);
		// Only People and Statistics sit on the forum card; every other label is looked up on the
		// account card.
		boolean forumEntry = label.equals("People") || label.equals("Statistics");
		row(screen, forumEntry ? R.id.card_forum : R.id.card_account, label).performClick();
	}

	private void signIn(String userName, String password) throws Exception
	{
		tap("Sign in");
		IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignInActivity.class.getName(), form.intent.getComponent().getClassName());
		// 3 is the sign-in request code that MainActivity's onActivityResult checks for.
		assertEquals(3, form.requestCode);
		Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, form.intent).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText(userName);
		((EditText) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.sign_in).performClick();
		// The form finishes with RESULT_OK for any input, wrong passwords included; the server's
		// verdict only shows once the account screen reloads.
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// Robolectric does not deliver the form's result by itself, so it is handed to
		// MainActivity here, which then calls onAccountChanged.
		shadowOf(activity).receiveResult(form.intent, Activity.RESULT_OK, null);
		drain();
	}

	private void storeCredentials(long moduleId, String userName, String password)
	{
		// Writes the credentials straight to the store without the form, so the next account load
		// signs in with them.
		ForumAccount account = app.accountStore.getAccount(moduleId);
		app.credentialStore.setUserName(account, userName);
		app.credentialStore.setPassword(account, password);
	}

	private Intent opened(String label)
	{
		tap(label);
		// Entries open their screens through the application context, so the started intent is
		// recorded on the app, not on the activity.
		return shadowOf(app).getNextStartedActivity();
	}

	private Menu menu()
	{
		return shadowOf(activity).getOptionsMenu();
	}

	@Test
	public void appStartsOnAccountScreen() throws Exception
	{
		// The latch blocks AsyncTask's serial executor, so the screen's load queues behind it and
		// the loading state can be checked.
		CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> await(loading));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View progress = activity.findViewById(R.id.progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.card_account).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.card_forum).getVisibility());
		// Opening the latch lets the queued load run; drain then waits for it and delivers its
		// result.
		loading.countDown();
		drain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.card_account).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.card_forum).getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void guestCardsFollowTheForumConfig() throws Exception
	{
		start(0);
		assertEquals(GUEST + " [People=, Statistics=]", cards());
		assertEquals("Account", header().getText().toString());
		// A guest gets the light default avatar from the app's resources.
		assertTrue(avatarRequest().contains("uri=res:/" + R.drawable.default_avatar_light + ","));
		assertEquals("Forum", ((TextView) ((View) activity.findViewById(R.id.card_forum))
				.findViewById(R.id.card_header_title)).getText().toString());

		// Later values win, so these two flags remove Sign up and the guest People entry for the
		// next start.
		data("signUpEnabled=0", "peopleVisibleToGuests=0");
		start(5);
		assertEquals("[Sign in=] [Statistics=]", cards());
	}

	@Test
	public void signInShowsTheMembersCards() throws Exception
	{
		// Members still see People although guests may not, and Conversations disappears because
		// canConversation is 0.
		data("peopleVisibleToGuests=0", "canConversation=0");
		start(0);
		signIn("alice", "wonderland");
		assertEquals("[Messages=, Profile=, Sign out=] [People=, Statistics=]", cards());
		assertEquals("alice", header().getText().toString());
		// The server's user has id 1, and its avatarUrl points at the local server.
		assertTrue(avatarRequest().contains("uri=http://localhost:8765/avatar/1,"));
		// The form saved the name under module 0, the default module.
		assertEquals("alice", app.credentialStore.getUserName(app.accountStore.getAccount(0)));
		assertTrue(menu().findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void wrongPasswordLeavesTheGuestCards() throws Exception
	{
		start(0);
		// The server refuses this password, so loadAccount returns before setting a user.
		signIn("alice", "rabbit");
		assertEquals(GUEST + " [People=, Statistics=]", cards());
		assertEquals("Account", header().getText().toString());
	}

	@Test
	public void signOutAfterConfirmBringsBackTheGuestCards() throws Exception
	{
		data("peopleDisabled=1");
		// The stored credentials sign bob in on the first load; peopleDisabled removes People for
		// members and guests alike.
		storeCredentials(0, "bob", "builder");
		start(0);
		assertEquals(SIGNED_IN + " [Statistics=]", cards());

		tap("Sign out");
		// The negative button cancels the sign-out, and nothing changes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		drain();
		assertEquals(SIGNED_IN + " [Statistics=]", cards());

		tap("Sign out");
		// Confirming clears the account's user, both stored credentials and the cached session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		drain();
		assertEquals(GUEST + " [Statistics=]", cards());
		ForumAccount account = app.accountStore.getAccount(0);
		assertNull(account.user);
		assertNull(app.credentialStore.getUserName(account));
		assertNull(app.credentialStore.getPassword(account));
		assertNull(app.accountStore.cachedSession);
		// After the sign-out the server's online count is back at 0.
		assertEquals(0L, (long) app.accountStore.getStatistics(0).data.totalOnline);
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception
	{
		// Module 7 checks that the id travels in every intent; sign up's request code is also 7.
		start(7);
		tap("Sign up");
		IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
		assertEquals(7, signUp.requestCode);
		assertEquals(7L, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));

		storeCredentials(7, "alice", "wonderland");
		// onAccountChanged reloads as after a sign-up, this time signing in alice from the stored
		// credentials.
		activity.onAccountChanged();
		drain();
		for (Object[] entry : new Object[][] {{"People", ForumPeopleActivity.class},
				{"Statistics", ForumStatisticsActivity.class}, {"Messages", ForumMessageActivity.class},
				{"Conversations", ForumConversationActivity.class}, {"Profile", ForumProfileActivity.class}})
		{
			Intent intent = opened((String) entry[0]);
			assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
			assertEquals(7L, intent.getLongExtra("ARG_MODULE_ID", 0));
			// Each entry is started through the application context, whose startActivity adds
			// FLAG_ACTIVITY_NEW_TASK.
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
		Intent profile = opened("Profile");
		// The profile entry also carries the member's name and id.
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
	}

	@Test
	public void searchIsOfferedWhenAllowedAndOpensTheSearchScreen() throws Exception
	{
		start(0);
		MenuItem search = menu().findItem(R.id.menu_search);
		assertTrue(search.isVisible());
		// A query can only be submitted in the expanded action view; after the submit the screen
		// collapses it again.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("dragons", true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("dragons", intent.getStringExtra("ARG_SEARCH_QUERY"));
		// The default of -1 tells a missing extra apart from module 0.
		assertEquals(0L, intent.getLongExtra("ARG_MODULE_ID", -1));
		assertFalse(search.isActionViewExpanded());

		data("canSearch=0");
		start(9);
		// With canSearch 0 the search item stays in the menu but is hidden.
		assertFalse(menu().findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void refreshRebuildsTheCardsWithOneTaskAtATime() throws Exception
	{
		start(0);
		ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// Reflection reads the fragment's private refreshTask to see whether a second refresh
		// starts a new task.
		Field task = ForumAccountFragment.class.getDeclaredField("refreshTask");
		task.setAccessible(true);
		storeCredentials(0, "carol", "lantern");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Object running = task.get(fragment);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// A refresh while one is running keeps the same task instead of starting another.
		assertSame(running, task.get(fragment));
		drain();
		assertEquals("carol", header().getText().toString());

		// With the user cleared, request code 111 with RESULT_CANCELED still triggers a reload;
		// the header keeps 'carol' until drain delivers it, and the reload signs carol in again
		// from the stored credentials.
		app.accountStore.getAccount(0).user = null;
		fragment.onActivityResult(111, Activity.RESULT_CANCELED, null);
		assertEquals("carol", header().getText().toString());
		drain();
		assertEquals(SIGNED_IN + " [People=, Statistics=]", cards());
	}

	@Test
	public void darkThemeAndActionBarColourPickLayoutsAndIcons() throws Exception
	{
		start(0);
		// The light theme with the default action bar colour gives a white refresh icon.
		assertEquals(R.drawable.ic_refresh_white_24dp,
				shadowOf(menu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
		assertEquals(app.getResources().getColor(R.color.theme_light_title), header().getCurrentTextColor());

		// The next start picks up the changed theme fields.
		app.themeManager.theme.PrimaryBgColor = "DARK";
		// By the weights in ColorUtils.getContrastColor, this colour's brightness is 0.299*255 +
		// 0.587*235 + 0.114*59 ≈ 221, above the 128 cut, which matches the black icons expected
		// below.
		app.themeManager.theme.ActionBarBgColor = "#FFEB3B";
		start(0);
		assertEquals(R.drawable.ic_refresh_black_24dp,
				shadowOf(menu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_search_black_24dp,
				shadowOf(menu().findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
		assertEquals(app.getResources().getColor(R.color.theme_dark_title), header().getCurrentTextColor());
		assertTrue(avatarRequest().contains("uri=res:/" + R.drawable.default_avatar_dark + ","));
		TextView label = ((View) activity.findViewById(R.id.card_account)).findViewById(R.id.row_label);
		assertEquals(app.getResources().getColor(R.color.theme_dark_text), label.getCurrentTextColor());
	}
}
