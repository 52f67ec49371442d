/*
 * Shows the stored speed-test history as a list and offers two menu actions: delete every result,
 * or export all results to CSV and email them. The list is reloaded from SpeedTestDB on each
 * resume and after delete-all, and tapping a row opens the detail screen. Export runs on a
 * background MakeCsvThread. It builds the whole CSV text from mResultList and posts it in a Bundle
 * to makeCsvThreadHandler, which runs on the main thread. The handler dismisses the progress
 * dialog and then shows either an error dialog or an email chooser. mResultList and
 * mCurrentSpeedUnit are replaced by populateFields and read by the list adapter; the export thread
 * also reads mResultList.
 */
package com.dranenor.xech;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtestengine.ConnectionType;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.xech.widgets.GaugeView;
import com.dranenor.xech.widgets.DranenorActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ResultsActivity extends DranenorActivity {

	/**
	 * Menu ids start at Menu.FIRST and must stay distinct, since onOptionsItemSelected switches on
	 * them.
	 */
	protected static final int MENU_MAKECSVANDEMAIL_RESULTS = Menu.FIRST;
	protected static final int MENU_DELETEALL_RESULTS = Menu.FIRST+1;

	/**
	 * Dialog ids passed to showDialog and dismissDialog and resolved in onCreateDialog; each id
	 * maps to one managed dialog.
	 */
	protected static final int DIALOG_MAKECSV			      	= 0;
	protected static final int DIALOG_MAKECSVERROR			    = 1;
	protected static final int DIALOG_PROBLEM_LOADING_RESULT_DETAIL = 2;
	
	protected ListView mListView			= null;
	/**
	 * Replaced on every populateFields call; the adapter indexes into it by row position, so it
	 * must be reloaded before the list is invalidated.
	 */
	protected ArrayList<TestResult> mResultList	= null;
	/**
	 * Read from settings in populateFields and used only for row display; the CSV export always
	 * uses kbps.
	 */
	protected SpeedUnit mCurrentSpeedUnit		= SpeedUnit.kbps;
	
	
	protected ListAdapter mResultListAdapter	 = null;	
	protected TextView    mResultsMessage    	 = null;
	
	
	ProgressDialog progressDialog;
	/**
	 * The most recent export thread; the handler reads its state when a message arrives.
	 */
	MakeCsvThread makeCsvThread;
	
	protected class MakeCsvThread extends Thread {
	    Handler mHandler;
	    final static int STATE_DONE = 0;
	    final static int STATE_RUNNING = 1;
	    
	    /**
	     * Written on the worker thread and read on the main thread by the handler; it is set to
	     * STATE_DONE just before the result message is sent.
	     */
	    int mState;
	    int total;
	    
	    MakeCsvThread(Handler h) {
	        mHandler = h;
	    }
	    
	    /**
	     * Doubles every quote and wraps the result in quotes, so He said "hi" becomes "He said
	     * ""hi""". A null s throws in replace, and run's catch turns that into an error result.
	     */
	    private String encodeCsvString(String s) {
	    	
	    	StringBuffer sb = new StringBuffer(s.replace("\"", "\"\""));
	    	sb.insert(0, "\"");
	    	sb.append("\"");
	    	
	    	return sb.toString();
	    }
	    
	    public void run() {
	        mState = STATE_RUNNING;  
	        String errormessage = "";
	        boolean error = false;	        
	        StringBuilder sb = new StringBuilder();
	        
            // Any exception stops the export part-way; the partial text is still posted, but the
            // error flag makes the handler show the error dialog instead of emailing.
            try {
                
            	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            	
                // The column order here must match the order of the appends in the loop below.
                sb.append("Date,ConnType,Lat,Lon,Download,Upload,Latency,ServerName,InternalIp,ExternalIp\n");
                // The export ignores the user's speed-unit setting and always writes kbps.
                SpeedUnit speedunit = SpeedUnit.kbps; 
                String speedunittext = GaugeView.getSpeedUnitText(speedunit);
                
                for(TestResult testResult : mResultList) {
                	
                	// date,connType,lat,lon,download,upload,latency,serverName,IntIp,ExtIp
                	
                	sb.append(encodeCsvString(dateFormat.format(testResult.getDate())));                	
                	sb.append(String.format(",%s", encodeCsvString(testResult.getConnectionType().toString())));                	
                	sb.append(String.format(",%s", encodeCsvString(SpeedTestDB.getGeoFormat().format(testResult.getLatitude()))));
                	sb.append(String.format(",%s", encodeCsvString(SpeedTestDB.getGeoFormat().format(testResult.getLongitude()))));
                	// Speeds are not quoted. Each is written as the number followed by the unit
                	// text in parentheses, in the form ,<speed>(<unit>).
                	sb.append(String.format(",%s(%s)", GaugeView.getSpeedText(testResult.getDownload(), speedunit), speedunittext));
                	sb.append(String.format(",%s(%s)", GaugeView.getSpeedText(testResult.getUpload(), speedunit), speedunittext));
                	// Latency is written bare with %d, so getLatency must return an integral type
                	// or format throws and the export fails.
                	sb.append(String.format(",%d", testResult.getLatency()));
                	sb.append(String.format(",%s", encodeCsvString(testResult.getServerName())));
                	sb.append(String.format(",%s", encodeCsvString(testResult.getInternalIp())));
                	sb.append(String.format(",%s", encodeCsvString(testResult.getExternalIp())));
                	sb.append("\n");
                }                 
            } catch (Exception e) {
            	error = true;
            	errormessage = SpeedTestApplication.getInstance().getString(R.string.there_was_an_unknown_problem_exporting_the_data_to_a_csv_file_dot);
            	Log.e("CSVCREATE", "Thread Interrupted Exception");
            	Log.e("CSVCREATE", e.getMessage());
            	Log.e("CSVCREATE", e.toString());
            }
            
            // The message comes from the handler, so it is delivered to handleMessage on the main
            // thread. Only the "error" and "CsvText" keys are read there.
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("complete", true);
            b.putBoolean("error", error);
            if (error) {
            	b.putString("errorMessage", errormessage);
            }
            b.putString("CsvText", sb.toString());
            msg.setData(b);	            
            // The state must be DONE before sending, or the handler's state check would skip the
            // result and leave the progress dialog open.
            mState = STATE_DONE;
            mHandler.sendMessage(msg);
	    }
	    
	    public void setRunningState(int state) {
	    	mState = state;
	    }
	    public int getRunningState() {
	    	return mState;
	    }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Zero divider height removes the separator lines between result rows.
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setDividerHeight(0);
    }
    
    @Override
    protected void onResume() {
        // Reloads on every resume, so a result deleted on the detail screen is gone when the user
        // returns; invalidateViews then redraws the visible rows.
        populateFields();
        mListView.invalidateViews();    
        super.onResume();
    }
    
    private void populateFields() {
    	
    	//get latest settings
		mCurrentSpeedUnit = SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(this, SettingsDb.PREF_KEY_SPEEDUNITINDEX, SettingsDb.DEFAULT_SPEEDUNITINDEX));

		// Sort order comes from a stored index, defaulting to 0, and is resolved by
		// ResultSortField.getSortField.
		SpeedTestDB.ResultSortField orderby = SpeedTestDB.ResultSortField.getSortField(
				SettingsDb.getSettingInt(this, SettingsDb.PREF_KEY_HISTORYSORTORDER, 0));
    	mResultList = SpeedTestDB.getAllResultsIntoArray(orderby);
    	
    	if (mResultsMessage == null) {
    		mResultsMessage = (TextView) findViewById(R.id.results_message);
    	}
    	
        // When the list is empty, the previous adapter stays attached. It reads the new, empty
        // mResultList through getCount, so no rows are shown while the message fades in.
        if (mResultList.size() > 0) {
        	
	        mResultListAdapter = new ResultListAdapter();
	    	ListView lv = (ListView) findViewById(android.R.id.list); 
	        lv.setAdapter(mResultListAdapter);
	        
	        //fade out message layout
	        AnimationFactory.fadeOutView(mResultsMessage);
        }
        else {
        	//fade in message layout
	        AnimationFactory.fadeInView(mResultsMessage);
        }
    }
 
    private LayoutInflater getActivityLayoutInflater() {
    	return getLayoutInflater();
    }
    
    /**
     * Passes the database id when it is 0 or more, otherwise the date in milliseconds; the detail
     * screen looks the result up by whichever extra is present. Any exception while starting the
     * activity shows an alert instead.
     */
    protected void loadResultsDetailActivity(TestResult tr) {
		
    	try {    		
			Intent resultsDetailActivityIntent = new Intent (this, ResultsDetailActivity.class);								
					
			if (tr.getResultId() > -1) {
				resultsDetailActivityIntent.putExtra("testResultId", tr.getResultId());
			}
			else {				
				resultsDetailActivityIntent.putExtra("testDate", tr.getDate().getTime());
			}
			
			startActivity(resultsDetailActivityIntent);
		
    	} catch (Exception e) {
    		showDialog(DIALOG_PROBLEM_LOADING_RESULT_DETAIL);
    	}
		
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order values 0 and 1 place export before delete-all in the menu.
        menu.add(0, MENU_MAKECSVANDEMAIL_RESULTS, 0, SpeedTestApplication.getInstance().getString(R.string.export_to_csv_and_email));
        menu.add(0, MENU_DELETEALL_RESULTS, 1, SpeedTestApplication.getInstance().getString(R.string.delete_all_results));
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
	        case MENU_MAKECSVANDEMAIL_RESULTS:	        	
	        	makeCsvAndEmail();
	            handled = true;
	            break;
	        case MENU_DELETEALL_RESULTS:
	        	// After deleting, populateFields finds an empty list and fades the empty-results
	        	// message in.
	        	SpeedTestDB.removeAllResults();
	        	populateFields();
	        	mListView.invalidateViews();
	        	handled = true;
	        	break;
        }
        
        return handled;
    }
    
    protected void makeCsvAndEmail() {
    	
    	// Either way progressDialog ends up null. showDialog calls onCreateDialog only the first
    	// time an id is shown and reuses the managed dialog afterwards.
    	if (progressDialog != null) {
			progressDialog = null;
		}
		
		// The dialog is shown before the thread starts, so the handler's dismissDialog always
		// finds it showing.
		showDialog(DIALOG_MAKECSV);
		
		// A new thread is started for each export; the field is overwritten, so the handler checks
		// only the newest thread.
		makeCsvThread = new MakeCsvThread(makeCsvThreadHandler);
    	makeCsvThread.start();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
	        case DIALOG_MAKECSV:		        	
	        	progressDialog = new ProgressDialog(this);
        		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		progressDialog.setMessage(SpeedTestApplication.getInstance().getString(R.string.exporting_to_csv_file));
	        	dialog = progressDialog;	        	
	        	break;	 
	        case DIALOG_MAKECSVERROR:
	        	AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
	        	alertdialog.setMessage(SpeedTestApplication.getInstance().getString(R.string.there_was_an_unknown_problem_exporting_the_data_to_a_csv_file_dot));
	        			alertdialog.setNegativeButton(SpeedTestApplication.getInstance().getString(R.string.ok), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					dialog.cancel();
	        				}
	        			});
	        	dialog = alertdialog.create();
	        	break;
	        case DIALOG_PROBLEM_LOADING_RESULT_DETAIL:
	        	AlertDialog.Builder loadAlertDialog = new AlertDialog.Builder(this);
	        	loadAlertDialog.setMessage(SpeedTestApplication.getInstance().getString(R.string.cannot_not_load_result_dot));
	        			loadAlertDialog.setNegativeButton(SpeedTestApplication.getInstance().getString(R.string.ok), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					dialog.cancel();
	        				}
	        			});
	        	dialog = loadAlertDialog.create();
	        	break;
	        default:
	        	dialog = null;
	    }
	    return dialog;
    }
    
    /**
     * Created in a field initializer on the main thread, so handleMessage runs where dialogs and
     * startActivity may be used.
     */
    final Handler makeCsvThreadHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (makeCsvThread.getRunningState() == MakeCsvThread.STATE_DONE) {
    	        
    			// The progress dialog is dismissed before either the error dialog or the email
    			// chooser appears.
    			dismissDialog(DIALOG_MAKECSV);
    			    			
    			if (msg.getData().getBoolean("error")) {
    				showDialog(DIALOG_MAKECSVERROR);
    			}
    			else {
    				String csv = msg.getData().getString("CsvText");
    				sendCsvEmail(csv);
    			}
	        } 
    	}	            
    };
    
    protected void sendCsvEmail(String csv) {
    	Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND); 
    	// The whole CSV is put into the message body through a %s placeholder in the resource
    	// string, not attached as a file.
    	String text = String.format(SpeedTestApplication.getInstance().getString(R.string.your_results_are_included_in_this_email_in_csv_format_dot_n_n_percent_s), csv);
    	msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);        
        msgIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SpeedTestApplication.getInstance().getString(R.string.speed_test_android_results_csv_export));
        // A single empty address leaves the recipient for the user to fill in.
        msgIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        msgIntent.setType("text/plain"); 
        startActivity(Intent.createChooser(msgIntent, "Email"));  
    }
    
    private class ResultListAdapter extends BaseAdapter {
		
		public ResultListAdapter() {}
		
		public int getCount() {
			return mResultList.size();
		}
		
		/**
		 * Returns the row index rather than the TestResult; rows look up their result in
		 * mResultList directly.
		 */
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated for every call and convertView is ignored. attachToRoot is
			// false so the ListView can add the row itself.
			View v = getActivityLayoutInflater().inflate(R.layout.results_listviewrow, mListView, false);			
			final TestResult tr = mResultList.get(position);
			
			ImageView resultConnTypeImageView = (ImageView) v.findViewById(R.id.results_conntype);
			
			// Only Wifi gets the wifi icon; every other connection type shows the cell icon.
			switch (tr.getConnectionType()) {
			case Wifi :
				resultConnTypeImageView.setImageResource(R.drawable.icon_wifi);
				break;
			default:
				resultConnTypeImageView.setImageResource(R.drawable.icon_cell);
				break;
			}			
			
			// The 12-hour "h:mm" pattern has no AM/PM marker, so one is appended from the 24-hour
			// value. For example, hour 14 formats as 2:05 and gets "PM", giving ...2:05PM with no
			// space.
			Calendar cal = Calendar.getInstance();
			cal.setTime(tr.getDate());
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			
			TextView resultDateTextView = (TextView) v.findViewById(R.id.results_date);
			resultDateTextView.setText(String.format("%s%s", DateFormat.format("MM/dd/yy h:mm", tr.getDate()), hour < 12 ? "AM" : "PM"));			
			TextView resultDownloadTextView = (TextView) v.findViewById(R.id.results_download);
			resultDownloadTextView.setText(GaugeView.getSpeedText(tr.getDownload(), mCurrentSpeedUnit));			
			TextView resultUploadTextView = (TextView) v.findViewById(R.id.results_upload);
			resultUploadTextView.setText(GaugeView.getSpeedText(tr.getUpload(), mCurrentSpeedUnit));			
			TextView resultDownloadUnitTextView = (TextView) v.findViewById(R.id.results_download_unit);
			// Unit labels use the enum's toString, while the detail screen uses
			// GaugeView.getSpeedUnitText.
			resultDownloadUnitTextView.setText(mCurrentSpeedUnit.toString());			
			TextView resultUploadUnitTextView = (TextView) v.findViewById(R.id.results_upload_unit);
			resultUploadUnitTextView.setText(mCurrentSpeedUnit.toString());
			
			TextView resultLatencyTextView = (TextView) v.findViewById(R.id.results_ping);
			resultLatencyTextView.setText(Integer.toString(tr.getLatency()));
									
			// The listener captures this row's final tr, so each row opens its own result.
			v.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					loadResultsDetailActivity(tr);
				}
			});
			
			return v;
		}
	}

	/**
	 * Layout holding the list and the results_message view looked up in populateFields.
	 */
	@Override
	protected int getContentLayoutId() {
		return R.layout.results;
	}
	
}
