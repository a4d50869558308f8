/*
 * Groups the four callbacks a DownloadTask makes from its main-thread methods: start, percentage
 * progress, result or error, and finish after a cancel.
 */
package com.cynorel.android.app.download;

/**
 * The callbacks of a DownloadTask, all told on the main thread.
 */
public class DownloadListeners {

	public interface ResultListener {
		public void onResult(Object result);

		public void onError(Throwable error);
	}

	public interface StartListener {
		public void onStart();
	}

	public interface ProgressListener {
		public void onProgress(int percentage);
	}

	public interface FinishListener {
		public void onFinish();
	}
}
