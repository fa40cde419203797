/*
 * Serves files from the app's private files directory to other apps through a content URI, always
 * opened read-only. openFile and getDataLength both map the URI path through resolveFile, which
 * canonicalizes it and returns null for anything that lands outside that directory.
 */
package com.bravenix.otzhe.provider;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bravenix.applib.utils.OtzLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends AbstractFileProvider {
	
	public final static Uri CONTENT_URI = Uri
			.parse("content://com.bravenix.otzhe.provider/");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		OtzLog.d("openFile", uri.toString());

		File f = resolveFile(uri);
		// A null result (the path left the directory or canonicalization failed) and a missing
		// file both end in FileNotFoundException.
		if (f != null && f.exists()) {
			return (ParcelFileDescriptor.open(f,
					ParcelFileDescriptor.MODE_READ_ONLY));
		}
		throw new FileNotFoundException(uri.getPath());

	}

	@Override
	protected long getDataLength(Uri uri) {
		OtzLog.d("getDataLength", uri.getPath());

		File f = resolveFile(uri);
		// A rejected path reports length 0 rather than failing.
		return f == null ? 0 : f.length();
	}

	private File resolveFile(Uri uri) {
		try {
			File base = getContext().getFilesDir().getCanonicalFile();
			File f = new File(base, uri.getPath()).getCanonicalFile();
			String basePath = base.getPath();
			String path = f.getPath();
			// Appending the separator stops a sibling such as /basefoo from matching base /base,
			// while /base/../x canonicalizes to /x and is rejected.
			if (path.equals(basePath)
					|| path.startsWith(basePath.endsWith(File.separator)
							? basePath : basePath + File.separator)) {
				return f;
			}
		} catch (IOException e) {
		}
		return null;
	}
}
