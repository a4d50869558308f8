/*
 * Holds one download's record and passes it between Android components as a Parcelable: its id,
 * source URL, display name, on-disk file name, MIME type, byte length, percent progress, parent
 * directory and status code. writeToParcel and the CREATOR's readFromParcel handle the nine fields
 * in one fixed order, so the two must change together. getFullPath joins the parent directory and
 * the file name into the path the download service opens, and getStatusText turns the numeric
 * status into a localized label.
 */
package com.cynorel.android.app.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cynorel.videodownloader.R;

import java.io.File;

public class DownloadingFile implements Parcelable {

	private int id;
	private String url;
	private String name;
	/**
	 * On-disk file name inside parentPath, separate from the display name held in name.
	 */
	private String fileName;
	private String type;
	/**
	 * Byte count of the file, kept as an int.
	 */
	private int length;
	private int progress;
	private String parentPath;
	/**
	 * Starts at 0, which getStatusText shows as pending.
	 */
	private int status = 0;

	public DownloadingFile() {

	}

	public DownloadingFile(int id, String name, String url, String type,
			int length, int progress, String parentPath, int status) {
		super();
		this.id = id;
		this.name = name;
		this.url = url;
		this.type = type;
		this.length = length;
		this.progress = progress;
		this.parentPath = parentPath;
		this.status = status;
		// The file name is derived from the id, so id 7 gives "7_dm".
		this.fileName = id + "_dm";
	}

	/**
	 * Takes the file name as given, which lets readFromParcel restore it unchanged instead of
	 * deriving it from the id.
	 */
	public DownloadingFile(int id, String name, String url, String type,
			int length, int progress, String parentPath, int status,
			String fileName) {
		super();
		this.id = id;
		this.name = name;
		this.url = url;
		this.type = type;
		this.length = length;
		this.progress = progress;
		this.parentPath = parentPath;
		this.status = status;
		this.fileName = fileName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	/**
	 * For parentPath "/sdcard/Video Downloader" and fileName "clip.mp4", this gives "/sdcard/Video
	 * Downloader/clip.mp4" on a system whose separator is "/".
	 */
	public String getFullPath() {
		return parentPath + File.separator + fileName;
	}

	public int getStatus() {
		return status;
	}

	// Status codes: 0 pending, 1 paused, 5 downloading, 2 done, 4 failed
	public String getStatusText(Context context) {
		// Codes outside the five handled below, such as 3, fall through and return this empty
		// string.
		String statusText = "";
		if (status == 0) {
			statusText = context.getString(R.string.pending);
		} else if (status == 1) {
			statusText = context.getString(R.string.paused);
		} else if (status == 5) {
			statusText = context.getString(R.string.downloading);
		} else if (status == 2) {
			statusText = context.getString(R.string.done_button);
		} else if (status == 4) {
			statusText = context.getString(R.string.failed);
		}
		return statusText;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Returns 0 because writeToParcel writes only ints and strings, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this creator to rebuild instances and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<DownloadingFile> CREATOR = new Parcelable.Creator<DownloadingFile>() {
		// Reads the fields in exactly the order writeToParcel writes them, since a Parcel has no
		// field names and a mismatch would shift every later value.
		public DownloadingFile readFromParcel(Parcel in) {
			int id = in.readInt();
			String name = in.readString();
			String url = in.readString();
			String type = in.readString();
			int length = in.readInt();
			int progress = in.readInt();
			String parentPath = in.readString();
			int status = in.readInt();
			String fileName = in.readString();

			return new DownloadingFile(id, name, url, type, length, progress,
					parentPath, status, fileName);
		}

		public DownloadingFile[] newArrayOf(int size) {
			return new DownloadingFile[size];
		}

		@Override
		public DownloadingFile[] newArray(int size) {
			return newArrayOf(size);
		}

		@Override
		public DownloadingFile createFromParcel(Parcel source) {
			return readFromParcel(source);
		}
	};

	/**
	 * The write order here, ending with fileName, is the order readFromParcel depends on.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(type);
		dest.writeInt(length);
		dest.writeInt(progress);
		dest.writeString(parentPath);
		dest.writeInt(status);
		dest.writeString(fileName);
	}

	/**
	 * The result leaves out fileName, so two records that differ only in file name print the same.
	 */
	@Override
	public String toString() {
		return "DownloadingFile [id=" + id + ", name=" + name + ", url=" + url
				+ ", type=" + type + ", length=" + length + ", progress="
				+ progress + ", parentPath=" + parentPath + ", status="
				+ status + "]";
	}
}
