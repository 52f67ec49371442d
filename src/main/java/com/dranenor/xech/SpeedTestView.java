/*
 * Binds the speed test screen's widgets from the parent activity's layout and turns test events
 * into visibility, text, color, progress, gauge and ping updates. A run typically starts with
 * setSpeedTestReady, which shows the begin or restart control, and startTest, which clears the
 * result row. It then calls setActiveTest for each phase, with progress and value setters in
 * between. The setResult methods fill the result row and pass completion callbacks to the gauge or
 * ping widget, and setTestComplete shows the restart area. Notices and failures replace the panel
 * with the message label.
 */
package com.dranenor.xech;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.xech.SpeedTestActivity.TestType;
import com.dranenor.xech.widgets.GaugeView;
import com.dranenor.xech.widgets.PingView;
import com.dranenor.xech.widgets.ProgressView;

public class SpeedTestView {
	
	public static final String LOGTAG="SpeedTestView";
	
	/**
	 * setActiveTest applies the LATENCY colors while the ping phase is shown and the SPEED colors
	 * during download and upload.
	 */
	private static final int SERVER_LABEL_LATENCY_COLOR=0xFFFFFFFF;
	private static final int SERVER_LABEL_SPEED_COLOR=0xFF000000;
	private static final int SERVER_VALUE_LATENCY_COLOR=0xFFFFFFFF;
	private static final int SERVER_VALUE_SPEED_COLOR=0xFF8C1007;
	private static final int IP_LABEL_LATENCY_COLOR=0xFFFFFFFF;
	private static final int IP_LABEL_SPEED_COLOR=0xFF000000;
	private static final int IP_VALUE_LATENCY_COLOR=0xFFFFFFFF;
	private static final int IP_VALUE_SPEED_COLOR=0xFF8C1007;
	
	protected Activity mParentActivity=null;
	protected ImageView mLogo=null;
	protected RelativeLayout mButtonArea=null;
	protected TextView mMessageLabel=null;
	protected Button mBeginButton=null;
	protected ImageButton mRestartButton=null;
	protected View mRestartArea=null;
	protected View mSpeedTestPanel=null;
	protected GaugeView mGaugeView=null;
	protected PingView mPingView=null;
	protected TextView mIpLabel=null;
	protected TextView mIpValueLabel=null;
	protected TextView mServerLabel=null;
	protected TextView mServerValueLabel=null;
	protected RelativeLayout mSpeedActivityView=null;
	protected RelativeLayout mStatusPanel=null;
	protected ProgressView mStatusProgress=null;
	protected TextView mStatusLabel=null;
	protected LinearLayout mResultsPanel=null;
	protected TextView mResultsDownloadValue=null;
	protected TextView mResultsUploadValue=null;
	protected TextView mResultsPingValue=null;
	protected TextView mResultsDownloadUnit=null;
	protected TextView mResultsUploadUnit=null;
	protected TextView mResultsPingUnit=null;
	
	/**
	 * Phase currently presented; setActiveTest compares against it to skip repeat calls, and reset
	 * returns it to None so the next phase other than None is applied again.
	 */
	protected TestType mCurrentTestType=TestType.None;
	
