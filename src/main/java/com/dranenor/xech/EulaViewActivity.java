/*
 * Shows the EULA page in a WebView with accept and reject buttons. Accept shows an indeterminate
 * progress dialog and sends a PUT through EulaCheck with this activity as delegate;
 * eulaCheckAcceptComplete then removes the dialog and either shows an error or marks the EULA
 * accepted and finishes. Reject marks the application as exiting and finishes without contacting
 * the server.
 */
package com.dranenor.xech;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dranenor.xech.widgets.DranenorActivity;

public class EulaViewActivity extends DranenorActivity implements EulaCheck.EulaCheckDelegate
{
	/**
	 * Dialog to show an error that could not accept eula.
	 */
	private static final int	DIALOG_EULA_ERROR			= 10;
	/**
	 * Progress dialog while sending the acceptance to the server.
	 */
	private static final int	DIALOG_SENNDING_ACCEPTANCE	= 11;
	
	/**
	 * Created on the first accept tap and reused for later taps.
	 */
	private EulaCheck mEulaCheck = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must be called before the window content is set, so it runs ahead
		// of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		final WebView webView = (WebView) findViewById(R.id.webview);
		// Links inside the page load in this same WebView rather than an outside browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return false;
			}
		});
		String url = EulaCheck.showUrl();
		webView.loadUrl(url);
		
		final Button accept = (Button) findViewById(R.id.accept_button);
		// Each button is wired only if the layout contains it.
		if (accept != null)
		{
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0)
				{
					acceptEula();
				}
			});
		}
		
		final Button reject = (Button) findViewById(R.id.reject_button);
		if (reject != null)
		{
			reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0)
				{
					/*
					 * Do not accept.
					 */
					SpeedTestApplication.getInstance().setExitingApp(true);
					finish();
				}
			});
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(final int dlgId)
	{
		final Dialog r; // return result

		switch (dlgId)
		{
		case DIALOG_EULA_ERROR:
		{
			// OK only dismisses the error; the activity stays open so the user can tap accept
			// again.
			r = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.could_not_send_eula))
					.setNegativeButton("OK", null)
					.create();
			break;
		}
		case DIALOG_SENNDING_ACCEPTANCE:
		{
			ProgressDialog pd = new ProgressDialog(this);
			r = pd;
			pd.setIndeterminate(true);
			break;
		}
		default:
			r = super.onCreateDialog(dlgId);
			break;
		}

		return r;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Sends a message to accept the eula.
	 */
	private void acceptEula()
	{
		if (mEulaCheck == null)
		{
			mEulaCheck = new EulaCheck();
		}
		/*
		 * Once completed, eulaCheckAcceptComplete is called.
		 */
		showDialog(DIALOG_SENNDING_ACCEPTANCE);
		// EulaCheck keeps this delegate in its shared field until another request replaces it.
		mEulaCheck.checkEulaAccept(this);
	}

	@Override
	public void eulaCheckComplete(EulaCheck eulaCheck, boolean receivedResponse, boolean eulaExists)
	{
	}

	/**
	 * Tells whether the eula acceptance reached the server.
	 */
	@Override
	public void eulaCheckAcceptComplete(EulaCheck eulaCheck, boolean sendSuccess, boolean eulaTransmitSuccess)
	{
		// removeDialog discards the progress dialog rather than hiding it, so each accept builds a
		// new one through onCreateDialog.
		removeDialog(DIALOG_SENNDING_ACCEPTANCE);
		// Either no response or a status other than 201 shows the error dialog.
		if (!sendSuccess || !eulaTransmitSuccess)
		{
			/*
			 * Show the failure.
			 */
			showDialog(DIALOG_EULA_ERROR);
		}
		else
		{
			/*
			 * Eula accepted; close this activity.
			 */
			SpeedTestApplication.getInstance().setEulaAccepted(true);
			finish();
		}
	}

	@Override
	public void eulaCheckRevokeComplete(EulaCheck eulaCheck, boolean sendSuccess, boolean eulaRevokeSuccess)
	{
	}

	@Override
	protected int getContentLayoutId()
	{
		return (R.layout.eulaview);
	}

}
