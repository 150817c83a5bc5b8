/*
 * Builds a list of short person names ranked by how often they occur, then hands them out one at a
 * time. Names come from the call log's cached names and, when that yields fewer than 20 distinct
 * names, from the contacts list as well. All reading and ranking happen once, in the constructor;
 * get only walks the sorted list.
 */
package com.ralrilia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Contacts;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactMgr {
	private class History implements Comparable<History> {
		public int count;
		public String name;

		@Override
		public int compareTo(History another) {
			// Subtracting this count from the other's puts higher counts first, so the most
			// frequent name sits at index 0.
			return another.count - this.count;				
		}
	}

	List<History> _listHistory = new LinkedList<History>();
	private int _index = 0;

	public ContactMgr(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Form an array specifying which columns to return.
		String[] projection = new String[] { CallLog.Calls.CACHED_NAME };
		Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null,
				null, null);
		if (cursor.moveToFirst()) {
			String name;

			do {
				// Get the field values
				name = cursor.getString(0);
				if (name != null) {
					processName(name);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// The threshold counts distinct accepted names, not rows read. Contact rows add to the
		// same counts, so a name found in both sources gains one per row.
		if (_listHistory.size() < 20) {
			projection = new String[] { Contacts.People.NAME };
			cursor = cr.query(Contacts.People.CONTENT_URI, projection, null,
					null, null);
			if (cursor.moveToFirst()) {
				String name;

				do {
					// Get the field values
					name = cursor.getString(0);
					if (name != null) {
						processName(name);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		Collections.sort(_listHistory);
	}

	/*
	 * Adjust history
	 */
	private void processName(String name) {
		boolean bFound;
		String adName;
		Pattern pattern = Pattern.compile(",| | ", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(name);
		adName = matcher.replaceAll("");
		if (adName.matches("[\\u4e00-\\u9fbb]+") && adName.length() <= 4
				&& adName.length() >= 2
				&& adName.substring(0, 1).compareTo(adName.substring(1, 2)) != 0) {
			bFound = false;
			for (int i = 0; i < _listHistory.size(); i++) {
				History history = _listHistory.get(i);
				if (history.name.compareTo(adName) == 0) {
					history.count++;
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				History history = new History();
				history.name = adName;
				history.count = 1;
				_listHistory.add(history);
			}
		}
	}

	public String get() {
		if (_index >= _listHistory.size()) {
			_index = 0;
		}
		// Cycles through the sorted names, wraps to the first after the last, and returns an empty
		// string when none were kept.
		return _listHistory.size() == 0 ? "" 
				: _listHistory.get(_index++).name;
	}
}
