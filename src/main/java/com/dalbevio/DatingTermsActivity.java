/*
 * Shows terms in a web view and, outside the signup case, reports the user's accept or reject
 * choice back to the caller through the result intent's action.
 */
package com.dalbevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Display the terms that the user has to accept or reject.
 */
public class DatingTermsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.dating_terms);
		WebView web = (WebView) findViewById(R.id.datingViewId);
		// if this is the signup process
		if (intent.hasExtra("term")) {
			web.loadUrl(GlobalData.getFullUrl("/SignupTerms.html"));
			LinearLayout layout = (LinearLayout)findViewById(R.id.buttons);
			layout.setVisibility(View.GONE);
		} else {
			// load the terms from the bundled asset
			web.loadUrl("file:///android_asset/datingTerms.html");
			Button accept = (Button) findViewById(R.id.accept);
			accept.setOnClickListener(mAcceptListener);
			Button reject = (Button) findViewById(R.id.reject);
			reject.setOnClickListener(mRejectListener);
		}
	}
	
	/**
	 * Both listeners return RESULT_OK, so the caller tells accept from reject only by the action
	 * string, "1" here and "2" in the reject listener.
	 */
	private View.OnClickListener mAcceptListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_OK, (new Intent()).setAction("1"));
			finish();
		}
	};

	private View.OnClickListener mRejectListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_OK, (new Intent()).setAction("2"));
			finish();
		}
	};
}
