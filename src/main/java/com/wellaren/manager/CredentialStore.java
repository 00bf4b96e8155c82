/*
 * Persists each module's user name and password in the private 'forum_credentials'
 * SharedPreferences, keyed by the account's moduleId; module 7, for example, uses 'user_name_7'
 * and 'password_7'.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumAccount;

/** The user name and password of each forum module, kept across starts; null removes one. */
public final class CredentialStore
{
	private final SharedPreferences preferences;

	public CredentialStore(Context context)
	{
		preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumAccount account)
	{
		return preferences.getString("user_name_" + account.moduleId, null);
	}

	public String getPassword(ForumAccount account)
	{
		return preferences.getString("password_" + account.moduleId, null);
	}

	public void setUserName(ForumAccount account, String userName)
	{
		// apply writes to disk in the background, but reads through the same preferences see the
		// new value at once.
		preferences.edit().putString("user_name_" + account.moduleId, userName).apply();
	}

	public void setPassword(ForumAccount account, String password)
	{
		preferences.edit().putString("password_" + account.moduleId, password).apply();
	}
}
