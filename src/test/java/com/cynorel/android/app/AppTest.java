/*
 * Checks the app's wiring under Robolectric: the launcher starts a sticky DownloadService that
 * binds to itself, the download folder exists under external storage, and a DownloadingFile
 * survives a Parcel and maps each status to its text.
 */
package com.cynorel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.cynorel.android.app.activity.BrowserActivity;
import com.cynorel.android.app.data.DownloadingFile;
import com.cynorel.android.app.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void launcherStartsTheStickyServiceThatBindsToItself() {
		BrowserActivity activity = Robolectric.setupActivity(BrowserActivity.class);
		// Robolectric creates the manifest's application before the activity, so
		// CynorelApp.onCreate has already made the tracker.
		assertTrue(activity.getApplication() instanceof CynorelApp);
		assertNotNull(CynorelApp.tracker);

		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
		// START_STICKY asks the system to recreate the service after killing it.
		assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
		assertSame(service, ((DownloadService.DownloadBinder) service.onBind(intent)).getService());
	}

	@Test
	public void downloadFolderIsUnderExternalStorage() {
		File folder = DownloadService.getDownloadDirectory(RuntimeEnvironment.getApplication());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Video Downloader"), folder);
		// The call also makes the folder, so it exists even on freshly emulated storage.
		assertTrue(folder.isDirectory());
	}

	@Test
	public void recordSurvivesParcelAndShowsItsStatus() {
		// Arguments in order: id, name, url, type, length, progress, parentPath, status, fileName.
		DownloadingFile file = new DownloadingFile(7, "clip", "http://host/clip.mp4", "video/mp4",
				120, 40, "/sdcard/dl", 5, "clip.mp4");
		Parcel parcel = Parcel.obtain();
		file.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DownloadingFile copy = DownloadingFile.CREATOR.createFromParcel(parcel);
		// toString leaves out fileName; getFullPath below shows that fileName crossed the Parcel
		// too.
		assertEquals("DownloadingFile [id=7, name=clip, url=http://host/clip.mp4, type=video/mp4, length=120,"
				+ " progress=40, parentPath=/sdcard/dl, status=5]", copy.toString());
		assertEquals("/sdcard/dl" + File.separator + "clip.mp4", copy.getFullPath());

		Context context = RuntimeEnvironment.getApplication();
		// Indexed by status, so status 3 maps to an empty text.
		String[] texts = { "Pending", "Paused", "Done", "", "Failed", "Downloading" };
		for (int status = 0; status < texts.length; status++) {
			copy.setStatus(status);
			assertEquals(texts[status], copy.getStatusText(context));
		}
	}
}
