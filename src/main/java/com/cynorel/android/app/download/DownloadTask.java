/*
 * Copies the body of an HTTP GET into a file on a background thread and reports back on the main
 * thread. doInBackground fills contentType, downloadedBytes and error, which the callbacks and
 * getters read. A normal end reaches the result listener and a cancel reaches only the finish
 * listener. The start and progress listeners are called without a null check, so set both before
 * execute.
 */
package com.cynorel.android.app.download;

import android.os.AsyncTask;

import com.cynorel.android.app.download.DownloadListeners.FinishListener;
import com.cynorel.android.app.download.DownloadListeners.ProgressListener;
import com.cynorel.android.app.download.DownloadListeners.ResultListener;
import com.cynorel.android.app.download.DownloadListeners.StartListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL it is executed with into the target file with an HTTP GET.
 */
public class DownloadTask extends AsyncTask<String, Integer, File> {

	private final File target;
	private final ResultListener resultListener;
	private StartListener startListener;
	private ProgressListener progressListener;
	private FinishListener finishListener;
	/**
	 * Holds the length the response announces, not a running count.
	 */
	private long downloadedBytes;
	private String contentType;
	private IOException error;

	public DownloadTask(File target, ResultListener resultListener) {
		this.target = target;
		this.resultListener = resultListener;
	}

	@Override
	protected File doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			int code = connection.getResponseCode();
			// Only 2xx passes: for 404, 404 / 100 is 4, so it throws and reaches onError.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + urls[0]);
			}
			contentType = connection.getContentType();
			// The size the response announces, -1 when it gives none.
			downloadedBytes = connection.getContentLength();
			// Publishing no value tells the start listener.
			publishProgress();

			InputStream in = connection.getInputStream();
			// FileOutputStream truncates the target, so a restarted download writes from byte
			// zero.
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				long copied = 0;
				// percentage starts at 0, so a first chunk still under 1% publishes nothing; for
				// example, 5 of 1000 bytes gives 0.
				int read, percentage = 0;
				while (!isCancelled() && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					copied += read;
					// Worked example: of 1000 announced bytes, 50 copied gives 50*100/1000 = 5.
					// With no length every chunk yields -1, which is published only once.
					int now = downloadedBytes > 0 ? (int) (copied * 100 / downloadedBytes) : -1;
					// Only a changed percentage is published.
					if (now != percentage) {
						percentage = now;
						publishProgress(now);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return target;
		} catch (IOException e) {
			// Kept for onPostExecute, which reports it on the main thread; the returned file is
			// then null.
			error = e;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// An update posted before cancel(true) is dropped, so a paused record stays paused.
		if (isCancelled()) {
			return;
		} else if (values.length == 0) {
			startListener.onStart();
		} else {
			progressListener.onProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(File result) {
		if (error != null) {
			resultListener.onError(error);
		} else {
			resultListener.onResult(result);
		}
	}

	/**
	 * After a cancel AsyncTask calls this instead of onPostExecute, so a paused download never
	 * reaches the result listener.
	 */
	@Override
	protected void onCancelled(File result) {
		finishListener.onFinish();
	}

	public void setStartListener(StartListener startListener) {
		this.startListener = startListener;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setFinishListener(FinishListener finishListener) {
		this.finishListener = finishListener;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public String getContentType() {
		return contentType;
	}
}