	/**
	 * Must run after the activity has set a content view containing these ids, because
	 * findViewById returns null otherwise and the setVisibility calls would throw. The screen
	 * starts with the message label shown and the begin button, restart area and test panel
	 * hidden.
	 */
	public SpeedTestView(Activity activity) {
		mParentActivity=activity;
		mLogo=(ImageView)activity.findViewById(R.id.logo);
		mButtonArea=(RelativeLayout)activity.findViewById(R.id.buttonarea);
		mButtonArea.setVisibility(View.VISIBLE);
		mMessageLabel=(TextView)activity.findViewById(R.id.messagelabel);
		mMessageLabel.setVisibility(View.VISIBLE);
		mBeginButton=(Button)activity.findViewById(R.id.beginbutton);
		mBeginButton.setVisibility(View.INVISIBLE);
		mRestartButton=(ImageButton)activity.findViewById(R.id.restartbutton);
		mRestartArea=activity.findViewById(R.id.restartarea);
		mRestartArea.setVisibility(View.INVISIBLE);
		mSpeedTestPanel=activity.findViewById(R.id.speedtestpanel);
		mSpeedTestPanel.setVisibility(View.INVISIBLE);
		mGaugeView=(GaugeView)activity.findViewById(R.id.gaugeview);
		mPingView=(PingView)activity.findViewById(R.id.pingview);
		mIpLabel=(TextView)activity.findViewById(R.id.iplabel);
		mIpValueLabel=(TextView)activity.findViewById(R.id.ipvaluelabel);
		mServerLabel=(TextView)activity.findViewById(R.id.serverlabel);
		mServerValueLabel=(TextView)activity.findViewById(R.id.servervaluelabel);
		mSpeedActivityView=(RelativeLayout)activity.findViewById(R.id.speedactivityview);
		mStatusPanel=(RelativeLayout)activity.findViewById(R.id.statuspanel);
		mStatusProgress=(ProgressView)activity.findViewById(R.id.statusprogress);
		mStatusLabel=(TextView)activity.findViewById(R.id.statuslabel);
		mResultsPanel=(LinearLayout)activity.findViewById(R.id.resultspanel);
		mResultsDownloadValue=(TextView)activity.findViewById(R.id.resultsdownloadvalue);
		mResultsUploadValue=(TextView)activity.findViewById(R.id.resultsuploadvalue);
		mResultsPingValue=(TextView)activity.findViewById(R.id.resultspingvalue);
		mResultsDownloadUnit=(TextView)activity.findViewById(R.id.resultsdownloadunit);
		mResultsUploadUnit=(TextView)activity.findViewById(R.id.resultsuploadunit);
		mResultsPingUnit=(TextView)activity.findViewById(R.id.resultspingunit);
	}
	
	/**
	 * Shows the test panel, hides the message, zeroes the gauge and resets the ping view. Setting
	 * mCurrentTestType to None makes the next setActiveTest call take effect even for the same
	 * phase as before.
	 */
	public void reset(boolean animate) {
		Log.v(LOGTAG,"Reset SpeedTestView");
		mSpeedTestPanel.setVisibility(View.VISIBLE);
		mMessageLabel.setVisibility(View.INVISIBLE);
		mCurrentTestType=TestType.None;
		mGaugeView.setSpeed(0);
		mPingView.reset();
	}
	
	/**
	 * Clearing the result texts also tells setSpeedUnit that no result is shown yet, so it leaves
	 * the units blank. runWhenComplete runs synchronously at the end and must not be null.
	 */
	public void startTest(boolean animate,Runnable runWhenComplete) {
		mMessageLabel.setVisibility(View.INVISIBLE);
		mBeginButton.setVisibility(View.INVISIBLE);
		mRestartArea.setVisibility(View.INVISIBLE);
		mSpeedTestPanel.setVisibility(View.VISIBLE);
		mGaugeView.setSpeedTestStarting();
		
		mResultsDownloadValue.setText("");
		mResultsUploadValue.setText("");
		mResultsPingValue.setText("");
		mResultsDownloadUnit.setText("");
		mResultsUploadUnit.setText("");
		mResultsPingUnit.setText("");
		runWhenComplete.run();
	}
	
