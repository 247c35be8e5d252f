/*
 * Runs the sign-up form and posts a new account to the server. Each change in the four watched
 * fields revalidates them and enables the sign-up button only when all are filled and the email
 * passes validation. The calendar icon opens a date picker whose choice is stored in mYear, mMonth
 * and mDay and mirrored in the birthday field. A click checks that the two passwords match, then
 * SignupTask builds the JSON in doPostLBS_Signup on a background thread; a null result opens
 * LogonActivity, and any other result is shown as a toast.
 */
package com.dalbevio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity implements TextWatcher {

	private RadioButton male;
	private RadioButton female;
	private Button term;
	private RadioButton datingYes;
	private RadioButton datingNo;

	private EditText loginName;
	private EditText userPwd;
	private EditText rePassword;
	private EditText birthday;
	private AutoCompleteTextView userEmail;

	private ImageView calendar;

	private Button signupBtn;
	private Button cancleBtn;
	/**
	 * Start at today's date and hold the birthday sent to the server; the month is zero-based as
	 * in Calendar, so January is 0.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	static final int DATE_DIALOG_ID = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		loginName = (EditText) findViewById(R.id.regist_login_name);
		userPwd = (EditText) findViewById(R.id.regist_user_password);
		rePassword = (EditText) findViewById(R.id.repassword);
		birthday = (EditText) findViewById(R.id.birthday);
		userEmail = (AutoCompleteTextView) findViewById(R.id.regist_email_address);

		calendar = (ImageView) findViewById(R.id.calendar);

		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		term = (Button) findViewById(R.id.term);
		datingYes = (RadioButton) findViewById(R.id.datingYes);
		datingNo = (RadioButton) findViewById(R.id.datingNo);

		signupBtn = (Button) findViewById(R.id.regist_sign_up);
		// Stays disabled until validateFields first runs after a text change in a watched field.
		signupBtn.setEnabled(false);
		cancleBtn = (Button) findViewById(R.id.regist_cancel);

		AccountManager accountManager;
		Account[] accounts;
		accountManager = AccountManager.get(this);
		accounts = accountManager.getAccounts();

		// Every device account name, not only email accounts, is offered as an email suggestion;
		// with no accounts no adapter is set.
		String[] accountNames = new String[accounts.length];
		int i = 0;
		for (Account account : accounts) {
			accountNames[i] = account.name;
			i++;
		}

		if (accounts.length > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_dropdown_item_1line, accountNames);
			userEmail.setAdapter(adapter);
			userEmail.forceLayout();
		}

		calendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		signupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password match is checked only here, so the button can be enabled while the
				// two passwords still differ.
				if (passwordsDiffer()) {
					Toast.makeText(SignupActivity.this,
							getString(R.string.no_match), Toast.LENGTH_LONG)
							.show();
				} else {
					new SignupTask().execute();
				}
			}
		});

		cancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LogonActivity is started without finishing this activity, so the form stays on
				// the back stack.
				Intent intent = new Intent();
				intent.setClass(SignupActivity.this, LogonActivity.class);
				startActivity(intent);
			}
		});

		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// The birthday field is not watched because it is optional and does not affect whether the
		// button is enabled.
		loginName.addTextChangedListener(this);
		userPwd.addTextChangedListener(this);
		rePassword.addTextChangedListener(this);
		userEmail.addTextChangedListener(this);

		term.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent activity = new Intent(SignupActivity.this,
						DatingTermsActivity.class);
				activity.putExtra("term", "term");
				startActivity(activity);
			}
		});
	}

	// true when the two password fields do not match
	private boolean passwordsDiffer() {
		boolean ret = false;

		// The comparison is exact and case sensitive, with no trimming, so "abc" and "abc "
		// differ, while two empty fields match.
		if (!userPwd.getText().toString()
				.equals(rePassword.getText().toString())) {
			ret = true;
		}
		return ret;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs for whichever of the four watched fields changed, always re-checking all of them
		// together.
		validateFields();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void validateFields() {
		// The && chain short-circuits, so the address check runs only after all four
		// required-field checks pass; the email is trimmed only for that last check.
		boolean isValid = Utils.requiredFieldValid(userEmail)
				&& Utils.requiredFieldValid(userPwd)
				&& Utils.requiredFieldValid(rePassword)
				&& Utils.requiredFieldValid(loginName)
				&& Utils.isValidAddress(userEmail.getText().toString().trim());

		signupBtn.setEnabled(isValid);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// The dialog is created once per id and then reused; onPrepareDialog resets its date
			// each time it is shown.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	private void updateDisplay() {
		// Adds 1 to turn the zero-based month into the calendar month, with no zero padding: year
		// 1990, month 0, day 5 displays "1990-1-5".
		birthday.setText(new StringBuilder().append(mYear).append("-")
				.append(mMonth + 1).append("-").append(mDay));
	}

	// Returns null when the user is signed up, else the message to show
	private String doPostLBS_Signup() {
		// Stays the result for any non-200 status, because only the 200 branch and the catch
		// blocks replace it.
		String ret = getString(R.string.server_no_respond);

		HttpClient httpclient = new DefaultHttpClient();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);

		HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/UserResources/signup"));
		try {
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-Type", "application/json");
			// Add your data
			JSONObject json = new JSONObject();

			// The login name is sent both as username and as name, and code is always sent empty.
			json.put("username", loginName.getText().toString());
			json.put("name", loginName.getText().toString());
			json.put("email", userEmail.getText().toString());
			json.put("code", "");
			json.put("password", userPwd.getText().toString());
			if ((Build.VERSION.RELEASE) != null) {
				json.put("platform", "google-3.0.9.8-" + Build.VERSION.RELEASE);
			} else {
				json.put("platform", "google-3.0.9.8");
			}
			// The field only decides whether a birthday is sent; its value comes from the stored
			// date, not from parsing the text. calendar.set keeps the current time of day, so it
			// is sent as for example "1990-01-05T14:03:22.123+0100".
			if (birthday.getText().toString().length() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(mYear, mMonth, mDay);
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				json.put("birthday", formatter.format(calendar.getTime()));
			}
			// Gender and datingable are left out of the JSON when neither button in the pair is
			// checked; datingable is sent as the string "true" or "false", not as a boolean.
			if (male.isChecked()) {
				json.put("gender", "Male");
			} else if (female.isChecked()) {
				json.put("gender", "Female");
			}
			if (datingYes.isChecked()) {
				json.put("datingable", "true");
			} else if (datingNo.isChecked()) {
				json.put("datingable", "false");
			}

			StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			// check status code
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Any 200 body without "EntityExists" counts as success and becomes null; a body
				// with it becomes the signup_error message.
				ret = EntityUtils.toString(response.getEntity());
				if (ret.indexOf("EntityExists") > -1) {
					ret = getString(R.string.signup_error);
				} else {
					ret = null;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			// Network failures are shown as the network_unavailable string, while protocol and
			// JSON errors show the raw exception message.
			ret = getString(R.string.network_unavailable);
		}
		return ret;
	}

	private class SignupTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return doPostLBS_Signup();
		}

		@Override
		protected void onPostExecute(String ret) {
			// null is the success signal from doPostLBS_Signup; any other value is a message to
			// show, and the form stays open.
			if (ret == null) {
				Toast.makeText(SignupActivity.this, getString(R.string.prompt_signup),
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(SignupActivity.this, LogonActivity.class);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(SignupActivity.this, ret, Toast.LENGTH_LONG).show();
			}
		}
	}
}
