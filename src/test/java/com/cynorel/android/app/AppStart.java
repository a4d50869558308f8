/*
 * Drives one real session. It pumps the main looper until every record leaves the pending and
 * downloading statuses or two minutes pass, then prints one line per record.
 */
package com.cynorel.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cynorel.android.app.activity.BrowserActivity;
import com.cynorel.android.app.data.DownloadingFile;
import com.cynorel.android.app.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric hosts the app as Android would. It launches BrowserActivity, creates and
 * binds the service it started, downloads each URL of the property "urls" and prints the records.
 * Not a test; run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		// Sends Log output, including the Tracker's logged hits, to the console.
		ShadowLog.stream = System.out;
		BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
		Intent intent = shadowOf(activity).getNextStartedService();
		DownloadService started = Robolectric.buildService(DownloadService.class, intent)
				.create().startCommand(0, 1).get();
		DownloadService service = ((DownloadService.DownloadBinder) started.onBind(intent)).getService();

		// Starts with the records the service already holds, in a list of its own.
		List<DownloadingFile> files = new ArrayList<DownloadingFile>(service.getDownloads());
		// With no property the string is "", which splits into one empty entry that the isEmpty
		// check skips.
		for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
			if (!url.isEmpty()) {
				files.add(service.createDownload(null, url, null));
			}
		}
		long end = System.currentTimeMillis() + 120000;
		while (busy(files) && System.currentTimeMillis() < end) {
			// Task callbacks are posted to the main looper, and only idling it runs them; without
			// this the statuses would never change.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (DownloadingFile file : files) {
			System.out.println("download " + file.getId() + ": " + file.getName() + " -> "
					+ file.getFullPath() + ", " + file.getLength() + " bytes, " + file.getType()
					+ ", " + file.getStatusText(service));
		}
	}

	private static boolean busy(List<DownloadingFile> files) {
		for (DownloadingFile file : files) {
			// Statuses 0 and 5 are Pending and Downloading, the two that can still change on their
			// own.
			if (file.getStatus() == 0 || file.getStatus() == 5) {
				return true;
			}
		}
		return false;
	}
}
