/*
 * Shows one stored result and offers menu actions to delete it or share it as a plain-text email.
 * The result is found through the "testResultId" or "testDate" extra that ResultsActivity sets.
 * onResume reloads it from SpeedTestDB and fills the text views on each resume. If neither extra
 * is present, or the lookup returns null, an alert opens and its OK button finishes the activity.
 * mTestResult and mSpeedUnit are set in onResume and reused by the menu handlers.
 */
package com.dranenor.xech;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.xech.widgets.GaugeView;
import com.dranenor.xech.widgets.DranenorActivity;

import java.util.Calendar;
import java.util.Date;

public class ResultsDetailActivity extends DranenorActivity {

	/**
	 * Both items are added with order 0, so they appear in the order they are added: email, then
	 * delete.
	 */
	protected static final int MENU_DELETE_RESULT 					= Menu.FIRST;
	protected static final int MENU_EMAIL_RESULT 					= Menu.FIRST+1;
	
	private static final int DIALOG_NO_RESULT_FOUND 				= 1;

	/**
	 * Stays null until onResume finds a result; both menu handlers dereference it.
	 */
	protected TestResult mTestResult = null;
	protected SpeedUnit mSpeedUnit	 = SpeedUnit.kbps;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
    }
    
    /**
     * The only dialog is the not-found alert; its OK button finishes the activity so the user
     * returns to the list.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_NO_RESULT_FOUND:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(SpeedTestApplication.getInstance().getString(R.string.result_not_found))
                    .setPositiveButton(SpeedTestApplication.getInstance().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	closeThisActivity();
                                }
                    })
                    .create();
                break;
		default:            	
			dialog = null;
        }
        return dialog;
    }
    
    /**
     * Adds AM/PM from the 24-hour value because "h:mm:ss" has no marker. Hour 9 gives a string
     * like 9:05:07 AM, with a space, unlike the list row.
     */
    private String formatTime(Date date) {
    	 Calendar cal = Calendar.getInstance();
         cal.setTime(date);
         int hour = cal.get(Calendar.HOUR_OF_DAY);
         return String.format("%s %s", DateFormat.format("h:mm:ss", date), hour < 12 ? "AM" : "PM");
    }
    
	@Override
    protected void onResume() {
		
        super.onResume();
                
        // -1 marks a missing extra; ResultsActivity sends only one of the two.
        long resultId 		= getIntent().getLongExtra("testResultId", -1);
        long resultDate	= getIntent().getLongExtra("testDate", -1);
        
        if (resultId <= -1 && resultDate <= -1) {
        	showDialog(DIALOG_NO_RESULT_FOUND);
        }
        else {
        	// The id takes priority over the date, and an id of 0 counts as present.
        	if (resultId > -1) {
        		mTestResult = SpeedTestDB.getResult(resultId);
        	}
        	else {
        		mTestResult = SpeedTestDB.getResultByDate(resultDate);
        	}
        	
        	if (mTestResult == null) {
        		showDialog(DIALOG_NO_RESULT_FOUND);
			}
			else {
				// The unit is re-read on each resume, so a settings change applies when the user
				// returns.
				mSpeedUnit = SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(this, SettingsDb.PREF_KEY_SPEEDUNITINDEX, SettingsDb.DEFAULT_SPEEDUNITINDEX));
				
				TextView dateView = (TextView) findViewById(R.id.results_details_date);
				dateView.setText(DateFormat.format("MMM d, yyyy", mTestResult.getDate()));
					
				TextView timeview = (TextView) findViewById(R.id.results_details_time);
				timeview.setText(formatTime(mTestResult.getDate()));
					
				TextView downloadView = (TextView) findViewById(R.id.results_details_download);				
				downloadView.setText(String.format("%s %s", GaugeView.getSpeedText(mTestResult.getDownload(), mSpeedUnit), GaugeView.getSpeedUnitText(mSpeedUnit)));
				
				TextView uploadView = (TextView) findViewById(R.id.results_details_upload);
				uploadView.setText(String.format("%s %s", GaugeView.getSpeedText(mTestResult.getUpload(), mSpeedUnit), GaugeView.getSpeedUnitText(mSpeedUnit)));
				
				TextView latencyView = (TextView) findViewById(R.id.results_details_ping);
				// %d requires getLatency to return an integral type.
				latencyView.setText(String.format("%d ms", mTestResult.getLatency()));
				
				TextView connTypeView = (TextView) findViewById(R.id.results_details_conntype);
				connTypeView.setText(mTestResult.getConnectionType().toString());
				
				TextView serverView = (TextView) findViewById(R.id.results_details_server);
				serverView.setText(mTestResult.getServerName());
				
				TextView externalIpView = (TextView) findViewById(R.id.results_details_externalip);
				externalIpView.setText(mTestResult.getExternalIp());
				
				TextView internalipview = (TextView) findViewById(R.id.results_details_internalip);
				internalipview.setText(mTestResult.getInternalIp());
				
				TextView latitudeview = (TextView) findViewById(R.id.results_details_latitude);
				// Uses the same geo format as the CSV export, so both show coordinates
				// identically.
				latitudeview.setText(SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude()));
				
				TextView longitudeview = (TextView) findViewById(R.id.results_details_longitude);
				longitudeview.setText(SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude()));
			}
        	
        }
    }

    protected void closeThisActivity() {
    	finish();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_EMAIL_RESULT, 0, SpeedTestApplication.getInstance().getString(R.string.email_result));
        menu.add(0, MENU_DELETE_RESULT, 0, SpeedTestApplication.getInstance().getString(R.string.delete_result));
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
	        case MENU_DELETE_RESULT:
	        	//deletion section
	        	if (mTestResult.getResultId() > 0) {
	        		SpeedTestDB.removeResult(mTestResult.getResultId());
	        	}
	        	else {
	        		SpeedTestDB.removeResultByDate(mTestResult.getDate().getTime()); 
	        	}	        	
	        	// Finishing returns to ResultsActivity, whose onResume reloads the list without
	        	// the deleted row.
	        	this.closeThisActivity();
	            handled = true;
	            break;
	        case MENU_EMAIL_RESULT:
	        	emailResult();
	        	handled = true;
	        	break;
        }
        
        return handled;
    }

	@Override
	protected int getContentLayoutId() {
		return R.layout.results_details;
	}

	protected void emailResult() {
		
		// Twenty-one placeholders: date, time, connection type, server, download, upload and ping
		// come first, then a blank line, then the IPs and coordinates. The argument order below
		// must match this layout line for line.
		String emailtext = String.format("%s: %s %s\n%s: %s\n%s: %s\n%s: %s\n%s: %s\n%s: %s\n\n%s: %s\n%s: %s\n%s: %s\n%s: %s\n",
				//date/time
				SpeedTestApplication.getInstance().getString(R.string.test_date),
				DateFormat.format("MMM d, yyyy", mTestResult.getDate()),
				formatTime(mTestResult.getDate()),
				//conntype
				SpeedTestApplication.getInstance().getString(R.string.connection_type),
				mTestResult.getConnectionType().toString(),
				//server
				SpeedTestApplication.getInstance().getString(R.string.server),
				mTestResult.getServerName(),
				//download
				SpeedTestApplication.getInstance().getString(R.string.download),
				String.format("%s %s", GaugeView.getSpeedText(mTestResult.getDownload(), mSpeedUnit), GaugeView.getSpeedUnitText(mSpeedUnit)),
				//upload
				SpeedTestApplication.getInstance().getString(R.string.upload),
				String.format("%s %s", GaugeView.getSpeedText(mTestResult.getUpload(), mSpeedUnit), GaugeView.getSpeedUnitText(mSpeedUnit)),
				//ping
				SpeedTestApplication.getInstance().getString(R.string.ping),
				String.format("%d ms", mTestResult.getLatency()),
				//externalip
				SpeedTestApplication.getInstance().getString(R.string.external_ip),
				mTestResult.getExternalIp(),
				//internalip
				SpeedTestApplication.getInstance().getString(R.string.internal_ip),
				mTestResult.getInternalIp(),
				//latitude
				SpeedTestApplication.getInstance().getString(R.string.latitude),
				SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude()),
				//longitude
				SpeedTestApplication.getInstance().getString(R.string.longitude),
				SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude()));
		
		Intent msg = new Intent(android.content.Intent.ACTION_SEND);
        msg.setType("text/plain"); 
        msg.putExtra(android.content.Intent.EXTRA_TEXT, emailtext);
        msg.putExtra(android.content.Intent.EXTRA_SUBJECT, SpeedTestApplication.getInstance().getString(R.string.speed_test_android_result));
        // A single empty address leaves the recipient for the user to choose.
        msg.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        startActivity(Intent.createChooser(msg, "Email"));        
	}
	
}
