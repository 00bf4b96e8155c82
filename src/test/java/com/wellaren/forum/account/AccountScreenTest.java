package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minute.crafts.R;
import com.wellaren.ForumTest;
import com.wellaren.activity.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountScreenTest extends ForumTest
{
	private MainActivity activity;
	private View screen;

	private void start() throws Exception
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		screen = activity.findViewById(android.R.id.content);
		drain();
	}

	private String header(int cardId)
	{
		return ((TextView) ((View) screen.findViewById(cardId)).findViewById(R.id.card_header_title)).getText().toString();
	}

	@Test
	public void appStartsOnAccountScreen() throws Exception
	{
		CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> await(loading));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View progress = activity.findViewById(R.id.progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.card_account).getVisibility());
		loading.countDown();
		drain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.card_account).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.card_forum).getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void guestCardsFollowTheForumConfig() throws Exception
	{
		start();
		assertEquals(Arrays.asList("Sign in=", "Sign up="), rows(screen, R.id.card_account));
		assertEquals(Arrays.asList("People=", "Statistics="), rows(screen, R.id.card_forum));
		assertEquals("Account", header(R.id.card_account));
		assertEquals("Forum", header(R.id.card_forum));
		String avatar = ((View) screen.findViewById(R.id.card_account)).findViewById(R.id.card_header_ico).toString();
		System.out.println(((com.facebook.drawee.view.SimpleDraweeView) ((View) screen.findViewById(R.id.card_account)).findViewById(R.id.card_header_ico)).getController());
	}
}
