/*
 * Shows the log file named by SRLog.LogPath in a scrolling text view, loading it on creation and
 * again on each refresh. Menu items reload it, empty it, or scroll to its end. Each action reads
 * SRLog.LogPath afresh, so a path set after the screen opened is picked up.
 */
package com.dalbevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class LogView extends Activity {
	private static String TAG = "LogView";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_view);
		
		this.loadLog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logview_options_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.logview_menu_refresh:
			this.refresh();
			break;
		case R.id.logview_menu_clear:
			this.clear();
			break;
		case R.id.logview_menu_goto_end:
			this.gotoEnd();
			break;
		}

		// Every item is reported as handled, including ids not matched above.
		return true;
	}
	
	private void gotoEnd() {
		ScrollView scrollView = (ScrollView) this.findViewById(R.id.logview_scrollview);
		// Scrolls the view to the bottom, where the last loaded line is.
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}
	
	private void clear() {
		// Get the log file
		File file = SRLog.LogPath != null ? new File(SRLog.LogPath) : null;
		// A null path is handled the same way as a file that does not exist.
		if(file == null || !file.exists()) {
			Toast.makeText(this, R.string.msg_log_file_not_existing, 5000).show();
		} else if(file.delete()) {
			try {
				// Recreates an empty file so the path exists again. An IOException here is
				// ignored, so the view is still cleared and the success message still shown.
				file.createNewFile();
			} catch (IOException e) {}
			
			TextView textView = (TextView) this.findViewById(R.id.LogTextView);
			textView.setText("");
			Toast.makeText(this, R.string.msg_log_file_clear_success, 5000).show();
		} else {
			Toast.makeText(this, R.string.msg_log_file_clear_failure, 5000).show();
		}
	}
	
	private void refresh() {
		this.loadLog();
		
		Toast.makeText(this, R.string.msg_log_file_refresh_success, 5000).show();
	}
	
	private void loadLog() {
		TextView textView = (TextView) this.findViewById(R.id.LogTextView);

		String filename = SRLog.LogPath;
		if(filename == null) {
			textView.setText(R.string.msg_log_file_not_existing);
		} else {
			// append adds to whatever text is already there, so without this reset each refresh
			// would repeat the whole file.
			textView.setText("");
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new FileReader(filename));
				String line;
				while( (line = bufferedReader.readLine()) != null) {
					// readLine strips line endings, so one newline is added back after every line,
					// the last one included.
					textView.append(line);
					textView.append("\n");
				}
			} catch (FileNotFoundException e) {
				// Replaces any partial text with the not-existing message.
				textView.setText(R.string.msg_log_file_not_existing);
			} catch (IOException e) {
				// The lines read before the error stay in the view.
				SRLog.w(TAG, String.format("Read log file error: %s", e.getMessage()));
			} finally {
				// The null check covers a FileReader that threw before the reader was assigned.
				if(bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (Exception e){}
				}
			}
		}
	}
}
