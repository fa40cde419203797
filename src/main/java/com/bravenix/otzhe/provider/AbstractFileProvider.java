package com.bravenix.otzhe.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

/**
 * Read-only provider of files: answers their name and size and a type from the file extension;
 * writes are refused. Subclasses open the file and give its length.
 */
public abstract class AbstractFileProvider extends ContentProvider {

	protected abstract long getDataLength(Uri uri);

	/**
	 * A null projection answers both name and size; unknown columns get null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (projection == null) {
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		}
		// One row with exactly the asked columns, in the asked order.
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				// The name is the uri's last path segment, e.g. .../files/a.jpg gives a.jpg.
				row.add(uri.getLastPathSegment());
			} else if (OpenableColumns.SIZE.equals(col)) {
				// getDataLength runs only when SIZE is asked for.
				row.add(getDataLength(uri));
			} else {
				row.add(null);
			}
		}
		return cursor;
	}

	/**
	 * Null when the extension is missing or unknown.
	 */
	@Override
	public String getType(Uri uri) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every write throws, so a caller never takes a refused write for one that touched 0 rows.
		throw new UnsupportedOperationException("read-only provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only provider");
	}
}
