/*
 * Runs downloads as a bound, sticky Android service. Each download is a DownloadTask whose
 * callbacks update a shared DownloadingFile, save it through DownloadStore and notify an optional
 * change listener. onCreate loads every stored record, restarts those marked downloading (5) and
 * then pending (0), and registers the rest without a task. createDownload picks a free file name,
 * inserts the record to get its id and starts it, while cancelDownload and resumeDownload find
 * entries by that id in tasks. A foreground notification is kept up while activeDownloads stays
 * above zero.
 */
package com.cynorel.android.app.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.cynorel.android.app.CynorelApp;
import com.cynorel.android.app.activity.BrowserActivity;
import com.cynorel.android.app.data.DownloadStore;
import com.cynorel.android.app.data.DownloadingFile;
import com.cynorel.android.app.download.DownloadListeners.FinishListener;
import com.cynorel.android.app.download.DownloadListeners.ProgressListener;
import com.cynorel.android.app.download.DownloadListeners.ResultListener;
import com.cynorel.android.app.download.DownloadListeners.StartListener;
import com.cynorel.android.app.util.UrlUtils;
import com.cynorel.videodownloader.R;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DownloadService extends Service {

	/**
	 * Keyed by download id; entries for records that were not restarted in onCreate carry a null
	 * task.
	 */
	private SparseArray<DownloadTaskEntry> tasks;
	private List<DownloadingFile> downloads;
	private DownloadStore store;
	private DownloadChangeListener changeListener;
	private DownloadCompleteListener completeListener;
	/**
	 * Raised once per started task and lowered in the callbacks; stopForeground runs once it is
	 * zero or below.
	 */
	private int activeDownloads;

	private final IBinder binder = new DownloadBinder();

	/**
	 * In-process clients bind to the service and call getService to reach its public methods
	 * directly.
	 */
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * Uses a "Video Downloader" folder under external storage, or a "downloads" folder in the
	 * app's private files directory when external storage returns null.
	 */
	public static File getDownloadDirectory(Context context) {
		File rootSdDirectory = Environment.getExternalStorageDirectory();

		File applicationDirectory;
		if (rootSdDirectory != null) {
			applicationDirectory = new File(rootSdDirectory, "Video Downloader");
			if (!applicationDirectory.exists()) {
				applicationDirectory.mkdir();
			}
		} else {
			applicationDirectory = new File(context.getFilesDir(), "downloads");
			if (!applicationDirectory.exists()) {
				applicationDirectory.mkdir();
			}
		}
		return applicationDirectory;
	}

	/**
	 * START_STICKY makes the system recreate the service after killing it, so onCreate can restart
	 * unfinished downloads.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		store = new DownloadStore(getApplicationContext());
		tasks = new SparseArray<DownloadService.DownloadTaskEntry>();

		downloads = store.loadAll();

		// Resume running downloads first, then pending ones
		for (DownloadingFile file : downloads) {
			if (file.getStatus() == 5) {
				startDownload(file, new File(file.getFullPath()));
			}
		}
		for (DownloadingFile file : downloads) {
			if (file.getStatus() == 0) {
				startDownload(file, new File(file.getFullPath()));
			}
		}

		// Finished, failed and paused records still get an entry with a null task, so lookups by
		// id succeed for them.
		for (DownloadingFile file : downloads) {
			if (file.getStatus() != 0
					&& file.getStatus() != 5) {
				tasks.put(file.getId(), new DownloadTaskEntry(file, null));
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@SuppressLint("NewApi")
	private DownloadingFile startDownload(final DownloadingFile file, File target) {
		final DownloadTask task = new DownloadTask(target, new ResultListener() {

			@Override
			public void onResult(Object result) {
				showDoneNotification(file.getId(),
						target.getName(),
						DownloadService.this.getString(R.string.done_button));

				// The entry is looked up when the callback runs, after startDownload has stored it
				// under this id.
				final DownloadTaskEntry entry = tasks.get(file.getId());
				// done
				entry.file.setStatus(2);
				// The result is the downloaded File, and its size on disk becomes the stored
				// length.
				entry.file.setLength((int) ((File) result).length());
				if (changeListener != null) changeListener.onChanged();
				
				store.save(entry.file);

				if (completeListener != null) completeListener.onComplete();

				CynorelApp.tracker.send(new HitBuilders.EventBuilder()
						.setCategory("donloads")
						.setAction("type")
						.setLabel(file.getType())
						.setValue(file.getLength())
						.build());

			}

			@Override
			public void onError(Throwable error) {
				showDoneNotification(file.getId(),
						target.getName(),
						DownloadService.this.getString(R.string.failed));

				final DownloadTaskEntry entry = tasks.get(file.getId());
				// failed
				entry.file.setStatus(4);
				if (changeListener != null) changeListener.onChanged();
				
				store.save(entry.file);

				CynorelApp.tracker.send(new HitBuilders.EventBuilder()
						.setCategory("donloads")
						.setAction("failure")
						.setLabel(entry.file.getUrl())
						.setValue(file.getLength())
						.build());
			}
		});

		task.setStartListener(new StartListener() {

			@Override
			public void onStart() {
				// downloading
				file.setStatus(5);
				if (changeListener != null) changeListener.onChanged();
				
				// Stores whatever byte count the task reports when it starts.
				file.setLength((int) task.getDownloadedBytes());
				
				// A type already set, for example from createDownload, is kept; only a missing
				// type takes the content type the task reports.
				if(file.getType() == null) {
					file.setType(task.getContentType());
				}

				store.save(file);
			}
		});

		task.setProgressListener(new ProgressListener() {
			@Override
			public void onProgress(int percentage) {

				int oldProgress = file.getProgress();
				// Only publish steps larger than 3%, completion or a restart
				if (percentage >= 0 && ((percentage - oldProgress) > 3
						|| percentage == 100 || percentage < oldProgress)) {
					// With 46 stored, 50 is published (a gap of 4) but 48 is not; 100 is always
					// published, a value below the stored one such as 0 after a restart replaces
					// it, and negative values are never published.
					file.setProgress(percentage);
					if (changeListener != null) changeListener.onChanged();
				}
			}
		});

		task.setFinishListener(new FinishListener() {
			@Override
			public void onFinish() {
				activeDownloads--;
				if (activeDownloads <= 0) {
					stopForeground(true);
				}
			}
		});

		String url = file.getUrl();

		// Before Honeycomb execute is used; later versions use the thread pool so that several
		// downloads can run at once instead of on AsyncTask's serial executor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(url);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}

		activeDownloads++;

		// Replaces any earlier entry with the same id, for example when a paused download is
		// resumed.
		tasks.put(file.getId(), new DownloadTaskEntry(file, task));

		showForegroundNotification();

		return file;
	}

	/**
	 * The download id is the notification id, so each download keeps its own notification; the "+"
	 * replacement turns form-encoded spaces in the title back into spaces.
	 */
	private void showDoneNotification(int id, String title, String text) {
		activeDownloads--;
		if (activeDownloads <= 0) {
			stopForeground(true);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		builder.setContentTitle(title.replace("+", " "));
		builder.setContentText(text);
		builder.setContentIntent(createContentIntent());
		builder.setAutoCancel(true);

		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}

	private void showForegroundNotification() {
		PendingIntent contentIntent = createContentIntent();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.downloading) + "...");
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		// The fixed id 342 means every call updates the same foreground notification.
		startForeground(342, notification);
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT gives all notifications one shared PendingIntent
	 * that opens BrowserActivity with the "notification" extra set.
	 */
	private PendingIntent createContentIntent() {
		Intent notificationIntent = new Intent(this, BrowserActivity.class);
		notificationIntent.putExtra("notification", true);
		return PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds a free file name in the download directory, saves a new record to get its id, creates
	 * the empty file and starts the task, and returns the record.
	 */
	public DownloadingFile createDownload(String newName, String url, String mimeType) {
		String rootDirectoryPath = DownloadService.getDownloadDirectory(getApplicationContext())
				.getAbsolutePath();

		String filename = newName;
		
		// Without a given name, the URL path is used, or the URL itself when it is malformed.
		if (filename == null) {
			try {
				filename = new URL(url).getPath();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				filename = url;
			}
			
		}
		
		try {
			// Names longer than 30 characters are cut to their first 29.
			if(filename.length() > 30) {
				filename = filename.substring(0, 29);
			}
			
			// Every character that is not an ASCII letter is removed, so "/videos/clip_01.mp4"
			// becomes "videosclipmp" and then gets "." plus UrlUtils.getExtension(url).
			filename = filename.replaceAll("[^A-Za-z]+", "");
			filename += ".";
			filename += UrlUtils.getExtension(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		String filePath = rootDirectoryPath + File.separator + filename;

		File downloadFile = new File(filePath);

		// Each attempt is built from baseName, so if "clip.mp4" exists the loop tries
		// "clip-1.mp4", then "clip-2.mp4", and so on.
		if (downloadFile.exists()) {
			// Append a counter to the original name until it is free
			String baseName = filename;
			int i = 1;
			do {
				int dotPos = baseName.lastIndexOf('.');
				filename = baseName.substring(0, dotPos) + "-" + i
						+ baseName.substring(dotPos);

				filePath = rootDirectoryPath + File.separator + filename;

				downloadFile = new File(filePath);
				i++;
			} while (downloadFile.exists());
		}

		final DownloadingFile downloadingFile = new DownloadingFile();
		downloadingFile.setUrl(url);
		downloadingFile.setFileName(filename);
		downloadingFile.setParentPath(rootDirectoryPath);
		
		int extDot = filename.lastIndexOf('.');
		// The display name is the file name without its last extension.
		downloadingFile.setName(filename.substring(0, extDot));
		
		downloadingFile.setType(UrlUtils.getMimeType(url));

		// insert supplies the id, which is cast to int, and save then writes the record again with
		// that id set.
		downloadingFile.setId((int) store.insert(downloadingFile));
		store.save(downloadingFile);

		try {
			// The empty file is created before the task starts; if that fails no task is started
			// and the record is saved as failed (4).
			downloadFile.createNewFile();
			startDownload(downloadingFile, downloadFile);
		} catch (IOException e) {
			e.printStackTrace();
			// failed
			downloadingFile.setStatus(4);
			store.save(downloadingFile);
		}

		return downloadingFile;
	}

	/**
	 * Marks the entry paused (1) and cancels its task with interruption; the id must have an entry
	 * whose task is not null.
	 */
	public void cancelDownload(int downloadId) {
		final DownloadTaskEntry entry = tasks.get(downloadId);
		// paused
		entry.file.setStatus(1);
		if (changeListener != null) changeListener.onChanged();
		
		entry.task.cancel(true);

		store.save(entry.file);
	}

	/**
	 * Sets the entry back to pending (0) and restarts it on the same full path; the task's start
	 * listener then marks it downloading.
	 */
	public void resumeDownload(int downloadId) {
		final DownloadTaskEntry entry = tasks.get(downloadId);
		// pending
		entry.file.setStatus(0);
		if (changeListener != null) changeListener.onChanged();
		
		store.save(entry.file);
		startDownload(entry.file, new File(entry.file.getFullPath()));
	}

	public void removeDownload(DownloadingFile file) {
		// Deletes only the stored record; the tasks map and the downloads list are left unchanged.
		store.delete(file.getId());
	}

	public List<DownloadingFile> getDownloads() {
		return downloads;
	}

	/**
	 * Links a record to the task downloading it, or to null when no task was started for it.
	 */
	private class DownloadTaskEntry {
		DownloadTask task;
		DownloadingFile file;

		public DownloadTaskEntry(DownloadingFile file, DownloadTask task) {
			this.file = file;
			this.task = task;
		}
	}

	/**
	 * Holds one listener, which each call replaces; every call site checks for null, so null is
	 * allowed.
	 */
	public void setChangeListener(DownloadChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void setCompleteListener(DownloadCompleteListener completeListener) {
		this.completeListener = completeListener;
	}

	public interface DownloadChangeListener {
		public void onChanged();
	}
	
	public interface DownloadCompleteListener {
		public void onComplete();
	}
}
