/*
 * A base activity that, on creation, runs the subclass's backgroundLoad on a background thread
 * while a loading progress dialog is shown. preExecute and postExecute run on the UI thread before
 * and after it. Subclasses can call start again to reload.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

public abstract class SlowLoadingActivity extends Activity {
	private ProgressDialog progressDialog;

	/**
	 * Called in {@link AsyncTask#onPreExecute()}. This is intended to be used
	 * as another central method to implement for this class.
	 */
	protected void preExecute() {
	}

	/**
	 * For consistency, there is also a method that can be called for
	 * post-execution functionality instead of executing code directly in
	 * {@link AsyncTask#onPostExecute(Object)}.
	 */
	protected void postExecute() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
	}

	/**
	 * Use this to start executing the {@link SlowLoadingTask}.
	 */
	protected void start() {
		// The cast passes a null varargs array, and doInBackground ignores its parameters.
		new SlowLoadingTask().execute((String[]) null);
	}

	private void startProgressBar(String title, String message) {
		// Reuses a dialog that is already showing, so a second start while one load is running
		// does not stack dialogs.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, title, message);
		}
		progressDialog.show();
	}

	private void stopProgressBar() {
		if (progressDialog != null) {
			progressDialog.dismiss();

			// Null-out the progress dialog reference so a new one is created
			// the next time the progress bar is started.
			progressDialog = null;
		}
	}

	/**
	 * Call the loaders here.
	 */
	protected abstract void backgroundLoad();

	/**
	 * Contains the actual execution hooks for this class.
	 */
	private class SlowLoadingTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			startProgressBar(null, getString(R.string.loading));
			preExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			backgroundLoad();
			return null;
		}

		@Override
		protected void onPostExecute(Void empty) {
			stopProgressBar();
			postExecute();
		}

	}
}
