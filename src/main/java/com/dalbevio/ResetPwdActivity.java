/*
 * Sends a password-reset request for a typed email address. A text watcher enables the button only
 * while the email passes validation. A click hides the keyboard and starts RequestTask, which
 * shows a progress dialog, runs request() off the UI thread as a form-encoded POST, and then
 * reports the outcome. On success it shows a toast and opens LogonActivity; on failure it shows
 * the message request() left in the error field, or a generic one.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ResetPwdActivity extends Activity {
	private Button loginBtn = null;
	private EditText email = null;
	private ProgressDialog dialog = null;
	/**
	 * This is set only for an "InvalidEmail" reply, and cleared at each attempt.
	 */
	private String error = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_pwd);
		dialog = new ProgressDialog(this);
		loginBtn = (Button) findViewById(R.id.LoginBtn);
		email = (EditText) findViewById(R.id.email);
		
        // Re-validates after every edit, so the button tracks the current text; the button's state
        // before the first edit comes from the layout.
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {

    	    @Override
    	    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    	    @Override
    	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    	    @Override
    	    public void afterTextChanged(Editable s) { validateFields(); }

    	    private void validateFields() {
				boolean emailBool = false;
				// Both checks must pass; the address check sees the trimmed text.
				emailBool = Utils.requiredFieldValid(email)
						&& Utils.isValidAddress(email.getText().toString().trim());

				loginBtn.setEnabled(emailBool);
			}
    	};
    	email.addTextChangedListener(fieldValidatorTextWatcher);

		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
				new RequestTask().execute();
			}
		});
	}

	/**
	 * Called from RequestTask on a background thread; onPostExecute reads both its result and the
	 * error field.
	 */
	private boolean request() {
		error = null;
		HttpClient httpclient = new DefaultHttpClient();
		// The session id travels in the query string, and the email is sent as a UTF-8 form field.
		HttpPost httppost = new HttpPost(
				GlobalData.getFullUrl("/UserResources/request-reset-pwd?JSESSIONID="
						+ SocialraysLbsApplication.getSessionId()));

		httppost.setHeader("Accept", "application/json");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", email
					.getText().toString().trim()));

			UrlEncodedFormEntity temp = new UrlEncodedFormEntity(
					nameValuePairs, HTTP.UTF_8);
			httppost.setEntity(temp);
			HttpResponse response = httpclient.execute(httppost);

			int statusCode = response.getStatusLine().getStatusCode();

			// Only a 200 reply without "InvalidEmail" is a success.
			if (statusCode == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				// A plain substring test, so any 200 body containing InvalidEmail anywhere counts.
				if (strResult.indexOf("InvalidEmail") > -1) {
					error = getString(R.string.invalid_email);
					return false;
				}
				return true;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
			return false;
		}
		// A non-200 status ends here, also with error left null.
		return false;
	}

	private class RequestTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return request();
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {

			// Checked because the user may already have closed the cancelable dialog.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (isSuccess) {
				Toast.makeText(ResetPwdActivity.this,
						getString(R.string.send_email), Toast.LENGTH_LONG)
						.show();
				// finish() is not called, so this screen stays below the logon screen in the back
				// stack.
				Intent intent = new Intent(ResetPwdActivity.this,
						LogonActivity.class);
				ResetPwdActivity.this.startActivity(intent);
			} else {
				if (error != null) {
					Toast.makeText(ResetPwdActivity.this, error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ResetPwdActivity.this,
							getString(R.string.send_email_fail), Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
}
