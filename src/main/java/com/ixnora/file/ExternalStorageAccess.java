/*
 * Declares storage operations: an availability check, several save overloads that report success
 * as a boolean, reading stored content as bytes by uri, and deleting by uri.
 */
package com.ixnora.file;

import android.os.Handler;

import java.io.InputStream;

public interface ExternalStorageAccess 
{
	public boolean isExternalStorageAvailable();
	public boolean save(String uri, String data);
	public boolean save(String uri, InputStream data, Handler handler);
	public boolean save(String logcatLogRecord);
	public boolean save(String photo, int height, int width);
	
	public byte[] open(String uri);
	
	public boolean delete(String uri);
}
