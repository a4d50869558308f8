/*
 * Every creation sends DownloadService a start request; a service that is already running just
 * gets another onStartCommand, not a second instance.
 */
package com.cynorel.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynorel.android.app.download.DownloadService;

/**
 * The launcher, and what every download notification opens.
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, DownloadService.class));
	}
}
