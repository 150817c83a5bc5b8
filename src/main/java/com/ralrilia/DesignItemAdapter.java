/*
 * Feeds a list view with one row per design item, showing its 1-based position, its font text and,
 * once it is on disk, its small image. A row shows a progress layout until GetDesignThread saves a
 * valid PNG at the same path and calls notifyDataSetChanged. That call reruns getView, which then
 * swaps in the image. The list is held by reference and shared with that thread.
 */
package com.ralrilia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DesignItemAdapter extends BaseAdapter{
	private Context _context = null;
	private ArrayList<DesignItem> _listDesignItem = null;
	private String _name = null;
	public DesignItemAdapter(Context context, String name, ArrayList<DesignItem> listDesignItem) {
		_context = context;
		_name = name;
		_listDesignItem = listDesignItem;
	}

	@Override
	public int getCount() {
		return _listDesignItem.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		// A recycled row is reused as it is, which is why both branches below set the visibility
		// of both views.
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(_context);
			row = inflater.inflate(R.layout.designitem, parent, false);
		}

		DesignItem designItem = _listDesignItem.get(position);

		TextView textPostion = (TextView) row.findViewById(R.id.textPostion);

		textPostion.setText(Integer.toString(position+1));

		TextView textFont = (TextView) row.findViewById(R.id.textFont);
		textFont.setText(designItem.get_font());

		LinearLayout layoutProgress = (LinearLayout)row.findViewById(R.id.layoutProgress);
		ImageView imageDesign = (ImageView)row.findViewById(R.id.imageDesign);

		String designFilePath = FileUtils.getDesignPathName(_context, _name, designItem.get_index(), false);

		if (!FileUtils.isValidPngFile(designFilePath)) {
			imageDesign.setVisibility(View.GONE);
			layoutProgress.setVisibility(View.VISIBLE);
		} else {
			layoutProgress.setVisibility(View.GONE);
			imageDesign.setVisibility(View.VISIBLE);
			// The file is decoded on the calling thread each time the row is bound.
			Bitmap bitmap = BitmapFactory.decodeFile(designFilePath);
			imageDesign.setImageBitmap(bitmap);
		}

		return row;
	}
}
