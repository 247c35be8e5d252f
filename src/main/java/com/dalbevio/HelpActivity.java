/*
 * Shows the bundled help.html asset in a WebView with no title bar; both window features are
 * requested before setContentView, as the platform requires.
 */
package com.dalbevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class HelpActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.help);
		WebView web = (WebView) findViewById(R.id.welcome_web);
		web.loadUrl("file:///android_asset/help.html");
	}
}
