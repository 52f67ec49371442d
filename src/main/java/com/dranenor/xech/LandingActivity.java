/*
 * Runs the app's start screen. It checks Eula acceptance first, then loads the speed test server
 * configuration and starts location updates, and only then reveals the main buttons with an
 * animation. onResume calls eulaCheck, which either goes straight to prepareSpeedTest or asks
 * EulaCheck; the eulaCheckComplete callback then opens the licence screen or continues.
 * prepareSpeedTest fetches the server list through RetrieveServerListTask when needed, and that
 * task's callback leads to fetchCurrentLocation and speedTestReady. The mCommunicationBusy flag
 * keeps these steps from overlapping, and the location listener saves each fix to SettingsDb.
 */
package com.dranenor.xech;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.RetrieveServerListTask;
import com.dranenor.speedtestengine.RetrieveServerListTaskComplete;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.xech.widgets.DranenorActivity;

/**
 * Implements EulaCheckDelegate so that EulaCheck can report its results back through
 * eulaCheckComplete.
 */
public class LandingActivity extends DranenorActivity implements EulaCheck.EulaCheckDelegate {

	private final static int DIALOG_EULA_CHECKING = 11;
	private static final String LOGTAG = "LandingActivity";
	private static final int DIALOG_SERVER_FAILED = 51;

	/**
	 * Guards showLogoAndButtons so the reveal animation runs at most once per activity instance.
	 */
	private boolean mLogoAndButtonsVisible = false;

	private EulaCheck mEulaCheck = null;
	/**
	 * Starts true so the first eulaCheck asks EulaCheck. It is set false before that request and
	 * made true again only in eulaHasBeenAccepted. If eulaCheck runs while it is still false and
	 * the application has no acceptance recorded, the activity finishes.
	 */
	private boolean mLastEulaCheckSuccess = true;
	/**
	 * Set true when prepareSpeedTest starts work. It is cleared by speedTestReady, by each
	 * server-list failure path, and when the failure dialog is built.
	 */
	private boolean mCommunicationBusy = false;

	protected Location mCurrentLocation = null;
	private ServerConfig mCurrentServerConfig = null;

	/**
	 * Becomes true after any successful server-list download, so prepareSpeedTest can then reuse
	 * the stored config instead of fetching again.
	 */
	private boolean mServerDownloadComplete = false;
	private TextView mMessageView = null;
	/**
	 * prepareSpeedTest resets this to false before each fetch, and it is set true after a success.
	 * retrieveServerList starts no task while it is true unless coordinates are passed.
	 */
	private boolean mServerListFetchComplete = false;

	/**
	 * Static, so all instances share it; it stops the listener from being registered twice.
	 * onPause and the listener's fifth fix reset it.
	 */
	private static boolean mRequestingLocationUpdates = false;

