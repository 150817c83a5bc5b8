/*
 * Lets the user enter a name of up to four characters, or fill one in from ContactMgr, then
 * fetches a list of signature designs for that name from a server and shows them in a list. Each
 * designed name is recorded in the "qianming" preferences, and once two distinct names are stored,
 * each further new name costs points from the offers SDK. A click on the design button runs
 * GetDesignListTask, which clears and refills _listDesignItem on the UI thread. It then builds the
 * adapter and starts GetDesignThread with that same list and adapter. The list is saved in the
 * instance state so a recreated activity can show it again without a new fetch.
 */
package com.ralrilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import net.youmi.android.AdManager;
import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.android.appoffers.YoumiPointsManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.自动获取联系人
 * 2.点击大图预览
 * 3.菜单
 */

public class QianmingActivity extends Activity 
{
	/**
	 * One list object is shared by the adapter, the item click handler, GetDesignThread and the
	 * instance state, so it is cleared and refilled in place rather than replaced after onCreate.
	 */
	private ArrayList<DesignItem> _listDesignItem = null;
	private ContactMgr _contactMgr = null;
	private EditText _editName = null;
	private ImageButton _btnDesign = null;
	private ImageButton _btnAdd = null;
	/**
	 * Kept so a new design request or onDestroy can cancel the running fetch and tell the running
	 * thread to quit.
	 */
	private GetDesignListTask _taskGetDesignList = null;
	private GetDesignThread _threadGetDesign = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	
        super.onCreate(savedInstanceState);
        AdManager.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET", 30, false); 
        YoumiOffersManager.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET");
        setContentView(R.layout.main);
        
