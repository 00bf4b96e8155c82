package com.wellaren.model.forum;

/** A forum's configuration; each flag is "1" (on) or "0". */
public final class ForumConfig
{
	public String peopleVisibleToGuests;
	public String signUpEnabled;
	public String canSearch;
	public String canMessage;
	public String canConversation;
	public String peopleDisabled;
}
