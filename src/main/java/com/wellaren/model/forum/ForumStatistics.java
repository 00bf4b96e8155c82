/*
 * Six forum counts filled by AccountStore.getStatistics; null means the server sent none.
 */
package com.wellaren.model.forum;

public final class ForumStatistics
{
	public Long totalThreads;
	public Long totalPosts;
	public Long totalMembers;
	public Long activeMembers;
	public Long totalOnline;
	public Long guestOnline;
}
