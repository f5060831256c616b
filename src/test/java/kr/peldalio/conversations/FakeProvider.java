package kr.peldalio.conversations;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// The gallery's and the contacts app's answer in tests: one row holding the values of `row` for
// the columns asked for (all of them for none); "type" is the MIME type. Register it with
// Robolectric.setupContentProvider(FakeProvider.class, authority).
public class FakeProvider extends ContentProvider {
	public static final Map<String, String> row = new HashMap<>();

	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		final String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
		final MatrixCursor cursor = new MatrixCursor(columns);
		final Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = row.get(columns[i]);
		}
		cursor.addRow(values);
		return cursor;
	}

	// MediaStore.scanFile: an app targeting an old SDK gets its file: camera output scanned.
	public Bundle call(String method, String arg, Bundle extras) {
		final Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	public String getType(Uri uri) {
		return row.get("type");
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
