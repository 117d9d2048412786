/*
 * Deletes in the background: each execute call starts a new thread, deletes every path, and posts
 * one combined result to the main looper.
 */
package com.solvivel.marathigane;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files on a worker thread and reports on the main thread whether all of them are gone.
 */
final class FileDeleteTask
{
	interface Callback
	{
		void onResult(boolean success);
	}
	
	private final Callback callback;
	
	FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}
	
	void execute(final String... paths)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			boolean success = true;
			for (String path : paths)
				success &= new File(path).delete();
			final boolean result = success;
			handler.post(() -> callback.onResult(result));
		}).start();
	}
}
