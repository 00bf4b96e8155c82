/*
 * Outcome of a service call: a success flag, data on success, and an optional message.
 */
package com.wellaren.service.api;

public final class ServiceResult<T>
{
	public boolean success;
	public T data;
	public String message;
}
