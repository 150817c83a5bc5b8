/*
 * Stand-in for the device's call log and contacts providers, which Robolectric doesn't serve: a
 * plain provider, registered by a test under CallLog.AUTHORITY or Contacts.AUTHORITY, that answers
 * every query with the names the test gives it, in the first column asked for.
 */
package deviceproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NamesProvider extends ContentProvider {
	private final List<String> names = new ArrayList<String>();

	public NamesProvider serve(String... given) {
		names.addAll(Arrays.asList(given));
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Only the first requested column is returned, and selection and sort order are ignored;
		// Android's providers honour all three.
		MatrixCursor cursor = new MatrixCursor(new String[] { projection[0] });
		for (String name : names) {
			cursor.addRow(new Object[] { name });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
