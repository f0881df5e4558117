/*
 * Single no-argument callback, named for the end of an image download.
 */
package com.renvatro.android.vigicontrol.utils;

public interface ImageDownloadAsyncTaskListener {

	public void onImageDownloadAsyncTaskFinished();
	
}
