/*
 * Takes the extension of a URL's last path segment and asks the platform's MimeTypeMap for its
 * type.
 */
package com.cynorel.android.app.util;

import android.webkit.MimeTypeMap;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a file's extension and MIME type off a URL.
 */
public class UrlUtils {

	/**
	 * The extension of the URL path's last segment, without the dot; "" when it has none.
	 */
	public static String getExtension(String url) throws MalformedURLException {
		String path = new URL(url).getPath();
		// For "/v/clip.Tar.MP4" the name is "clip.Tar.MP4" and the extension "MP4"; a path ending
		// in '/' gives "".
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The platform's MIME type for the URL's extension, or null when it knows none.
	 */
	public static String getMimeType(String url) {
		try {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(url).toLowerCase());
		} catch (MalformedURLException e) {
			// A string with no protocol, such as "no url", lands here.
			return null;
		}
	}
}
