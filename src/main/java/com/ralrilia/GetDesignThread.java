/*
 * Downloads in the background each design's small image that is not yet on disk as a valid PNG. It
 * saves the image to the path the adapter reads, then asks the adapter to redraw on the main
 * thread. Items are handled one at a time in list order, each with a blocking request. SetQuitFlag
 * stops work cooperatively: the flag is checked before each item, after each download and in the
 * posted redraw. A request already under way still runs until it ends or times out.
 */
package com.ralrilia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class GetDesignThread extends Thread {
	private String _name = null;
	private Context _context = null;
	private ArrayList<DesignItem> _listDesignItem = null;
	private DesignItemAdapter _designItemAdapter = null;
	private volatile Boolean _bQuit = false;

	public GetDesignThread(Context context, String name,
						   ArrayList<DesignItem> listDesignItem, DesignItemAdapter designItemAdapter) {
		_context = context;
		_name = name;
		_listDesignItem = listDesignItem;
		_designItemAdapter = designItemAdapter;
	}
	
	public void SetQuitFlag() {
		_bQuit = true;
	}
	
	@Override
	public void run() {
		super.run();
		int i;
		DesignItem designItem;
		String designFilePath;

		for (i=0;i<_listDesignItem.size();i++) {
			if (_bQuit) {
				break;
			}

			designItem = _listDesignItem.get(i);

			designFilePath = FileUtils.getDesignPathName(_context, _name, designItem.get_index(), false);

			if (!FileUtils.isValidPngFile(designFilePath)) {
				GetSmallImage(designItem);
			}
		}
	}

	private void GetSmallImage(final DesignItem designItem) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("cmd", "getdesign"));
		params.add(new BasicNameValuePair("name", _name));
		params.add(new BasicNameValuePair("key", designItem.get_key()));
		params.add(new BasicNameValuePair("index",
				designItem.get_index().toString()));
		// The request carries the design name, the item key, the index and size 1; the reply body
		// is what gets saved as the image.
		params.add(new BasicNameValuePair("size", "1"));

		InputStream retSrc = ComUtil.QueryHttpStream(params);

		if (retSrc == null) {
			Log.i("[GetDesignThread]", "GetSmallImage empty");
		} else {
			if (_bQuit) {
				return;
			}
			// save image to sdcard
			FileUtils fileUtils = new FileUtils();
			// The save result is not checked. A failed save leaves no file and a bad reply fails
			// the PNG check, so either is fetched again on the next run.
			fileUtils.write2SDFromStream(_context, FileUtils.getDesignPathName(_context, _name, designItem.get_index(), false), retSrc);
			// update ui
			Handler handler = new Handler(Looper.getMainLooper());
			// The adapter may only be touched on the UI thread, so the refresh is posted to the
			// main looper.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (_bQuit) {
						return;
					}
					_designItemAdapter.notifyDataSetChanged();
				}

			});

		}
	}

}
