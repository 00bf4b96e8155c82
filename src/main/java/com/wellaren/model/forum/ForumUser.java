/*
 * The signed-in member read by AccountStore.loadAccount; avatarUrl may be null.
 */
package com.wellaren.model.forum;

public final class ForumUser
{
	public String userName;
	public long userId;
	public String avatarUrl;
}
