/*
 * Talks to the forum server through HTTP form posts with JSON answers, and keeps one ForumAccount
 * per module id. loadForum fetches the config and opens a session; loadAccount signs in with the
 * login set by saveCredentials and takes the session the server returns; refreshAccount has the
 * server end it; getStatistics reads the counts. Every call goes through request, which posts to
 * serverUrl plus a path. The session and login are volatile fields shared by these calls, so a
 * sign-in after loadForum carries the session it opened, and with none the session field is left
 * out of the form.
 */
package com.wellaren.manager;

import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumConfig;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.forum.ForumUser;
import com.wellaren.service.api.ServiceResult;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** The forum modules' accounts, and the forum server's answers for them (HTTP + JSON). */
public class AccountStore
{
	/** The server's session, opened by loadForum and taken over by a sign-in. */
	public volatile String cachedSession;
	/** The user name and password to sign in with. */
	public volatile String[] cachedLogin;

	/**
	 * Each path is appended to this as is, e.g. a base ending in '/' plus 'config' gives
	 * '.../config'.
	 */
	private final String serverUrl;
	/**
	 * Read and written only inside the synchronized getAccount.
	 */
	private final Map<Long, ForumAccount> accounts = new HashMap<Long, ForumAccount>();

	public AccountStore(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}

	/**
	 * Returns the same ForumAccount for repeated calls with one id, creating and storing it on the
	 * first call; the lock keeps two threads from creating two accounts for one id.
	 */
	public synchronized ForumAccount getAccount(long moduleId)
	{
		ForumAccount account = accounts.get(moduleId);
		if (account == null)
		{
			account = new ForumAccount(moduleId);
			accounts.put(moduleId, account);
		}
		return account;
	}

	/**
	 * A missing key makes getString throw, and then neither the session nor the account's config
	 * changes, since both are assigned only after all six flags have been read.
	 */
	public void loadForum(long moduleId) throws IOException, JSONException
	{
		JSONObject json = request("config");
		ForumConfig forum = new ForumConfig();
		forum.peopleVisibleToGuests = json.getString("peopleVisibleToGuests");
		forum.signUpEnabled = json.getString("signUpEnabled");
		forum.canSearch = json.getString("canSearch");
		forum.canMessage = json.getString("canMessage");
		forum.canConversation = json.getString("canConversation");
		forum.peopleDisabled = json.getString("peopleDisabled");
		cachedSession = json.getString("session");
		getAccount(moduleId).forum = forum;
	}

	public void saveCredentials(String userName, String password)
	{
		cachedLogin = new String[] {userName, password};
	}

	/**
	 * True once saveCredentials has stored a non-null user name; a null password still counts.
	 */
	public boolean hasSavedCredentials()
	{
		String[] login = cachedLogin;
		return login != null && login[0] != null;
	}

	/** Signs in with the saved credentials; without them, or when the server refuses, the account stays a guest. */
	public void loadAccount(long moduleId) throws IOException, JSONException
	{
		String[] login = cachedLogin;
		if (!hasSavedCredentials())
		{
			return;
		}
		JSONObject json = request("signin", "session", cachedSession, "name", login[0], "password", login[1]);
		// A refused sign-in returns before the user or the session is touched, so the account
		// keeps its previous user, which is null for a guest.
		if (!json.getBoolean("success"))
		{
			return;
		}
		JSONObject member = json.getJSONObject("user");
		ForumUser user = new ForumUser();
		user.userName = member.getString("userName");
		user.userId = member.getLong("userId");
		// optString with a null fallback leaves avatarUrl null when the server sends none.
		user.avatarUrl = member.optString("avatarUrl", null);
		// The session from the sign-in answer replaces the one loadForum opened.
		cachedSession = json.getString("session");
		getAccount(moduleId).user = user;
	}

	/** Has the server end the session of a user who signed out; true when the server answered. */
	public boolean refreshAccount(long moduleId)
	{
		try
		{
			// Only the server's session is ended here; the account's user and cachedSession are
			// left as they are.
			request("signout", "session", cachedSession);
			return true;
		}
		catch (Exception ex)
		{
			// Any failure, from the network or from JSON, is logged and reported as false instead
			// of thrown.
			ErrorLogger.log(ex);
			return false;
		}
	}

	public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException
	{
		JSONObject json = request("statistics");
		ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
		// getBoolean throws when 'success' is missing, so the caller gets an exception rather than
		// a failed result.
		result.success = json.getBoolean("success");
		result.message = json.optString("message", null);
		if (result.success)
		{
			ForumStatistics statistics = new ForumStatistics();
			// Example: an answer with totalThreads 1003 and totalPosts null gives 1003L and null.
			statistics.totalThreads = count(json, "totalThreads");
			statistics.totalPosts = count(json, "totalPosts");
			statistics.totalMembers = count(json, "totalMembers");
			statistics.activeMembers = count(json, "activeMembers");
			statistics.totalOnline = count(json, "totalOnline");
			statistics.guestOnline = count(json, "guestOnline");
			result.data = statistics;
		}
		return result;
	}

	private static Long count(JSONObject json, String name) throws JSONException
	{
		// isNull is true both for an absent key and for JSON null, so either case gives null
		// instead of a JSONException.
		return json.isNull(name) ? null : json.getLong(name);
	}

	/** Posts the given names and values as a form to the server's path and reads its JSON answer, refusals included. */
	private JSONObject request(String path, String... form) throws IOException, JSONException
	{
		StringBuilder body = new StringBuilder();
		// form holds name, value pairs, and pairs with a null value are skipped, e.g. ('session',
		// null, 'name', 'bob') gives 'name=bob'.
		for (int i = 0; i < form.length; i += 2)
		{
			if (form[i + 1] != null)
			{
				// Only the values are URL-encoded as UTF-8; the names are written as given.
				body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
		try
		{
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Status 400 and above is read from the error stream, so a refusal with a JSON body
			// parses like a success.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the answer into memory in 4096-byte chunks until read reports no more bytes.
			for (int n; (n = in.read(buffer)) > 0;)
			{
				answer.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(answer.toString("UTF-8"));
		}
		finally
		{
			// disconnect runs even when writing, reading or parsing throws.
			connection.disconnect();
		}
	}
}
