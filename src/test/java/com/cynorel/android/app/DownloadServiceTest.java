/*
 * Runs DownloadService against a local HTTP server under Robolectric and checks its records,
 * files, notifications, stored rows and listener calls. The "/slow" path lets a test decide when
 * bytes arrive by queuing counts in chunks. waitFor pumps the main looper until the tasks'
 * callbacks have moved a record to the expected status. Statuses seen here are 0 pending, 1
 * paused, 2 done, 4 failed and 5 downloading.
 */
package com.cynorel.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cynorel.android.app.activity.BrowserActivity;
import com.cynorel.android.app.data.DownloadStore;
import com.cynorel.android.app.data.DownloadingFile;
import com.cynorel.android.app.download.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	/** Byte counts that the server sends of a "/slow" response of 1000 bytes; a negative one ends it. */
	private final BlockingQueue<Integer> chunks = new LinkedBlockingQueue<Integer>();
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool, so a "/slow" response blocked on the queue doesn't hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			OutputStream out = exchange.getResponseBody();
			if (path.startsWith("/missing")) {
				// -1 sends the headers with no body, so the download fails with HTTP 404.
				exchange.sendResponseHeaders(404, -1);
			} else if (path.startsWith("/slow")) {
				// Announces 1000 bytes, then writes only what the test queues. take blocks until a
				// count arrives, and a count of 0 or less ends the loop with the body short.
				exchange.sendResponseHeaders(200, 1000);
				try {
					for (int sent = 0, n; sent < 1000 && (n = chunks.take()) > 0; sent += n) {
						out.write(new byte[n]);
						out.flush();
					}
				} catch (InterruptedException e) {
					return;
				}
			} else {
				// Other paths get body(path): "/done.bin" has 9 chars, repeated 9000 times, which
				// makes 81000 bytes.
				exchange.sendResponseHeaders(200, body(path).length);
				out.write(body(path));
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static byte[] body(String path) {
		return path.repeat(path.length() * 1000).getBytes();
	}

	/**
	 * Builds the service as the system would, with create and a start command, then takes the
	 * instance its binder returns.
	 */
	private DownloadService start() {
		Intent intent = new Intent(app, DownloadService.class);
		DownloadService service = Robolectric.buildService(DownloadService.class, intent)
				.create().startCommand(0, 1).get();
		return ((DownloadService.DownloadBinder) service.onBind(intent)).getService();
	}

	/** Runs the main looper, where the tasks report, until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs the callbacks the tasks have posted; the sleep gives the background
			// threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private String notificationText(int id) {
		return shadowOf(notifications.getNotification(id)).getContentText().toString();
	}

	@Test
	public void downloadsRunTogetherAndEndDoneOrFailed() throws Exception {
		DownloadService service = start();
		int[] told = new int[2];
		// told[0] counts change events and told[1] counts completion events.
		service.setChangeListener(() -> told[0]++);
		service.setCompleteListener(() -> told[1]++);
		DownloadingFile done = service.createDownload(null, base + "/done.bin", null);
		DownloadingFile slow = service.createDownload(null, base + "/slow.bin", null);
		DownloadingFile missing = service.createDownload(null, base + "/missing.bin", null);

		// done and missing can end while slow still waits for its first chunk, and the service
		// stays in the foreground for it.
		waitFor(() -> done.getStatus() == 2 && missing.getStatus() == 4);
		assertFalse(shadowOf(service).isForegroundStopped());
		// Sends the whole 1000 bytes at once; once slow ends nothing is running and the foreground
		// is dropped.
		chunks.add(1000);
		waitFor(() -> slow.getStatus() == 2);
		assertTrue(shadowOf(service).isForegroundStopped());

		assertArrayEquals(body("/done.bin"), Files.readAllBytes(Paths.get(done.getFullPath())));
		assertEquals(body("/done.bin").length, done.getLength());
		assertEquals(1000, slow.getLength());
		assertEquals("Done", notificationText(done.getId()));
		assertEquals("Done", notificationText(slow.getId()));
		assertEquals("Failed", notificationText(missing.getId()));
		// Two completions, done and slow; the failed download is not counted.
		assertEquals(2, told[1]);
		assertTrue(told[0] >= 5);
		List<DownloadingFile> stored = new DownloadStore(app).loadAll();
		// Rows come back in insert order, so index 2 is missing, stored as failed.
		assertEquals(2, stored.get(0).getStatus());
		assertEquals(4, stored.get(2).getStatus());

		Notification notification = notifications.getNotification(done.getId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BrowserActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("notification", false));
	}

	@Test
	public void pauseStopsADownloadAndResumeRestartsIt() throws Exception {
		DownloadService service = start();
		DownloadingFile file = service.createDownload(null, base + "/slow.bin", null);
		List<Integer> published = new ArrayList<Integer>();
		service.setChangeListener(() -> published.add(file.getProgress()));
		// 2% is too small a step to publish, 5% is not
		chunks.add(20);
		// Waits on the file, not on progress: 20 of 1000 bytes is 2%, which the change listener
		// never sees.
		waitFor(() -> new File(file.getFullPath()).length() == 20);
		chunks.add(30);
		waitFor(() -> file.getProgress() == 5);

		// cancelDownload pauses: status 1 is set at once, before the task has stopped.
		service.cancelDownload(file.getId());
		assertEquals(1, file.getStatus());
		// Ends the response so the blocked read returns and the task sees its cancel; the status
		// must stay 1 afterwards.
		chunks.add(-1);
		waitFor(() -> shadowOf(service).isForegroundStopped());
		assertEquals(1, file.getStatus());
		assertEquals(1, new DownloadStore(app).loadAll().get(0).getStatus());
		assertNull(notifications.getNotification(file.getId()));

		service.resumeDownload(file.getId());
		// Resume writes status 0 to storage before any byte arrives.
		assertEquals(0, new DownloadStore(app).loadAll().get(0).getStatus());
		// The restart's drop to 2% is published
		chunks.add(20);
		// The restarted task counts from zero, so 20 of 1000 bytes again gives 2.
		waitFor(() -> file.getProgress() == 2);
		chunks.add(980);
		waitFor(() -> file.getStatus() == 2);
		// The first six changes are 0, the 5 from 50 bytes, further changes that leave it at 5,
		// then the restart's 2.
		assertEquals(Arrays.asList(0, 5, 5, 5, 5, 2), published.subList(0, 6));
		assertEquals(100, file.getProgress());
		// The length is 1000, not 1020, because the restart truncated the file before writing.
		assertEquals(1000, new File(file.getFullPath()).length());
	}

	@Test
	public void createDownloadNamesReservesStoresAndRemoves() throws Exception {
		DownloadService service = start();
		List<DownloadingFile> files = new ArrayList<DownloadingFile>();
		for (int i = 0; i < 3; i++) {
			// Three identical URLs: the second and third names get -1 and -2 before the extension.
			files.add(service.createDownload(null, base + "/missing/My_Clip-2.mp4", null));
		}
		// The name keeps only the path's letters, cut here at 27: "missing" plus a to t.
		files.add(service.createDownload(null, base + "/missing/abcdefghijklmnopqrstuvwxyz.webm", null));
		// A given name is used instead, reduced to its letters, so "Holiday 2" becomes "Holiday".
		files.add(service.createDownload("Holiday 2", base + "/missing/x.mp4", "video/mp4"));
		// Not a URL: its letters name it and the extension is empty, leaving a trailing dot.
		files.add(service.createDownload(null, "no url", null));
		files.add(service.createDownload("Holiday 2", "no url", null));
		String[] names = { "missingMyClipmp.mp4", "missingMyClipmp-1.mp4", "missingMyClipmp-2.mp4",
				"missingabcdefghijklmnopqrst.webm", "Holiday.mp4", "nourl.", "Holiday." };
		List<DownloadingFile> stored = new DownloadStore(app).loadAll();
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], files.get(i).getFileName());
			assertEquals(files.get(i).getId(), stored.get(i).getId());
			assertEquals(names[i], stored.get(i).getFileName());
			// Each name already has a file in the download folder as soon as createDownload
			// returns.
			assertTrue(new File(DownloadService.getDownloadDirectory(app), names[i]).exists());
		}
		assertEquals("missingMyClipmp", files.get(0).getName());
		// All fail: the server answers 404 to every "/missing" path, and the two non-URLs cannot
		// be fetched.
		waitFor(() -> files.stream().allMatch(file -> file.getStatus() == 4));

		service.removeDownload(files.get(0));
		stored = new DownloadStore(app).loadAll();
		assertEquals(names.length - 1, stored.size());
		assertEquals(files.get(1).getId(), stored.get(0).getId());
		// Removing drops only the record; the file on disk stays.
		assertTrue(new File(files.get(0).getFullPath()).exists());
	}

	@Test
	public void serviceRestartsUnfinishedRecordsAndKeepsTheOthers() throws Exception {
		DownloadStore store = new DownloadStore(app);
		String folder = DownloadService.getDownloadDirectory(app).getPath();
		// Records left downloading (5) or pending (0) restart when the service starts; paused,
		// done and failed ones stay as they are.
		int[] statuses = { 5, 0, 1, 2, 4 };
		for (int status : statuses) {
			// Id 0 is ignored: the stored values leave out id, so SQLite assigns it.
			store.insert(new DownloadingFile(0, "f" + status, base + "/f" + status + ".bin", null,
					0, 0, folder, status, "f" + status + ".bin"));
		}
		DownloadService service = start();
		List<DownloadingFile> files = service.getDownloads();
		assertEquals(statuses.length, files.size());
		waitFor(() -> files.get(0).getStatus() == 2 && files.get(1).getStatus() == 2);
		assertArrayEquals(body("/f5.bin"), Files.readAllBytes(Paths.get(files.get(0).getFullPath())));
		assertArrayEquals(body("/f0.bin"), Files.readAllBytes(Paths.get(files.get(1).getFullPath())));
		for (int i = 2; i < statuses.length; i++) {
			assertEquals(statuses[i], files.get(i).getStatus());
			assertFalse(new File(files.get(i).getFullPath()).exists());
		}

		// Resuming the paused f1 record downloads it like the others.
		service.resumeDownload(files.get(2).getId());
		waitFor(() -> files.get(2).getStatus() == 2);
		assertArrayEquals(body("/f1.bin"), Files.readAllBytes(Paths.get(files.get(2).getFullPath())));
	}
}
