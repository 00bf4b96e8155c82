package com.wellaren.task;

import android.os.AsyncTask;

/**
 * A task whose background part runs after those of the tasks executed before it, on one background
 * thread, and whose results are delivered on the main thread (as AsyncTask.execute does).
 */
public abstract class BackgroundTask
{
	public enum Status
	{
		PENDING, RUNNING, FINISHED
	}

	public volatile Status status = Status.PENDING;

	private final AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>()
	{
		@Override
		protected void onPreExecute()
		{
			BackgroundTask.this.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params)
		{
			return BackgroundTask.this.doInBackground();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				BackgroundTask.this.onPostExecute(result);
			}
			finally
			{
				status = BackgroundTask.Status.FINISHED;
			}
		}

		@Override
		protected void onCancelled()
		{
			BackgroundTask.this.onCancelled();
		}
	};

	protected abstract void onPreExecute();

	protected abstract Object doInBackground();

	protected abstract void onPostExecute(Object result);

	protected abstract void onCancelled();

	public final void execute()
	{
		status = Status.RUNNING;
		task.execute();
	}
}
