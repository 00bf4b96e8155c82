package com.wellaren.model.forum;

/** The forum account of one module: its forum's config, and its user (null while signed out). */
public final class ForumAccount
{
	public final long moduleId;
	public volatile ForumConfig forum;
	public volatile ForumUser user;

	public ForumAccount(long moduleId)
	{
		this.moduleId = moduleId;
	}

	public boolean isSignedIn()
	{
		return user != null;
	}

	public boolean canSearch()
	{
		return forum != null && "1".equals(forum.canSearch);
	}

	public boolean canMessage()
	{
		return forum != null && "1".equals(forum.canMessage);
	}

	public boolean canConversation()
	{
		return forum != null && "1".equals(forum.canConversation);
	}

	public boolean isPeopleDisabled()
	{
		return forum != null && "1".equals(forum.peopleDisabled);
	}
}
