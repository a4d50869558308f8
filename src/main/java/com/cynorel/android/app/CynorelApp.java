/*
 * Creates one Tracker when the process starts and keeps it in a static field, where other code
 * reports events through it.
 */
package com.cynorel.android.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker that DownloadService reports its events to.
 */
public class CynorelApp extends Application {

	public static Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		tracker = new Tracker();
	}
}
