package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minute.crafts.R;
import com.wellaren.context.ApplicationContext;

import forum.ForumServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.gmariotti.cardslib.library.view.CardViewNative;

/** Runs the app against the forum stand-in, started on the port of the app's setting with the stand-in's data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTest
{
	protected ApplicationContext app;
	protected Path dataFile;
	protected ForumServer server;

	@Before
	public void startForum() throws Exception
	{
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		dataFile = Files.createTempFile("forum", ".properties");
		Files.copy(Paths.get("stubs/server/forum.properties"), dataFile, StandardCopyOption.REPLACE_EXISTING);
		server = new ForumServer(URI.create(app.getString(R.string.forum_server_url)).getPort(), dataFile);
	}

	@After
	public void stopForum() throws Exception
	{
		server.stop();
		Files.deleteIfExists(dataFile);
	}

	/** Adds lines to the forum's data; a later value of a key wins. */
	protected void data(String... lines) throws Exception
	{
		Files.write(dataFile, Arrays.asList(lines), StandardOpenOption.APPEND);
	}

	/** Waits for the background parts of the tasks started so far, then runs what they handed to the main thread. */
	protected static void drain() throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			FutureTask<Void> done = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(done);
			done.get(20, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Holds the background thread until the latch opens. */
	protected static void await(CountDownLatch latch)
	{
		try
		{
			latch.await(20, TimeUnit.SECONDS);
		}
		catch (InterruptedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/** The card's rows as "label=value". */
	protected static List<String> rows(View root, int cardId)
	{
		CardViewNative card = root.findViewById(cardId);
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < card.getChildCount(); i++)
		{
			View row = card.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.row_label)).getText() + "="
					+ ((TextView) row.findViewById(R.id.row_value)).getText());
		}
		return rows;
	}

	protected static View row(View root, int cardId, String label)
	{
		CardViewNative card = root.findViewById(cardId);
		for (int i = 1; i < card.getChildCount(); i++)
		{
			if (((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label))
			{
				return card.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label);
	}
}
