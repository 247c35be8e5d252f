/*
 * Shows the first line of the raw build resource in the BuildTime text view. A read failure is
 * only logged, so the view keeps whatever text the layout gave it.
 */
package com.dalbevio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the build information kept in res/raw/build.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView buildTime = (TextView) findViewById(R.id.BuildTime);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(R.raw.build), GlobalData.CHARSET));
			buildTime.setText(reader.readLine());
			reader.close();
		} catch (IOException e) {
			// The screen still opens; only the build text is missing.
			SRLog.e("About", "build info: " + e);
		}
	}
}
