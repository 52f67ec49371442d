package com.dranenor.xech;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranenor.xech.widgets.DranenorActivity;

/**
 * Shows the terms page, as the terms screen loads it, under the About title.
 */
public class AboutActivity extends DranenorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.header_title)).setText(getString(R.string.about));
		((WebView) findViewById(R.id.webview)).loadUrl(EulaCheck.showUrl());
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.about;
	}
}
