/*
 * doInBackground deletes only paths[0] and returns File.delete's result; onPostExecute passes it
 * to the callback.
 */
package com.allebex.palapa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute on a worker thread and reports the outcome on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean deleted);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// A null callback is allowed; the outcome is then dropped.
		if(callback != null)
		{
			callback.onDeleteFinished(deleted);
		}
	}
}
