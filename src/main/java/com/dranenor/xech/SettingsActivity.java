/*
 * Builds the settings screen and keeps it in step with stored preferences. The speed unit and
 * history sort order controls are filled from SettingsDb and write every new choice straight back.
 * Tapping the current server label opens the server list. The button runs a EULA revoke check and
 * reports the outcome through dialogs created in onCreateDialog. Each time the screen becomes
 * visible, onResume refreshes the server name, both IP addresses and the stored coordinates, using
 * the static getCurrentServer fallback chain to pick the server.
 */
package com.dranenor.xech;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.xech.widgets.DranenorActivity;
import com.dranenor.xech.widgets.SegmentedControl;

public class SettingsActivity extends DranenorActivity {
	protected SharedPreferences settings = null;
	protected TextView mCurrentServerTextView = null;
	
	public static final String LOGTAG = "SettingsActivity";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings);

		SegmentedControl speedUnitControl = (SegmentedControl)findViewById(R.id.SpeedUnitControl);
		// Restores the saved index before the listener is attached, falling back to the SettingsDb
		// default when nothing is stored.
		speedUnitControl.setSelectedItem(SettingsDb.getSettingInt(this, SettingsDb.PREF_KEY_SPEEDUNITINDEX, SettingsDb.DEFAULT_SPEEDUNITINDEX));
		speedUnitControl.setOnSelectedItemChange(new SegmentedControl.OnSetSelectedItemListener(){  
			@Override
			public void onChange(View v, int newValue){
				// Each change is saved at once, so there is no separate save step when leaving the
				// screen.
				SettingsDb.setSettingInt(SettingsActivity.this, SettingsDb.PREF_KEY_SPEEDUNITINDEX, newValue);
			}
		});
		
		SegmentedControl historySortOrder = (SegmentedControl)findViewById(R.id.HistorySortOrder);
		// Index 0 is used when no sort order has been stored yet.
		historySortOrder.setSelectedItem(SettingsDb.getSettingInt(this, SettingsDb.PREF_KEY_HISTORYSORTORDER, 0));
		historySortOrder.setOnSelectedItemChange(new SegmentedControl.OnSetSelectedItemListener(){  
			@Override
			public void onChange(View v, int newValue){
				SettingsDb.setSettingInt(SettingsActivity.this, SettingsDb.PREF_KEY_HISTORYSORTORDER, newValue);
			}
		});
        
		mCurrentServerTextView = (TextView) findViewById(R.id.currentserver);
		// A tap on the current server opens the server list.
		mCurrentServerTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startChangeServerActivity();
			}
		});
    	Button changeServerBtn = (Button) findViewById(R.id.changeserverbutton);          
    	// This button is used to revoke the EULA: its label and visibility are set here rather
    	// than taken from the layout.
    	changeServerBtn.setText(getString(R.string.revoke_eula));
    	changeServerBtn.setVisibility(View.VISIBLE);

    	changeServerBtn.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View arg0) { 
				EulaCheck eulaCheck = new EulaCheck();
				// Of the three callbacks, only the revoke result is acted on; the accept and check
				// callbacks are left empty.
				eulaCheck.checkEulaRevoke(new EulaCheck.EulaCheckDelegate() {

					public void eulaCheckComplete(EulaCheck check, boolean success, boolean accepted) {
					}
					public void eulaCheckRevokeComplete(EulaCheck check, boolean success, boolean revoked) {
						// removeDialog dismisses the progress dialog and discards it, so a later
						// request builds a fresh one in onCreateDialog.
						removeDialog(DIALOG_REVOKING_EULA);
						if (success && revoked) {
							// The accepted flag is cleared only when the call succeeded and the
							// server reports the EULA as revoked; any other result shows the error
							// dialog.
							SpeedTestApplication.getInstance().setEulaAccepted(false);
							showDialog(DIALOG_REVOKE_SUCCESS);
						}
						else {
							showDialog(DIALOG_EULA_REVOKE_ERROR);
						}
					}
					public void eulaCheckAcceptComplete(EulaCheck check, boolean success, boolean revoked) {
					}
				});
			} 
		} ); 

    }

    protected void startChangeServerActivity() 
    {
    	Intent changeServerAcitivtyIntent = new Intent(this, ChangeServerActivity.class);
    	startActivity(changeServerAcitivtyIntent);
    }
    
    /**
     * Resolves the server in this order: the stored current id, then the stored top id, then the
     * server nearest a known location. A negative id means unset. For example, with no current id
     * (-1) and a top id of 7, getServer(7) is used, and the nearest search runs only if that
     * returns null.
     */
    public static ServerConfig getCurrentServer(Context context)
    {
        ServerConfig server = null;
        long currentServerId = SettingsDb.getSettingLong(context, SettingsDb.PREF_KEY_CURRENT_SERVER_ID, -1);
    	if(currentServerId >= 0) {
    		server = SpeedTestDB.getServer(currentServerId);
    	} else {
            currentServerId = SettingsDb.getSettingLong(context, SettingsDb.PREF_KEY_TOP_SERVER_ID, -1);
            if(currentServerId >= 0) {
                server = SpeedTestDB.getServer(currentServerId);
            }
    	}
    	
        if(server == null) {
        	// Location is taken from the engine's live fix first, then the stored GPS location,
        	// then the stored IP location.
        	Location engineLocation = SpeedTestEngine.getInstance().getLocation();
        	LatLon searchFromLocation;
        	if(engineLocation != null) {
        		searchFromLocation = new LatLon(LatLon.Source.Unknown, engineLocation.getLatitude(), engineLocation.getLongitude());
        	} else {
        		searchFromLocation = SettingsDb.getSettingLatLon(context, SettingsDb.PREF_KEY_CURRENT_GPS_LOCATION, null);
        	}
    		if(searchFromLocation == null) {
    			searchFromLocation = SettingsDb.getSettingLatLon(context, SettingsDb.PREF_KEY_CURRENT_IP_LOCATION, null);
    		}
    		if(searchFromLocation == null) {
    			// A default LatLon is used as the last resort, so getClosestServer always gets
    			// coordinates.
    			searchFromLocation = new LatLon();
    		}
    		server = SpeedTestDB.getClosestServer(searchFromLocation.getLat(), searchFromLocation.getLon());
        }
        
    	return server;
    }
    
    @Override
    protected void onResume()
    {
    	// Recomputed on every resume, so a server picked in ChangeServerActivity shows up on
    	// return.
    	ServerConfig server = getCurrentServer(this);
    	if (server != null && server.getName() != null)
    	{
    		// The sponsor name is fixed for this build
    		String sponsor = "Example Carrier";
    		if (sponsor != null && sponsor.length() > 0)
    		{
    			// For a server named "Alpha" this shows "Alpha - hosted by Example Carrier".
    			mCurrentServerTextView.setText(String.format("%s - hosted by %s", server.getName(), sponsor));
    		}
			else
			{
				mCurrentServerTextView.setText(server.getName());
			}
    	}
		else
		{
    		mCurrentServerTextView.setText(SpeedTestApplication.getInstance().getString(R.string.not_set));
		}
    	
		((TextView) findViewById(R.id.ipaddressexternal)).setText(SettingsDb.getSettingString(this, SettingsDb.PREF_KEY_MY_IP, "unknown"));
		((TextView) findViewById(R.id.ipaddress)).setText(SettingsDb.getLocalAddressText());
    	
    	// A GPS location is preferred over an IP-derived one. Both fields are blanked when neither
    	// is stored, so stale values are not left on screen.
    	LatLon storedLocation = SettingsDb.getSettingLatLon(this, SettingsDb.PREF_KEY_CURRENT_GPS_LOCATION, null);
    	if(storedLocation == null) {
    		storedLocation = SettingsDb.getSettingLatLon(this, SettingsDb.PREF_KEY_CURRENT_IP_LOCATION, null);
    	}
    	
    	if(storedLocation != null) {
    		((TextView) findViewById(R.id.latitude)).setText(SpeedTestDB.getGeoFormat().format(storedLocation.getLat()));
    		((TextView) findViewById(R.id.longitude)).setText(SpeedTestDB.getGeoFormat().format(storedLocation.getLon()));
    	} else {
    		((TextView) findViewById(R.id.latitude)).setText("");
    		((TextView) findViewById(R.id.longitude)).setText("");
    	}
    	
    	// The superclass is resumed only after all views have been updated.
    	super.onResume();
    }
    
    /**
     * These ids are passed to showDialog and removeDialog, and onCreateDialog maps each one to its
     * dialog.
     */
    private static final int DIALOG_REVOKING_EULA = 10;
	private static final int DIALOG_REVOKE_SUCCESS = 11;
	private static final int DIALOG_EULA_REVOKE_ERROR = 12;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case DIALOG_REVOKING_EULA:
        	// An indeterminate spinner with no message, because the revoke call gives no progress.
        	ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;
            progressDialog.setIndeterminate(true);
            break;
        case DIALOG_REVOKE_SUCCESS:
    		dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.eula_has_been_revoked))
			.setPositiveButton("OK", null)
			.create();
            break;
        case DIALOG_EULA_REVOKE_ERROR:
    		dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.could_not_revoke_eula))
			.setPositiveButton("OK", null)
			.create();
            break;
        default:
        	// Ids not handled here are passed to the superclass.
        	dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Returns the same layout that onCreate passes to setContentView.
     */
    @Override
	protected int getContentLayoutId() {
		return R.layout.settings;
	}
}