	public void setActiveTest(final TestType testType) {
		// ignore if already showing label
		if (testType!=mCurrentTestType) {
			mSpeedTestPanel.setVisibility(View.VISIBLE);
			mCurrentTestType=testType;
			// ThrottlingCheck hides both widgets and zeroes the progress, Latency shows the ping
			// view, and Download and Upload show the gauge. Only Download sets the progress
			// direction RightToLeft. None reaches default, which only records the type and shows
			// the panel.
			switch (testType) {
				case ThrottlingCheck:
					mPingView.setVisibility(View.INVISIBLE);
					mGaugeView.setVisibility(View.INVISIBLE);
					mStatusLabel.setText(SpeedTestApplication.getInstance().getString(R.string.checking_throttling_delay));
					mStatusProgress.setDirection(ProgressView.Direction.LeftToRight);
					mStatusProgress.setPercentComplete(0f);
					break;
				case Latency:
					mStatusLabel.setText(SpeedTestApplication.getInstance().getString(R.string.testing_ping));
					mStatusProgress.setDirection(ProgressView.Direction.LeftToRight);
					mPingView.setVisibility(View.VISIBLE);
					mGaugeView.setVisibility(View.INVISIBLE);
					mIpLabel.setTextColor(IP_LABEL_LATENCY_COLOR);
					mIpValueLabel.setTextColor(IP_VALUE_LATENCY_COLOR);
					mServerLabel.setTextColor(SERVER_LABEL_LATENCY_COLOR);
					mServerValueLabel.setTextColor(SERVER_VALUE_LATENCY_COLOR);
					break;
				case Download:
					mPingView.setVisibility(View.INVISIBLE);
					mGaugeView.setVisibility(View.VISIBLE);
					mStatusLabel.setText(SpeedTestApplication.getInstance().getString(R.string.testing_download));
					mStatusProgress.setDirection(ProgressView.Direction.RightToLeft);
					mIpLabel.setTextColor(IP_LABEL_SPEED_COLOR);
					mIpValueLabel.setTextColor(IP_VALUE_SPEED_COLOR);
					mServerLabel.setTextColor(SERVER_LABEL_SPEED_COLOR);
					mServerValueLabel.setTextColor(SERVER_VALUE_SPEED_COLOR);
					break;
				case Upload:
					mPingView.setVisibility(View.INVISIBLE);
					mGaugeView.setVisibility(View.VISIBLE);
					mStatusLabel.setText(SpeedTestApplication.getInstance().getString(R.string.testing_upload));
					mStatusProgress.setDirection(ProgressView.Direction.LeftToRight);
					mIpLabel.setTextColor(IP_LABEL_SPEED_COLOR);
					mIpValueLabel.setTextColor(IP_VALUE_SPEED_COLOR);
					mServerLabel.setTextColor(SERVER_LABEL_SPEED_COLOR);
					mServerValueLabel.setTextColor(SERVER_VALUE_SPEED_COLOR);
					break;
				default:
					break;
			}
		}
	}
	
	public void setTestComplete() {
		mStatusLabel.setText(SpeedTestApplication.getInstance().getString(R.string.complete));
		mStatusProgress.setPercentComplete(0f);
		mRestartArea.setVisibility(View.VISIBLE);
		mGaugeView.setSpeed(0);
	}
	
	/**
	 * Applies the unit to the gauge, then relabels a result unit only when its value text is
	 * non-empty, so phases not yet reached keep a blank unit.
	 */
	public void setSpeedUnit(SpeedUnit speedUnit) {
		mGaugeView.setSpeedUnit(speedUnit);
		
		// update unit label in results, if populated 
		if (mResultsDownloadValue.getText()!=null && mResultsDownloadValue.getText().length()>0) {
			mResultsDownloadUnit.setText(mGaugeView.getSpeedUnitText());
		}
		if (mResultsUploadValue.getText()!=null && mResultsUploadValue.getText().length()>0) {
			mResultsUploadUnit.setText(mGaugeView.getSpeedUnitText());
		}
	}
	
	public SpeedUnit getSpeedUnit() {
		return mGaugeView.getSpeedUnit();
	}
	
	public GaugeView getGaugeView() {
		return mGaugeView;
	}
	
	// pass 0-100 value for progress, 0f-1f
	public void setProgress(int progress) {
		// Example: 45 becomes 0.45 and 150 becomes 1.5; no clamping happens here.
		mStatusProgress.setPercentComplete(progress/100f);
	}
	
	public void setBeginClickListener(View.OnClickListener listener) {
		mBeginButton.setOnClickListener(listener);
	}
	
	public void setRestartClickListener(View.OnClickListener listener) {
		mRestartButton.setOnClickListener(listener);
	}
	
