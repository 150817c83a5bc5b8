/*
 * Shows one signature design as a full-screen image, using a cached PNG when one exists and
 * otherwise downloading it in a background task. The launching intent supplies a serialized
 * DesignItem and a name. With the item's index, these form the one cache path that onCreate, the
 * task, and the save and share actions all use. The task waits at least a random 3 to 5 seconds,
 * crops the image to its ink with deflateBitmap, and writes it to that path; onPostExecute then
 * decodes it from disk. The options menu clears the view, flips orientation, copies the cached
 * file to external storage, or shares it.
 */
package com.ralrilia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;

public class LargeDesignActivity extends Activity {

	/**
	 * Both fields are set once in onCreate from the intent extras, before the task or any menu
	 * handler reads them.
	 */
	private DesignItem _designItem = null;
	private String _name = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.largedesign);
		
		TextView textProgress = (TextView)findViewById(R.id.textProgress);
		textProgress.setText("正在读取艺术签名\n请确保网络正常  ...");
		
		_designItem = (DesignItem)getIntent().getExtras().getSerializable("designItem");
		_name = getIntent().getStringExtra("name");
		
		// A valid cached PNG skips the network entirely. Otherwise the image view is hidden and
		// the progress layout stays up until the task reports back.
		if(FileUtils.isValidPngFile(FileUtils.getDesignPathName(this, _name, _designItem.get_index(),true))){
			LinearLayout layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
    		layoutProgress.setVisibility(View.GONE);	   	
    		DesignImageView layoutImage = (DesignImageView)findViewById(R.id.layoutImage);
    		layoutImage.setVisibility(View.VISIBLE);	    		
    		Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getDesignPathName(this, _name, _designItem.get_index(),true));
    		layoutImage.setImageBitmap(bitmap);
		}else{
			findViewById(R.id.layoutImage).setVisibility(View.GONE);	
			new GetLargeDesignTask().execute();
		}
		
		TextView textFont = (TextView)findViewById(R.id.textFont);
		// The label reads as the index, a space, then the font, e.g. "3 Kai".
		textFont.setText(_designItem.get_index() + " " + _designItem.get_font());
		
	}

	
	/**
	 * Crops to the bounding box of pixels that are neither fully transparent nor pure white,
	 * sampling every second pixel, padding by margin and clamping to the bitmap. It returns null
	 * for null input, for no left edge above zero, or when the probe below finds a single colour.
	 * Example: on a 200-wide bitmap with ink at x 40 to 150, the left scan hits i=20 so left=30,
	 * and the right scan hits i=75 so right=min(160,200)=160.
	 */
	public static Bitmap deflateBitmap(Bitmap bitmapOrg) {
		if (bitmapOrg == null) {
			return null;
		}
		
		int margin = 10;
		// Left and top start at -1, so an edge found at 0 still ends its scan.
		Rect viewRect = new Rect(-1, -1, 0, 0);

		// The inner loop stops at the first ink pixel in a column; the outer loop stops once left
		// has been set.
		for (int i = 0; i < bitmapOrg.getWidth() / 2; i++) { // left
			for (int j = 0; j < bitmapOrg.getHeight() / 2; j++) {
				int clr = bitmapOrg.getPixel(i * 2, j * 2);
				if (clr != Color.TRANSPARENT && clr != Color.WHITE) {
					viewRect.left = Math.max(i * 2 - margin, 0);
					break;
				}
			}
			if (viewRect.left >= 0) {
				break;
			}
		}

		// A left edge of -1 means no ink column was found, and 0 that the ink starts within the
		// margin of the left border; both give null.
		if (viewRect.left <= 0) {
			return null;
		}

		// This scans the same sample grid as the left scan, so once ink has been found a top row
		// is always found too.
		for (int i = 0; i < bitmapOrg.getHeight() / 2; i++) { // top
			for (int j = 0; j < bitmapOrg.getWidth() / 2; j++) {
				int clr = bitmapOrg.getPixel(j * 2, i * 2);
				if (clr != Color.TRANSPARENT && clr != Color.WHITE) {
					viewRect.top = Math.max(i * 2 - margin, 0);
					break;
				}
			}
			if (viewRect.top >= 0) {
				break;
			}
		}

		for (int i = (bitmapOrg.getWidth() - 1) / 2; i >= 0; i--) { // right
			for (int j = (bitmapOrg.getHeight() - 1) / 2; j >= 0; j--) {
				int clr = bitmapOrg.getPixel(i * 2, j * 2);
				if (clr != Color.TRANSPARENT && clr != Color.WHITE) {
					viewRect.right = Math.min(i * 2 + margin,
							bitmapOrg.getWidth());
					break;
				}
			}
			// Right starts at 0, and adding the margin makes any found edge positive, so this ends
			// the scan.
			if (viewRect.right > 0) {
				break;
			}
		}

		for (int i = (bitmapOrg.getHeight() - 1) / 2; i >= 0; i--) { // bottom
			for (int j = (bitmapOrg.getWidth() - 1) / 2; j >= 0; j--) {
				int clr = bitmapOrg.getPixel(j * 2, i * 2);
				if (clr != Color.TRANSPARENT && clr != Color.WHITE) {
					viewRect.bottom = Math.min(i * 2 + margin,
							bitmapOrg.getHeight());
					break;
				}
			}
			if (viewRect.bottom > 0) {
				break;
			}
		}
		
		Log.i("detectBoundary",viewRect.left + ", " + viewRect.top + ", " + viewRect.right + ", " + viewRect.bottom);
				
		// check empty bitmap
		boolean valid = false;
		// The reference colour is the pixel just inside the padded top-left corner. The loops
		// compare it against every second pixel along the crop's horizontal and vertical centre
		// lines. For a crop 130 wide, i runs from 11 to 53, so the horizontal probe covers x
		// offsets 22 to 106.
		int clr = bitmapOrg.getPixel(viewRect.left + 1 + margin, viewRect.top + 1 + margin);
		for (int i = margin + 1; i < viewRect.width() / 2 - margin - 1; i++) {
			if(valid)break;
			if (clr != bitmapOrg.getPixel(viewRect.left + i * 2, viewRect.top + viewRect.height() / 2)) {
				valid = true;
			}
		}
		for (int i = margin + 1; i < viewRect.height() / 2 - margin - 1; i++) {
			if(valid)break;
			if (clr != bitmapOrg.getPixel(viewRect.left + viewRect.width() / 2, viewRect.top + i * 2)) {
				valid = true;
			}
		}
		
		Bitmap bitmap = null;
		// With a null matrix, only the rectangle is cut out and the scale stays the same.
		if(valid)bitmap = Bitmap
				.createBitmap(bitmapOrg, viewRect.left, viewRect.top,
						viewRect.width(), viewRect.height(), null, false);
		
		return bitmap;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.largedesign, menu);
		return true;
	}

	/**
	 * Succeeds only when the image downloads, decodes, crops to something non-empty and saves.
	 * Because the result is just a Boolean, the UI step reloads the image from the saved file.
	 */
	private class GetLargeDesignTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// In portrait, a toast also suggests turning the device to landscape.
			if(result){				
				LinearLayout layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
				layoutProgress.setVisibility(View.GONE);
				
				findViewById(R.id.emptyView).setVisibility(View.GONE);
				DesignImageView layoutImage = (DesignImageView)findViewById(R.id.layoutImage);
				layoutImage.setVisibility(View.VISIBLE);	    		
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getDesignPathName(LargeDesignActivity.this, _name, _designItem.get_index(),true));
				layoutImage.setImageBitmap(bitmap);
				
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					Toast toast = Toast.makeText(LargeDesignActivity.this, "设计完成，试一试横屏？O(∩_∩)O", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
					toast.show();
				}
			}else{
				// On failure the image stays hidden and only the progress text changes.
				TextView textProgress = (TextView)findViewById(R.id.textProgress);
		 		textProgress.setText("无法获取艺术签名\n请确保网络正常。");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Request parameters for ComUtil.QueryHttpStream: the command, the name, the item's
			// key and index, and a size of "0".
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters
					.add(new BasicNameValuePair("cmd", "getdesign"));
			parameters.add(new BasicNameValuePair("name",
					_name));
			parameters.add(new BasicNameValuePair("key",
					_designItem.get_key()));
			parameters.add(new BasicNameValuePair("index",
					_designItem.get_index().toString()));
			parameters.add(new BasicNameValuePair("size", "0"));

			// Timing starts before the request, so network time counts toward the minimum wait.
			Date timeBegin = new Date();
			
			InputStream is = ComUtil.QueryHttpStream(parameters);
			if (null == is) {
				Log.i("[GetDesignThread]", "GetSmallImage empty");
				return false;
			} else {
				Bitmap bitmapOrg = BitmapFactory.decodeStream(is);
				if(bitmapOrg == null){
					return false;
				}
				
				// The wait runs in 500 ms sleeps until the elapsed time reaches waitTime seconds.
				// For example, if the request took 1.2 s and waitTime is 4.0, about six more
				// sleeps follow. The isFinishing check abandons the task once the activity is
				// closing.
				Float waitTime = (float) (3 + Math.random() * 2);
				
				while((new Date().getTime() - timeBegin.getTime()) < waitTime*1000){
					try {
						Thread.sleep(500);
						if(isFinishing()){
							Log.i("GetLargeDesignTask","break");
							return false;
						}
						Log.i("GetLargeDesignTask","wait " + waitTime.toString() + " minute." + toString());
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop keeps waiting until the time is
						// up.
						e.printStackTrace();
					}
				}
				
				Bitmap bitmap = deflateBitmap(bitmapOrg);

				// A null crop, meaning blank or unusable content, counts as failure and nothing is
				// written.
				if (bitmap == null) { // detect empty image
					return false;
				}
				
				FileUtils fileUtils = new FileUtils();

				// The save result becomes the task result, so a failed write shows the failure
				// message.
				return fileUtils.saveBitmap2SD(
						LargeDesignActivity.this,
						bitmap,
						FileUtils.getDesignPathName(LargeDesignActivity.this, _name, _designItem.get_index(),true));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear:
			DesignImageView layoutImage = (DesignImageView)findViewById(R.id.layoutImage);
			layoutImage.clear();
			return true;
		case R.id.orientation:
			// A display wider than tall requests portrait; otherwise, including a square display,
			// it requests landscape.
			Display display = getWindow().getWindowManager().getDefaultDisplay(); 
		      int h = display.getHeight();
		      int w = display.getWidth();
		      if (w > h)
		      {
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		      }
		      else
		      {
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		      }
			return true;
		// Reads the cached file. If it is missing, the handler returns with no toast. Otherwise it
		// copies the file to the external storage root as name plus font plus ".png" and reports
		// the path and outcome.
		case R.id.save:
			String pathName = FileUtils.getDesignPathName(LargeDesignActivity.this, _name, _designItem.get_index(),true);
			InputStream inputStream = FileUtils.readStreamFromSD(pathName);
			
			if(inputStream == null){				
				return true;
			}
			FileUtils fileUtils = new FileUtils();
			
			pathName = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + _name + _designItem.get_font() + ".png";
			boolean success = fileUtils.write2SDFromStream(
					LargeDesignActivity.this, pathName, inputStream);
			// The stream is closed after the write whatever its outcome.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			

			Toast toast = Toast.makeText(LargeDesignActivity.this, pathName + "\n保存" + (success?"成功":"失败"), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
			
			return true;
		case R.id.share:
			
			// Sends the cached file as a file URI, with a subject and the same promotion text as
			// both sms_body and EXTRA_TEXT, through a chooser.
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");

			// 添加附件，路径为sd卡上签名图片的路径
			pathName = FileUtils.getDesignPathName(
					LargeDesignActivity.this, _name, _designItem.get_index(),
					true);

			Uri photoUri = Uri.parse("file://" + pathName);
			Log.i(getClass().getSimpleName(), photoUri.toString());
			share.putExtra(Intent.EXTRA_STREAM, photoUri);

			share.putExtra("subject", _name + "的艺术签名");
			
			String promotion = "快来看看我设计的的艺术签名吧，很漂亮有木有！在android上找《艺术签名设计》，您也可以拥有自己的艺术签名！";
			share.putExtra("sms_body", promotion);
			share.putExtra(Intent.EXTRA_TEXT, promotion);

			startActivity(Intent.createChooser(share, "分享我的艺术签名"));

			return true;
		default:
			// Unhandled items go to the superclass.
			return super.onOptionsItemSelected(item);
		}
	}
}
