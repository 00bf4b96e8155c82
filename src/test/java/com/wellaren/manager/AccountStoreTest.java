/*
 * Checks AccountStore against the server that ForumTest provides: credentials count as saved only
 * while a user name is stored, and refreshAccount ends the forum session and reports whether the
 * server answered.
 */
package com.wellaren.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaren.ForumTest;

import org.junit.Test;

public class AccountStoreTest extends ForumTest
{
	@Test
	public void credentialsCountOnlyWithAUserName()
	{
		AccountStore store = app.accountStore;
		assertFalse(store.hasSavedCredentials());
		// A null password still counts as saved credentials, because only the name decides.
		store.saveCredentials("alice", null);
		assertTrue(store.hasSavedCredentials());
		store.saveCredentials(null, null);
		assertFalse(store.hasSavedCredentials());
	}

	@Test
	public void refreshAccountEndsTheSessionAndTellsWhetherTheServerAnswered() throws Exception
	{
		AccountStore store = app.accountStore;
		store.loadForum(0);
		assertEquals(1L, (long) store.getStatistics(0).data.totalOnline);
		assertTrue(store.refreshAccount(0));
		assertEquals(0L, (long) store.getStatistics(0).data.totalOnline);
		server.stop();
		assertFalse(store.refreshAccount(0));
	}
}
