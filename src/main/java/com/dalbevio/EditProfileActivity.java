/*
 * Lets the signed-in user edit their profile and change their password on one screen, prefilled
 * from the shared user record held statically in SocialraysLbsApplication. onCreate binds the
 * views and adds text watchers that enable the two save buttons. It also sets up a date picker
 * that keeps the birthday in mYear/mMonth/mDay with a 1-based month. A save click starts a
 * UserTask, which shows a progress dialog, runs editUserInfo or changePwd off the UI thread, and
 * then toasts a success message or errorInfo. The profile request posts JSON and, once the server
 * accepts it, copies the sent values into the shared user record; the password request posts a
 * URL-encoded form.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends Activity {

	private EditText userName;
	private TextView loginName;
	private EditText oldPwd, newPwd, rePwd, userEmail, birthday,
			selfDesc;
	private RadioButton male, female, datingYes, datingNo,
			emailYes, emailNo;
	private Button signupBtn, cancleBtn, changePwBtn, cancelPwBtn;
	private ImageView calendar;
	/**
	 * Message shown when a task fails; each request method resets it to the server_no_respond text
	 * first and overwrites it only when it recognizes an error marker in the response.
	 */
	private String errorInfo;
	/**
	 * Birthday as picked, with a 1-based month (July is 7); it is shifted back to Calendar's
	 * 0-based month wherever it is passed to Calendar or the picker.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	private ImageView showPwd;
	/**
	 * True while the three password fields show plain text; the showPwd click flips it.
	 */
	private boolean pwdText = false;

	/**
	 * Input type of newPwd as the layout set it, captured in onCreate and restored to all three
	 * password fields when they are hidden again.
	 */
	private int inputType;

	static final int DATE_DIALOG_ID = 0;

	private ProgressDialog progressDialog;

	private SocialraysLbsApplication application;

	private TextWatcher profileWatcher;
	private TextWatcher passwordWatcher;

	/**
	 * Task codes passed as the single AsyncTask argument; UserTask branches on them both in the
	 * background step and when choosing the success toast.
	 */
	private static final Integer TASK_EDIT_USER = 2;
	private static final Integer TASK_EDIT_PASS = 3;

	private AsyncTask<Integer, Void, Boolean> userTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);

		application = (SocialraysLbsApplication) this.getApplication();

		userName = (EditText) this.findViewById(R.id.regist_user_name);
		loginName = (TextView) this.findViewById(R.id.regist_login_name);
		oldPwd = (EditText) this.findViewById(R.id.old_password);
		selfDesc = (EditText) this.findViewById(R.id.self_desc);
		newPwd = (EditText) this.findViewById(R.id.new_password);
		rePwd = (EditText) this.findViewById(R.id.repassword);
		birthday = (EditText) this.findViewById(R.id.birthday);
		userEmail = (EditText) this.findViewById(R.id.regist_email_address);
		calendar = (ImageView) this.findViewById(R.id.calendar);
		showPwd = (ImageView) this.findViewById(R.id.showpwd);

		male = (RadioButton) this.findViewById(R.id.male);
		female = (RadioButton) this.findViewById(R.id.female);
		datingYes = (RadioButton) this.findViewById(R.id.datingYes);
		datingNo = (RadioButton) this.findViewById(R.id.datingNo);
		emailYes = (RadioButton) this.findViewById(R.id.emailYes);
		emailNo = (RadioButton) this.findViewById(R.id.emailNo);

		signupBtn = (Button) this.findViewById(R.id.save);
		// Stays disabled until profileWatcher finds a name and a valid email.
		signupBtn.setEnabled(false);
		cancleBtn = (Button) this.findViewById(R.id.regist_cancel);
		changePwBtn = (Button) this.findViewById(R.id.passwd_save);
		changePwBtn.setEnabled(false);
		cancelPwBtn = (Button) this.findViewById(R.id.passwd_cancel);

		calendar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		// Captured before any toggle can change it, so hiding the passwords restores the original
		// masked type; the same value is also applied to oldPwd and rePwd.
		inputType = newPwd.getInputType();

		showPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!pwdText) {
					showPwd.setImageDrawable(getResources().getDrawable(
							R.drawable.btn_check_buttonless_dark_on));
					// TYPE_CLASS_TEXT without a password variation displays the characters as
					// typed.
					newPwd.setInputType(InputType.TYPE_CLASS_TEXT);
					newPwd.postInvalidate();
					oldPwd.setInputType(InputType.TYPE_CLASS_TEXT);
					oldPwd.postInvalidate();
					rePwd.setInputType(InputType.TYPE_CLASS_TEXT);
					rePwd.postInvalidate();

					pwdText = true;
				} else {
					showPwd.setImageDrawable(getResources().getDrawable(
							R.drawable.btn_check_buttonless_dark_off));

					rePwd.setInputType(inputType);
					rePwd.postInvalidate();
					newPwd.setInputType(inputType);
					newPwd.postInvalidate();
					oldPwd.setInputType(inputType);
					oldPwd.postInvalidate();

					pwdText = false;
				}

			}

		});

		signupBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task is built on every click because an AsyncTask instance can be executed
				// only once.
				userTask = new UserTask().execute(TASK_EDIT_USER);
			}
		});

		changePwBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// passwordsDiffer() returns true on mismatch, so true here means the two new
				// passwords differ.
				if (passwordsDiffer()) {
					Toast.makeText(
							EditProfileActivity.this,
							EditProfileActivity.this
									.getString(R.string.no_match),
							Toast.LENGTH_LONG).show();
				} else {
					userTask = new UserTask().execute(TASK_EDIT_PASS);
				}
			}
		});

		cancleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		cancelPwBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		profileWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {
				validateFields();
			}

			private void validateFields() {
				boolean enabled = Utils.requiredFieldValid(userEmail)
						&& Utils.requiredFieldValid(userName)
						&& Utils.isValidAddress(userEmail.getText().toString
								().trim());
				signupBtn.setEnabled(enabled);
			}
		};

		passwordWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {
				validateFields();
			}

			private void validateFields() {
				boolean enabled = Utils.requiredFieldValid(oldPwd)
						&& Utils.requiredFieldValid(newPwd)
						&& Utils.requiredFieldValid(rePwd);
				changePwBtn.setEnabled(enabled);
			}
		};

		// The listeners are attached before the fields are filled below, so those setText calls
		// fire afterTextChanged and enable the save button straight away when the stored name and
		// email pass the checks.
		userName.addTextChangedListener(profileWatcher);
		
		newPwd.addTextChangedListener(passwordWatcher);
		oldPwd.addTextChangedListener(passwordWatcher);
		rePwd.addTextChangedListener(passwordWatcher);
		userEmail.addTextChangedListener(profileWatcher);

		userName.setText(SocialraysLbsApplication.user.loginName);
		loginName.setText(SocialraysLbsApplication.user.userName);
		userEmail.setText(SocialraysLbsApplication.user.mEmail);
		// A gender other than "Female" or "Male" leaves both radio buttons as the layout sets
		// them, and editUserInfo then sends a gender only if one is checked.
		if (SocialraysLbsApplication.user.gender != null) {
			if (SocialraysLbsApplication.user.gender.equals("Female")) {
				male.setChecked(false);
				female.setChecked(true);
			} else if (SocialraysLbsApplication.user.gender
					.equals("Male")) {
				male.setChecked(true);
				female.setChecked(false);
			}
		}

		if (SocialraysLbsApplication.user.selfDesc != null) {
			selfDesc.setText(SocialraysLbsApplication.user.selfDesc);
		}
		
		if (SocialraysLbsApplication.user.datingable) {
			datingYes.setChecked(true);
			datingNo.setChecked(false);
		} else {
			datingYes.setChecked(false);
			datingNo.setChecked(true);
		}

		if (SocialraysLbsApplication.user.emailable) {
			emailYes.setChecked(true);
			emailNo.setChecked(false);
		} else {
			emailYes.setChecked(false);
			emailNo.setChecked(true);
		}

		// Expects the stored birthday to begin with "yyyy-MM-dd", as editUserInfo stores it; for
		// example "1990-07-05T..." gives 1990, 7 and 5 and shows "1990-7-5", because the numbers
		// are not zero-padded.
		if (SocialraysLbsApplication.user.birthday != null) {
			mYear = Integer.parseInt(SocialraysLbsApplication.user.birthday
					.substring(0, 4));
			mMonth = Integer.parseInt(SocialraysLbsApplication.user.birthday
					.substring(5, 7));
			mDay = Integer.parseInt(SocialraysLbsApplication.user.birthday
					.substring(8, 10));
			birthday.setText(new StringBuilder().append(mYear).append("-")
					.append(mMonth).append("-").append(mDay));
		} else {
			// With no stored birthday the picker defaults to today, but the text field stays
			// empty, so editUserInfo sends no birthday unless the user picks one.
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH) + 1;
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}

	}

	// Returns true when the new password and its repetition differ
	private boolean passwordsDiffer(){
		if(newPwd.getText().toString().equals(rePwd.getText().toString())){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Reuses a dialog that is already open; ProgressDialog.show already displays a new one, so the
	 * extra show() only matters in the reuse case.
	 */
	private void startProgressBar(String title, String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(EditProfileActivity.this,
					title, message);
		}
		progressDialog.show();
	}

	private void stopProgressBar() {
		if (progressDialog != null) {
			// Nulling the field makes the next startProgressBar create a fresh dialog.
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			// The picker reports a 0-based month; adding one keeps mMonth 1-based for display and
			// for the request.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onPrepareDialog runs before each display of the managed dialog, so the picker is reset
		// to the current fields every time, with the month turned back to 0-based.
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth - 1, mDay);
			break;
		}
	}

	private void updateDisplay() {
		birthday.setText(new StringBuilder().append(mYear).append("-")
				.append(mMonth).append("-").append(mDay));
	}

	private boolean editUserInfo() {
		errorInfo = EditProfileActivity.this.getString(R.string.server_no_respond);
		// A new client is made per request; the 10000 ms limit applies only to opening the
		// connection.
		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		// The session id goes both in the query string and, through the application's cookie, in
		// the Cookie header.
		HttpPost httppost = new HttpPost(
				GlobalData.getFullUrl("/UserResources/updateUser?JSESSIONID="
						+ SocialraysLbsApplication.getSessionId()));
		try {
			String birthdayStr = null;
			String selfDescStr = null;
			
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Cookie", this.application.getCookie());
			httppost.setHeader("Content-Type", "application/json");

			JSONObject json = new JSONObject();
			json.put("name", userName.getText().toString());
			json.put("email", userEmail.getText().toString());
			// A birthday is sent only when the field has text, which happens only after a stored
			// or picked date.
			if (birthday.getText().toString().length() > 0) {
				Calendar calendar = Calendar.getInstance();

				// set() changes only the date, so the time of day stays at the current clock time,
				// and the string carries it with the device's offset, for example
				// "1990-07-05T14:03:22.123+0200"; onCreate later reads only the first ten
				// characters.
				calendar.set(mYear, mMonth - 1, mDay);

				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				birthdayStr = formatter.format(calendar.getTime());
				json.put("birthday", birthdayStr);
			}
			// The self description is trimmed and the key is left out when it is blank.
			if (selfDesc.getText().toString().trim().length() > 0) {
				selfDescStr = selfDesc.getText().toString().trim();
				json.put("selfDesc", selfDescStr);
			}
			

			if (male.isChecked()) {
				json.put("gender", "Male");
			} else if (female.isChecked()) {
				json.put("gender", "Female");
			}
			// Both flags are sent as the strings "true" and "false", not as JSON booleans.
			if (datingYes.isChecked()) {
				json.put("datingable", "true");
			} else if (datingNo.isChecked()) {
				json.put("datingable", "false");
			}
			if (emailYes.isChecked()) {
				json.put("emailable", "true");
			} else if (emailNo.isChecked()) {
				json.put("emailable", "false");
			}

			StringEntity stringEntity = new StringEntity(json.toString(),
					"UTF-8");
			httppost.setEntity(stringEntity);

			// This is a blocking network call, so it has to run off the UI thread, as it does
			// inside UserTask.doInBackground.
			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String responseInfo = EntityUtils.toString(entity);
				// A 200 body that contains "EntityExists" is treated as an email conflict; any
				// other 200 body counts as success.
				if (responseInfo.indexOf("EntityExists") > -1) {
					errorInfo = EditProfileActivity.this
							.getString(R.string.email_error);
					return false;
				} else {
										
					// The shared record is updated only after the server accepts the change;
					// birthday and selfDesc keep their old values when they were not sent.
					SocialraysLbsApplication.user.loginName = userName.getText().toString();
					SocialraysLbsApplication.user.mEmail = userEmail.getText().toString();
					if(birthdayStr != null){
						SocialraysLbsApplication.user.birthday = birthdayStr;
					}
					if (male.isChecked()) {
						SocialraysLbsApplication.user.gender = "Male";
					} else if (female.isChecked()) {
						SocialraysLbsApplication.user.gender = "Female";
					}
					if (datingYes.isChecked()) {
						SocialraysLbsApplication.user.datingable = true;
					} else if (datingNo.isChecked()) {
						SocialraysLbsApplication.user.datingable = false;
					}
					if (emailYes.isChecked()) {
						SocialraysLbsApplication.user.emailable = true;
					} else if (emailNo.isChecked()) {
						SocialraysLbsApplication.user.emailable = false;
					}
					if (selfDescStr != null) {
						SocialraysLbsApplication.user.selfDesc = selfDescStr;
					}
					// Raises the shared changedProfile flag so code that reads it can tell that
					// the profile was edited.
					SocialraysLbsApplication.changedProfile = true;
					return true;
				}
			} else {
				// A non-200 status keeps the server_no_respond message set at the start.
				return false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		return false;
	}

	private boolean changePwd() {
		errorInfo = EditProfileActivity.this.getString(R.string.server_no_respond);
		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		HttpPost httppost = new HttpPost(
				GlobalData.getFullUrl("/UserResources/changePwd?JSESSIONID="
						+ SocialraysLbsApplication.getSessionId()));
		try {
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Cookie", this.application.getCookie());

			// Only the old and new passwords are sent; the repeated password is compared on the
			// device by the click handler before the task starts.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("oldPwd", oldPwd
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("newPwd", newPwd
					.getText().toString()));

			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			httppost.setEntity(formEntity);

			HttpResponse response = httpclient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String responseInfo = EntityUtils.toString(entity);
				// A 200 body that contains "InvalidPwd" means the old password was rejected; any
				// other 200 body is success.
				if (responseInfo.indexOf("InvalidPwd") > -1) {
					errorInfo = EditProfileActivity.this
							.getString(R.string.pwd_error);
					return false;
				} else {
					return true;
				}

			} else {
				return false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		return false;
	}

	private class UserTask extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Saved in doInBackground so that onPostExecute, which runs on the UI thread, knows which
		 * success message to show.
		 */
		private Integer taskType;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step starts, so the progress dialog is
			// up while the request is in flight.
			startProgressBar(null,
					EditProfileActivity.this.getString(R.string.waiting));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			taskType = params[0];
			if (taskType == TASK_EDIT_USER) {
				return editUserInfo();
			} else if (taskType == TASK_EDIT_PASS) {
				return changePwd();
			}

			// An unknown task code is reported as a failure.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// The dialog is dismissed first on every outcome, before any toast is shown.
			stopProgressBar();
			if (isSuccess) {
				if (taskType == TASK_EDIT_USER) {
					Toast.makeText(
							EditProfileActivity.this,
							EditProfileActivity.this
									.getString(R.string.prompt_modification),
							Toast.LENGTH_LONG).show();
				} else if (taskType == TASK_EDIT_PASS) {
					Toast.makeText(
							EditProfileActivity.this,
							EditProfileActivity.this
									.getString(R.string.prompt_change_pwd),
							Toast.LENGTH_LONG).show();
				}
			} else {
				// errorInfo is set by editUserInfo() and changePwd(): the server's message, or that
				// the server gave no usable answer.
				Toast.makeText(EditProfileActivity.this, errorInfo,
						Toast.LENGTH_LONG).show();
			}

		}
	}
}