	/**
	 * The unit label takes the gauge's current unit text. A null callback leaves the gauge as it
	 * is; otherwise the gauge is reset with that callback.
	 */
	public void setResultDownloadValue(String resultDownloadValue,final Runnable onCompleteRunnable) {
		mResultsDownloadValue.setText(resultDownloadValue);
		mResultsDownloadUnit.setText(mGaugeView.getSpeedUnitText());
		if (onCompleteRunnable!=null) {
			mGaugeView.reset(onCompleteRunnable);
		}
	}
	
	/**
	 * Download and upload both drive the same gauge; only the phase set by setActiveTest tells
	 * them apart on screen.
	 */
	public void setDownloadValue(int currentSpeed) {
		mGaugeView.setSpeed(currentSpeed);
	}
	
	public void setUploadValue(int currentSpeed) {
		mGaugeView.setSpeed(currentSpeed);
	}
	
	public void setResultUploadValue(String resultUploadValue,final Runnable onCompleteRunnable) {
		mResultsUploadValue.setText(resultUploadValue);
		mResultsUploadUnit.setText(mGaugeView.getSpeedUnitText());
		if (onCompleteRunnable!=null) {
			mGaugeView.reset(onCompleteRunnable);
		}
	}
	
	/**
	 * A null value leaves the ping result and its ms unit untouched, so a caller can pass only the
	 * completion callback to the ping view.
	 */
	public void setResultPingValue(String resultPingValue,final Runnable onCompleteRunnable) {
		if (resultPingValue!=null) {
			mResultsPingValue.setText(resultPingValue);
			mResultsPingUnit.setText("ms");
		}
		if (onCompleteRunnable!=null) {
			mPingView.readingsComplete(onCompleteRunnable);
		}
	}
	
	/**
	 * Acts only while the begin button is invisible, so calls made after it is shown do nothing,
	 * not even the gauge preparation. currentTest 0 shows the begin button; any other value shows
	 * the restart area instead.
	 */
	public void setSpeedTestReady(int currentTest) {
		if (mBeginButton.getVisibility()==View.INVISIBLE) {
			mMessageLabel.setVisibility(View.INVISIBLE);
			if (currentTest==0) {
				mBeginButton.setVisibility(View.VISIBLE);
				mRestartArea.setVisibility(View.INVISIBLE);
			} else {
				mBeginButton.setVisibility(View.INVISIBLE);
				mRestartArea.setVisibility(View.VISIBLE);
			}
			// testWillStart is posted to the gauge's message queue, so it runs on the UI thread
			// after the current work finishes.
			mGaugeView.post(new Runnable() {
				@Override
				public void run() {
					mGaugeView.testWillStart();
				}
			});
		}
	}
	
	public void setServerValue(String text) {
		mServerValueLabel.setText(text);
	}
	
	public void setPingValue(int currentPingValue) {
		mPingView.setValue(currentPingValue);
	}
	
	public void setPingProgressCallback(Runnable pingProgressCallback) {
		mPingView.setUpdateProgressCallback(pingProgressCallback);
	}
	
	/**
	 * Leaves the restart area as it was, whereas showFailedMessage also makes it visible.
	 */
	public void showMessage(String message) {
		mSpeedTestPanel.setVisibility(View.INVISIBLE);
		mBeginButton.setVisibility(View.INVISIBLE);
		mMessageLabel.setVisibility(View.VISIBLE);
		mMessageLabel.setText(message);
	}

	public void showFailedMessage(String message) {
		mSpeedTestPanel.setVisibility(View.INVISIBLE);
		mRestartArea.setVisibility(View.VISIBLE);
		mBeginButton.setVisibility(View.INVISIBLE);
		mMessageLabel.setVisibility(View.VISIBLE);
		mMessageLabel.setText(message);
	}
	
	public void setIpAddress(String ipAddress) {
		mIpValueLabel.setText(ipAddress);
	}
	
	public void setStatusLabel(String text) {
		mStatusLabel.setText(text);
	}
}
