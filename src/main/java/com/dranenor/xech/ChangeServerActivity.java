package com.dranenor.xech;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.xech.widgets.DranenorActivity;

import java.util.ArrayList;
import java.util.Collections;

/*****************************************************************************
 CLASS:     ChangeServerActivity
 
 DESC:      Allows the user to choose a server from a list sorted by
 distance. The selected server is stored in the settings db.
 
 *****************************************************************************/
public class ChangeServerActivity extends DranenorActivity
{ // class
	
	/*************************************************************************
	 Desc: Represents the user interface list we will manipulate
	 *************************************************************************/
	protected ListView				mListView							= null;
	
	/*************************************************************************
	 Desc: Main list of servers, sorted by distance.
	 *************************************************************************/
	protected ArrayList<ServerConfig>	mServerList							= null;
	
	/*************************************************************************
	 Desc: Represents the selected server id. We use id so that the list can
	 be sorted differently without changing the result
	 *************************************************************************/
	protected long					mCurrentSelectedServerId			= -1;
	
	/*************************************************************************
	 Desc: Position of the selected server in the sorted list
	 *************************************************************************/
	protected int					mCurrentSelectedServerPosition		= -1;
	
	/*************************************************************************
	 Desc: This field allows the current selected row to be properly
	 unselected
	 *************************************************************************/
	protected View					mCurrentSelectedServerRow			= null;
	
	/*************************************************************************
	 Desc: Flag state so that we can easily identify if the current server
	 should be updated
	 *************************************************************************/
	protected boolean				mCurrentSelectedServerChanged		= false;
	
	/**
	 * Read from the "UseMiles" setting in onCreate; it picks miles or kilometres in each row.
	 */
	protected boolean				mUseMiles							= false;
	
	// /////////////////////////////////////////////////////////////// OVERRIDES
	
	@Override
	protected void onStop()
	{ // method
		super.onStop();
		return;
	} // method
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{ // boolean
		return super.onKeyDown(keyCode, event);
	} // boolean
	
	// //////////////////////////////////////////////////////////////// INHERITS
	
	/*************************************************************************
	 FUNCT: onCreate
	 PARAM: savedInstanceState
	 RETURN: void
	 *************************************************************************/
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{ // method
		super.onCreate(savedInstanceState); // base implementation
		
		// The database may already be open from elsewhere; it is opened only when it is not.
		if (!SpeedTestDB.isOpen())
			SpeedTestDB.openDatabase(ChangeServerActivity.this);
		
		// Generate all related information for the fields.
		mUseMiles = SettingsDb.getSettingBoolean(this, SettingsDb.PREF_KEY_USE_MILES, mUseMiles);
		populateFields();
		return;
		
	} // method
	
	/*************************************************************************
	 FUNCT: populateFields
	 PARAM: void
	 DESC: Loads the servers sorted by distance from the current location and
	 fills the list view with them.
	 RETURN: void
	 *************************************************************************/
	private void populateFields()
	{ // method
		
		// A GPS location is preferred; the IP location is the fallback, and both may be null.
		LatLon searchFromLocation = SettingsDb.getSettingLatLon(this, SettingsDb.PREF_KEY_CURRENT_GPS_LOCATION, null);
		if (searchFromLocation == null)
			searchFromLocation = SettingsDb.getSettingLatLon(this, SettingsDb.PREF_KEY_CURRENT_IP_LOCATION, null);
		mServerList = SpeedTestDB.getAllServersIntoArray(searchFromLocation);
		// Sorting here means position 0 is the nearest server, and that is the default choice
		// below.
		Collections.sort(mServerList, ServerConfig.DISTANCE_ASCENDING_ORDER); // sort distance in ascending order
		
		/*
		 * Retrive the current server setting id. If the id is invalid, set it.
		 */
		mCurrentSelectedServerId = SettingsDb.getSettingLong(this, SettingsDb.PREF_KEY_CURRENT_SERVER_ID, -1);
		// With no stored id the nearest server is chosen but not saved; with an empty list the id
		// stays -1 and no row is checked.
		if (mCurrentSelectedServerId == -1 && mServerList.size() > 0)
		{
			mCurrentSelectedServerId = mServerList.get(0).getServerId();
			mCurrentSelectedServerPosition = 0;
		}
		
		// populate the list view with data for each server
		final ListView lv = (ListView) findViewById(android.R.id.list);
		final ListAdapter la = new ServerListAdapter();
		lv.setAdapter(la);
		
		return;
		
	} // method
	