        _editName = (EditText)findViewById(R.id.editName);
        // onSaveInstanceState always writes "name", so after recreation the field gets back
        // whatever text it held.
        if(savedInstanceState != null && savedInstanceState.getString("name") != null)
        	_editName.setText(savedInstanceState.getString("name"));
        
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_editName.getWindowToken(), 
        							InputMethodManager.HIDE_NOT_ALWAYS); 

        // The saved list is present only when it was non-empty, so an empty list comes back as
        // null and takes the intro path below.
        if(savedInstanceState != null)
        {
        	Serializable serializable = savedInstanceState.getSerializable("listDesignItem");
        	if(serializable != null)
        	{
        		_listDesignItem = (ArrayList<DesignItem>)serializable;
        		InitDesignList(true);
        	}
        }
        if(_listDesignItem == null)
        {
        	// InitDesignList(false) does not read _listDesignItem, so it can run before the empty
        	// list is created.
        	InitDesignList(false);
        	_listDesignItem = new ArrayList<DesignItem>();
        }
        
        _btnAdd = (ImageButton)findViewById(R.id.add);
        _btnAdd.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setRandName();
			}
		});
        
        _btnDesign = (ImageButton)findViewById(R.id.design);
        _btnDesign.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) {
				// This is the same view as _editName, found by the same id.
				EditText editDesign = (EditText)findViewById(R.id.editName);
				String name = editDesign.getText().toString();
				
				if(name.length() != 0)
				{
					// Length counts chars, so a five-character name shows the toast and returns
					// before any point is charged or any name is saved.
					if(name.length() > 4)
					{
	    				Toast toast = Toast.makeText(QianmingActivity.this, "名字过长，最多4个字", Toast.LENGTH_LONG);
	    				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
	    				toast.show();
	    				return;
					}
					
					boolean hassaved = false;
					SharedPreferences settings = getSharedPreferences("qianming", 0);
					long namecount = settings.getLong("namecount", 0);
					// Saved names live under keys "name1" to "name<namecount>", so a count of 3
					// checks name1, name2 and name3; the match ignores case, so "abc" matches a
					// saved "ABC".
					for(int fount = 1; fount <= namecount; ++fount)
					{
						String savename = settings.getString("name" + fount, "");
						if(savename.compareToIgnoreCase(name) == 0)
						{
							hassaved = true;
							break;
						}
					}

					int ptpertname =  70;
					// namecount counts names already saved, so the first two distinct names are
					// free; with namecount 2 a new name needs 70 points, while a name that is
					// already saved never costs.
					if(namecount >= 2 && !hassaved)
					{
						int point = YoumiPointsManager.queryPoints(QianmingActivity.this);
						// Returning here leaves the preferences, the list and any running fetch
						// untouched; the dialog shows the current balance and can open the offers
						// screen.
						if(point < ptpertname)
						{
							new AlertDialog.Builder(QianmingActivity.this).setTitle("温馨提示(剩余" + point + "积分)").setMessage("您需要" + ptpertname + "积分才可以设计更多艺术签名，马上免费获取积分?")
			        		.setNegativeButton("取消",new DialogInterface.OnClickListener() 
			        		{   
			        		public void onClick(DialogInterface dialog, int which) 
			        		{   
			        		    ;   
			        		} })
			        		.setPositiveButton("确定",new DialogInterface.OnClickListener() 
			        		{
			        		    public void onClick(DialogInterface dialog, int whichButton) 
			        		    {
			                		YoumiOffersManager.showOffers(QianmingActivity.this, 0);
			        		     
			        		    }   
			        		})   
			        		.show();
			        		
							return;
						}
						else
						{
							YoumiPointsManager.spendPoints(QianmingActivity.this, ptpertname);
						}
					}
					
					// The new name goes in at index namecount + 1 before the count is raised,
					// keeping keys 1..namecount filled; commit writes synchronously.
					if(!hassaved)
					{
						Editor editor = settings.edit();
						editor.putString("name" + (namecount + 1), name);
						editor.putLong("namecount", namecount + 1); 
						editor.commit();
					}
					
					// The old fetch is cancelled and the old thread is told to quit before the new
					// task's onPreExecute clears the shared list.
					if(_taskGetDesignList != null)
					{
						_taskGetDesignList.cancel(true);
					}
					if(_threadGetDesign != null)
					{
						_threadGetDesign.SetQuitFlag();
					}
					_taskGetDesignList = new GetDesignListTask();
					_taskGetDesignList.execute();
				}
				
			}
		});
    }

	/**
	 * With false, shows the intro image and text, hides the list and returns null; with true,
	 * hides the intro and puts a new adapter over _listDesignItem, which it returns. The name is
	 * captured once here, so item clicks pass the text the field held when the list was built.
	 */
	private DesignItemAdapter InitDesignList(boolean showList)
	{
		ListView listDesign = null;
		DesignItemAdapter designItemAdapter = null;
		final String name = _editName.getText().toString();
		TextView textDesign = (TextView)findViewById(R.id.textDesign);
		listDesign = (ListView)findViewById(R.id.listDesign);
		if(showList == false)
		{
        	findViewById(R.id.imageDesign).setVisibility(View.VISIBLE);
        	findViewById(R.id.textDesign).setVisibility(View.VISIBLE);
        	listDesign.setVisibility(View.GONE);
        	textDesign.setText("“艺术签名设计”软件免费提供基于各种签名字体的艺术签名。\n注意：签名设计的生成速度由网速所决定，建议在Wifi或3G网络下使用。");
		}
    	else
    	{
        	findViewById(R.id.imageDesign).setVisibility(View.GONE);
        	findViewById(R.id.textDesign).setVisibility(View.GONE);
        	designItemAdapter = new DesignItemAdapter(QianmingActivity.this, name, _listDesignItem);
        	listDesign.setVisibility(View.VISIBLE);
    		listDesign.setAdapter(designItemAdapter);
    		listDesign.setClickable(true);
    		listDesign.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    		{ 
    			public void onItemClick(AdapterView<?> arg0, //The AdapterView where the click happened 
    						View arg1, 	//The view within the AdapterView that was clicked 
    						int position, //The position of the view in the adapter 
    						long id) //The row id of the item that was clicked 
    			{
    				Intent intent = new Intent(QianmingActivity.this, LargeDesignActivity.class);
    				// position indexes _listDesignItem directly because the adapter was built over
    				// this same list.
    				DesignItem designItem = _listDesignItem.get(position);
    				intent.putExtra("designItem", designItem);
    				intent.putExtra("name", name);
    				startActivity(intent);
    			} 
    		 }); 
    	}
		
		return designItemAdapter;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case R.id.add:
			setRandName();
			return true;
		case R.id.clearcache:
			// The design thread is stopped and the items are dropped before the cache is deleted,
			// and the view returns to the intro text, so no item points at a deleted file.
			if(_threadGetDesign != null)
			{
				_threadGetDesign.SetQuitFlag();
			}
			_listDesignItem.clear();
			FileUtils.delAllFile(FileUtils.getRootPath(this));
			Toast.makeText(this, "缓存文件删除完成.", Toast.LENGTH_LONG).show();
			InitDesignList(false);
			return true;
		default:
			// Items this activity does not handle go to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main, menu);
	    return true;
	}
    
    
    @Override  
    protected void onSaveInstanceState(Bundle outState) 
    {  
    	// An empty list is left out so onCreate falls back to the intro view.
    	if(_listDesignItem.size() > 0)
    		outState.putSerializable("listDesignItem", _listDesignItem);
    	outState.putString("name", _editName.getText().toString());
        super.onSaveInstanceState(outState);  	
    }




	/**
	 * onPreExecute disables input and empties the shared list, doInBackground queries the server
	 * into _listNew, and onPostExecute re-enables input and either shows the list and starts
	 * GetDesignThread or shows an error text.
	 */
	private class GetDesignListTask extends AsyncTask<Void, Void, Boolean>
	{
		/** Filled in the background and handed to _listDesignItem on the UI thread. */
		private ArrayList<DesignItem> _listNew = new ArrayList<DesignItem>();

		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			String name = _editName.getText().toString();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("cmd", "getdesignlist"));
			params.add(new BasicNameValuePair("name", name));
			// The check value is the first six characters of ComUtil.getMD5Str applied to the name
			// with "123" appended.
			params.add(new BasicNameValuePair("check", ComUtil.getMD5Str(name + "123").substring(0, 6)));
			
			boolean ret = false;
			// A null reply leaves ret false, so onPostExecute shows the network error text.
			JSONObject jsonObject = ComUtil.QueryHttpJson(params);
			if(jsonObject != null)
			{
				try
				{
					JSONArray list = jsonObject.getJSONArray("list");
					if(list != null)
					{
						for(int i = 0; i < list.length(); ++i)
						{
							// Each entry is an array of index, font and key, cast in that order to
							// Integer, String and String.
							JSONArray temp = (JSONArray)list.get(i);
							DesignItem item = new DesignItem();
							item.set_index((Integer)temp.get(0));
							item.set_font((String)temp.get(1));
							item.set_key((String)temp.get(2));
							_listNew.add(item);
						}
						// ret turns true only after every entry is parsed; a JSONException partway
						// leaves it false, and any entries already in _listNew are then never
						// copied.
						ret = true;
					}
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
	       
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// A cancelled task leaves the views alone; a newer task has already taken over the
			// list and inputs.
			if(!isCancelled())
			{
				_editName.setEnabled(true);
				_btnDesign.setEnabled(true);
				_btnAdd.setEnabled(true);
				
				if(result)
				{
					// The items are added to the list cleared in onPreExecute, so the new adapter
					// and the new thread both see exactly this fetch's items.
					_listDesignItem.addAll(_listNew);
					DesignItemAdapter designItemAdapter = InitDesignList(true);
			    	String name = _editName.getText().toString();
			    	_threadGetDesign = new GetDesignThread(QianmingActivity.this, name, _listDesignItem, designItemAdapter);
			    	_threadGetDesign.start();
				}
				else
				{
					TextView textDesign = (TextView)findViewById(R.id.textDesign);
					textDesign.setText("无法获取签名列表\n请连接网络后重试。");
				}
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

	    	TextView textDesign = (TextView)findViewById(R.id.textDesign);
	    	textDesign.setVisibility(View.VISIBLE);
	    	textDesign.setPadding(0, 0, 0, 0);
	    	textDesign.setText("正在获取签名列表\n请确保网络正常 ... ");
			
			_editName.setEnabled(false);
			_btnDesign.setEnabled(false);
			_btnAdd.setEnabled(false);
			// The list lets go of its adapter first, so it never lays out rows that are gone.
			((ListView)findViewById(R.id.listDesign)).setAdapter(null);
			_listDesignItem.clear();
		}
		
		
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	boolean ret = false;
		// Only the first back press opens the dialog and is consumed, so the activity finishes
		// only on confirmation; repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确定退出?")
    		.setNegativeButton("取消",new DialogInterface.OnClickListener() 
    		{   
    		public void onClick(DialogInterface dialog, int which) 
    		{   
    		    ;
    		} })
    		.setPositiveButton("确定",new DialogInterface.OnClickListener() 
    		{
    		    public void onClick(DialogInterface dialog, int whichButton) 
    		    {
    		    	QianmingActivity.this.finish();
    		    }   
    		})   
    		.show();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	private void setRandName()
	{
		// ContactMgr is created on first use and reused; the cursor is placed after the new name.
		if(_contactMgr == null)
    	{
    		_contactMgr = new ContactMgr(this);  
    	}
    	String name = _contactMgr.get();
    	_editName.setText(name);
    	_editName.setSelection(name.length());
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Stops the fetch and asks the thread to quit so neither carries on after the activity is
		// destroyed.
		if(_taskGetDesignList != null)
		{
			_taskGetDesignList.cancel(true);
		}
		if(_threadGetDesign != null)
		{
			_threadGetDesign.SetQuitFlag();
		}
	}
	
	
}