	// GPS stuff
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up start test button
		final ImageButton startTestButton = (ImageButton) findViewById(R.id.start_test_button);
		startTestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// start the speedtest activity
				Intent intent = new Intent(LandingActivity.this, SpeedTestActivity.class);
				startActivity(intent);

			}
		});

		final ImageButton resultsButton = (ImageButton) findViewById(R.id.results_button);
		resultsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// start the results activity
				Intent intent = new Intent(LandingActivity.this, ResultsActivity.class);
				startActivity(intent);

			}
		});

		final ImageButton infoButton = (ImageButton) findViewById(R.id.info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// start the about activity
				Intent intent = new Intent(LandingActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		final ImageButton settingsButton = (ImageButton) findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// start the settings activity
				Intent intent = new Intent(LandingActivity.this, SettingsActivity.class);
				startActivity(intent);

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Finishes and clears the flag, so the next start of this screen is not closed as well.
		if (SpeedTestApplication.getInstance().isExitingApp()) {
			SpeedTestApplication.getInstance().setExitingApp(false);
			finish();
		} else {
			eulaCheck();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// if we had a location listener let's remove it.
		// Otherwise it keeps running everything separated after application
		// shutdown
		if (mLocationManager != null && mLocationListener != null) {
			// The flag must be cleared here too, otherwise the next fetchCurrentLocation would
			// skip registering the listener again.
			mLocationManager.removeUpdates(mLocationListener);
			mRequestingLocationUpdates = false;
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.landing;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// This is removed with removeDialog in eulaCheckComplete; no showDialog for it appears
		// here.
		case DIALOG_EULA_CHECKING: {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setMessage("Checking your Eula acceptance status.");
			dialog.setCancelable(false);
			break;
		}
		case DIALOG_SERVER_FAILED: {
			// Frees the busy guard so that Try again can get through prepareSpeedTest again.
			mCommunicationBusy = false;
			dialog = new AlertDialog.Builder(this)
					.setMessage(
							SpeedTestApplication
									.getInstance()
									.getString(
											R.string.could_not_download_list_of_servers_dot_please_check_your_network_connection_and_try_again_dot))
					.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Try again restarts the whole chain from the Eula check, not just the
							// server fetch.
							eulaCheck();
						}
					}).setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void showLogoAndButtons() {

		if (mLogoAndButtonsVisible == false) {

			mLogoAndButtonsVisible = true;

			final View buttons = findViewById(R.id.buttons);
			buttons.setVisibility(View.VISIBLE);
			final View logoMain = findViewById(R.id.logo_main);
			logoMain.setVisibility(View.VISIBLE);
			final View initialLogo = findViewById(R.id.initial_logo);
			initialLogo.setVisibility(View.INVISIBLE);
			final View logo = findViewById(R.id.logo);
			logoMain.setVisibility(View.VISIBLE);
			final View bottomBar = findViewById(R.id.bottom_bar);
			bottomBar.setVisibility(View.VISIBLE);

			// All four pan animations share this 300 ms duration, so they move together.
			final int animationDuration = 300;

			AnimationFactory.panInFromRight(buttons, animationDuration);
			AnimationFactory.panInFromRight(logoMain, animationDuration);
			AnimationFactory.panInFromBottom(bottomBar, animationDuration);
			AnimationFactory.panOutToLeft(logo, animationDuration);
		}
	}

	/**
	 * Three cases: acceptance already recorded goes straight on; a check that is still unfinished
	 * or unaccepted ends the activity; otherwise a new check is started.
	 */
	private void eulaCheck() {
		if (SpeedTestApplication.getInstance().isEulaAccepted()) {
			eulaHasBeenAccepted();
		} else if (mLastEulaCheckSuccess == false) {
			finish();
		} else {
			mLastEulaCheckSuccess = false;
			if (mEulaCheck == null) {
				mEulaCheck = new EulaCheck();
			}

			showMessage(getString(R.string.checking_eula));
			// Passes this activity as the delegate, so the result arrives in eulaCheckComplete.
			mEulaCheck.checkEula(this);
		}
	}

	private void eulaHasBeenAccepted() {
		mLastEulaCheckSuccess = true;
		// Records acceptance application-wide, so later eulaCheck calls take the first branch
		// without asking again.
		SpeedTestApplication.getInstance().setEulaAccepted(true);
		prepareSpeedTest();
	}

	private void prepareSpeedTest() {
		// Calls that arrive while busy are ignored, so a repeat onResume cannot start a second
		// fetch.
		if (mCommunicationBusy == false) {
			mCommunicationBusy = true;
			// speedtest needs server configuration
			if ((mCurrentServerConfig == null)
					|| (SettingsDb.getSettingBoolean(LandingActivity.this, SettingsDb.PREF_KEY_CURRENT_SERVER_CHANGED, false))) {
				// cast off the current config and get the saved server
				mCurrentServerConfig = SettingsActivity.getCurrentServer(LandingActivity.this);
				// Clears the change flag after reloading, so the next call keeps this config
				// unless the setting changes again.
				SettingsDb.setSettingBoolean(this, SettingsDb.PREF_KEY_CURRENT_SERVER_CHANGED, false);
			}
			// Don't retrieve the server list if it has been done once
			if ((mServerDownloadComplete == false) || (mCurrentServerConfig == null)) {
				// pull a new server list, also when a fetch done earlier left no current server
				mServerListFetchComplete = false;
				showMessage(SpeedTestApplication.getInstance().getString(R.string.retrieving_servers));
				// Passing null appends no coordinates; with mServerListFetchComplete reset just
				// above, the task always starts.
				retrieveServerList(null);
			} else {
				// start location updates without reloading the server config
				fetchCurrentLocation(this.getApplicationContext(), true);
				// Here the stored config is reused. Passing true only registers location updates,
				// so readiness is signalled directly instead.
				speedTestReady();

			}
		}
	}

	// The message label is always hidden; the text is not shown.
	protected void showMessage(String message) {
		if (mMessageView == null) {
			mMessageView = (TextView) findViewById(R.id.messagelabel);
		}
		mMessageView.setVisibility(View.GONE);
	}

	private void speedTestReady() {
		mCommunicationBusy = false;
		showMessage(null);
		showLogoAndButtons();
	}

	@Override
	public void eulaCheckComplete(EulaCheck eulaCheck, boolean success, boolean userExists) {
		showMessage(null);
		removeDialog(DIALOG_EULA_CHECKING);
		// Only a successful check that finds no user opens EulaViewActivity. A failed check, or an
		// existing user, goes down the accepted path; for example, success=false with
		// userExists=false reaches eulaHasBeenAccepted.
		if (success && !userExists) {

			Intent eulaViewActivityIntent = new Intent(this, EulaViewActivity.class);
			startActivity(eulaViewActivityIntent);
		} else {
			eulaHasBeenAccepted();
		}
	}

	/**
	 * Accept and revoke results are not used by this screen.
	 */
	@Override
	public void eulaCheckAcceptComplete(EulaCheck eulaCheck, boolean success, boolean accepted) {
	}

	@Override
	public void eulaCheckRevokeComplete(EulaCheck eulaCheck, boolean success, boolean revoked) {
	}

	protected void setCurrentServerConfig() {
		mCurrentServerConfig = SettingsActivity.getCurrentServer(this);
	}

	protected void retrieveServerList(LatLon currentLatLon) {
		try {
			// Runs when no fetch has completed yet, or when coordinates are given and a
			// location-specific list is wanted.
			if ((mServerListFetchComplete == false) || (currentLatLon != null)) {
				final RetrieveServerListTask retrieveServerListTask = new RetrieveServerListTask();
				// Keeps the servers already stored instead of clearing them before the new list is
				// added.
				retrieveServerListTask.setRemoveAllServersFirst(false);
				retrieveServerListTask.setCustomClientFeed(true);
				retrieveServerListTask.setPostExecute(new RetrieveServerListTaskComplete());
				retrieveServerListTask.getPostExecute().setRun(new Runnable() {
					@Override
					public void run() {
						Boolean success = retrieveServerListTask.getPostExecute().getResult();
						// A null result is treated the same as false and shows the failure dialog.
						if ((success != null) && (success == true)) {
							mServerDownloadComplete = true;
							// After a fetch started from prepareSpeedTest, this flag is false, so
							// the first branch runs; fetchCurrentLocation then loads the config
							// and calls speedTestReady. A later fetch with coordinates only
							// reloads the config.
							if (mServerListFetchComplete == false) {
								// fetch the current location
								LandingActivity.this.fetchCurrentLocation(getApplicationContext(), false);
							} else {
								setCurrentServerConfig();
							}

							mServerListFetchComplete = true;
						} else {
							// failed to retrieve the server list
							showMessage(null);
							showDialog(DIALOG_SERVER_FAILED);
							mCommunicationBusy = false;
						}
					}
				});
				retrieveServerListTask.setContext(getApplicationContext());

				StringBuilder urlBuilder = new StringBuilder(SpeedTestApplication.CONFIG_URL);
				if (currentLatLon != null) {
					// The coordinates are formatted with SpeedTestDB.getGeoFormat and appended as
					// "&lat=…&lon=…" to CONFIG_URL.
					urlBuilder.append(String.format("&lat=%s&lon=%s",
							SpeedTestDB.getGeoFormat().format(currentLatLon.getLat()), SpeedTestDB.getGeoFormat()
									.format(currentLatLon.getLon())));
				}
				retrieveServerListTask.execute(urlBuilder.toString());
			}
		} catch (Exception e) {
			Log.e(LOGTAG, String.valueOf(e.getMessage()));
			showMessage(null);
			showDialog(DIALOG_SERVER_FAILED);
			mCommunicationBusy = false;

		}
	}

	protected void fetchCurrentLocation(Context context, boolean onlyFullFetch) {
		try {
			// false means the config is loaded here and readiness is signalled, so the buttons do
			// not wait for a location fix.
			if (onlyFullFetch == false) {
				// attempt to fetch the config from the last update, otherwise
				// the speed test button will not be enabled until the
				// location update returns
				setCurrentServerConfig();
				final Runnable completeNotification = new Runnable() {

					@Override
					public void run() {
						speedTestReady();
					}
				};
				// Posted to the UI thread because this can be called from the task's completion
				// callback; if already on the UI thread, it runs immediately.
				runOnUiThread(completeNotification);
			}
			// check to see if we already have requested location
			if (mRequestingLocationUpdates == false) {
				mRequestingLocationUpdates = true;
				if (mLocationManager == null) {
					mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				}
				if (mLocationListener == null) {
					mLocationListener = new MyLocationListener();
				}
				Criteria fineCriteria = new Criteria();
				fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);

				Criteria coarseCriteria = new Criteria();
				coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

				try {
					String bestProviderCoarse = mLocationManager.getBestProvider(coarseCriteria, true);
					// Asks for updates at most every 60000 ms (60 s) and every 10 m. Each provider
					// request sits in its own try, so a failure with the coarse one does not stop
					// the fine one.
					mLocationManager.requestLocationUpdates(bestProviderCoarse, 60000L, 10.0F, mLocationListener);
				} catch (Exception e) {
					Log.e(LOGTAG, "Cannot find current location using triangulation", e);
				}
				try {
					String bestProviderFine = mLocationManager.getBestProvider(fineCriteria, true);
					mLocationManager.requestLocationUpdates(bestProviderFine, 60000L, 10.0F, mLocationListener);
				} catch (Exception e) {
					Log.e(LOGTAG, "Cannot find current location using GPS", e);
				}
			}
		} catch (Exception e) {
			// Location errors are only logged; the speed test readiness above has already been
			// posted.
			Log.v(LOGTAG, "Cannot find location", e);
		}
	}

	protected void currentLocationUpdated(Location location) {
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();

		// Every fix is stored tagged as LatLon.Source.GPS under the current-location key,
		// whichever provider delivered it.
		SettingsDb.setSettingLatLon(LandingActivity.this, SettingsDb.PREF_KEY_CURRENT_GPS_LOCATION, new LatLon(
				LatLon.Source.GPS, latitude, longitude));
	}

	private class MyLocationListener implements LocationListener {

		/**
		 * The count lives on the listener. The listener is reused for later registrations, so the
		 * count is not reset when updates are requested again.
		 */
		protected int mUpdateCount = 0;

		public void onLocationChanged(Location location) {
			mCurrentLocation = location;
			currentLocationUpdated(location);
			mUpdateCount += 1;
			// The count reaches 5 on the fifth fix, which passes this check and unregisters the
			// listener.
			if (mUpdateCount > 4) {
				Log.v(LOGTAG, "Removing GPS updates as threshold has been reached");
				mLocationManager.removeUpdates(this);
				mRequestingLocationUpdates = false;
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

	}

}