	private LayoutInflater getActivityLayoutInflater()
	{
		return getLayoutInflater();
	}
	
	private class ServerListAdapter extends BaseAdapter
	{
		public ServerListAdapter()
		{
		}
		
		public int getCount()
		{
			return mServerList.size();
		}
		
		public Object getItem(int position)
		{
			// Returns the position rather than the server; callers go through mServerList by
			// position.
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			// Inflate a preset layout containing the icon and text for rows
			final View v = getActivityLayoutInflater().inflate(R.layout.changeserver_listviewrow, mListView, false);
			final ServerConfig serverConfig = mServerList.get(position);
			
			final TextView label = (TextView) v.findViewById(R.id.changeserver_servername);
			label.setText(serverConfig.getName());
			
			/*
			 * Distance
			 */
			final TextView distance = (TextView) v.findViewById(R.id.changeserver_distance);
			
			/*
			 * Use Miles
			 */
			if (mUseMiles)
			{
				// The stored distance is in kilometres; dividing by 1.609344 gives miles, for
				// example 16.09344 km becomes 10 mi.
				distance.setText(String.format("%smi", SpeedTestDB.getDistanceFormat().format(serverConfig.getDistance()
						/ 1.609344)));
			}
			else
			{
				/*
				 * Assume the base unit is kilometer.
				 */
				distance.setText(String.format("%s km", SpeedTestDB.getDistanceFormat().format(serverConfig.getDistance())));
			}
			
			final CheckBox currentServerBox = (CheckBox) v.findViewById(R.id.changeserver_checkbox);
			
			// Rows are matched by server id, not position, so the check follows the server
			// whatever the sort order.
			if (serverConfig.getServerId() == mCurrentSelectedServerId)
			{
				currentServerBox.setChecked(true);
				// Remembers the checked row so a later selection can uncheck it.
				mCurrentSelectedServerRow = v;
				mCurrentSelectedServerPosition = position;
				v.invalidate();
			}
			currentServerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(final CompoundButton np, final boolean isChecked)
				{
					ChangeServerActivity.this.rowCheckboxChecked(position, v, isChecked);
				}
			});
			
			v.setOnKeyListener(new View.OnKeyListener()
			{
				
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					{
						rowClicked(position, v);
					}
					// Returning false lets the key event go on to the default handling.
					return false;
				}
			});
			
			v.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					rowClicked(position, v);
				}
			});
			
			return (v);
		} // method
	}
	
	private void rowClicked(final int rowNum, final View row)
	{
		/*
		 * Only checks the box; the checkbox listener handles the selection.
		 */
		final CheckBox checkBox = (CheckBox) row.findViewById(R.id.changeserver_checkbox);
		// Clicking a row that is already checked does nothing, since setChecked would not fire the
		// listener.
		if (!checkBox.isChecked()) {
			checkBox.setChecked(true);
		}
	}
	
	private void rowCheckboxChecked(final int rowNum, final View row, final boolean isChecked)
	{
		/*
		 * When the checkbox is selected, we need to unselect the previous selection.
		 */
		if (!isChecked)
			return;
		final CheckBox oldServeBox;
		if (mCurrentSelectedServerRow != null)
		{
			oldServeBox = (CheckBox) mCurrentSelectedServerRow.findViewById(R.id.changeserver_checkbox);
			// Unchecking the old box calls this method again with isChecked false, which returns
			// at once.
			oldServeBox.setChecked(false);
		}
		/*
		 * At this point, there should be no other server selected.
		 */
		mCurrentSelectedServerChanged = true;
		mCurrentSelectedServerId = mServerList.get(rowNum).getServerId();
		mCurrentSelectedServerPosition = rowNum;
		mCurrentSelectedServerRow = row;
		
		/*
		 * This updates the current settings for the server config.
		 */
		SettingsDb.setSettingBoolean(ChangeServerActivity.this, SettingsDb.PREF_KEY_CURRENT_SERVER_CHANGED, mCurrentSelectedServerChanged);
		SettingsDb.setSettingLong(ChangeServerActivity.this, SettingsDb.PREF_KEY_CURRENT_SERVER_ID, mCurrentSelectedServerId);
	}
	
	@Override
	protected int getContentLayoutId()
	{ // method
		return R.layout.changeserver;
	} // method
	
} // class
