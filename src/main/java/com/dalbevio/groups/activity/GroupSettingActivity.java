/*
 * Shows and edits one group's location setting for the current user: whether location is reported,
 * and at "STREET" or "CITY" accuracy. onCreate reads the group id and name from the launching
 * Intent and runs GroupSettingTask in load mode. In that mode getGroupSetting fetches the stored
 * setting, parseSettingJson writes it into currentGroupConfig, and onPostExecute checks the
 * matching radio buttons. Those programmatic checks and the user's taps both pass through
 * onCheckedChanged, which keeps currentGroupConfig in step with the screen. Save reruns the task
 * in save mode: saveSetting posts currentGroupConfig as JSON to the same per-group URL, and a
 * toast reports the result.
 */
package com.dalbevio.groups.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.GroupConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettingActivity extends Activity implements RadioGroup.OnCheckedChangeListener{
	
	private RadioGroup reportLocation;
	private RadioGroup howAccuracy;
	private RadioButton reportLocationYes;
	private RadioButton reportLocationNo;
	private RadioButton accuracyHigh;
	private RadioButton accuracyLow;
	private ImageView myGroups;
	private TextView vGroupName;
	private Button saveButton;
	
	private AsyncTask<Integer, Void, Boolean> groupSettingTask;

	private static final int TASK_GET_SETTING = 1;
	private static final int TASK_SAVE_SETTING = 2;

	/**
	 * Chooses what GroupSettingTask does. The task reads it in onPreExecute for the dialog text,
	 * in the background step and in onPostExecute, so it must be set before execute() and stay
	 * unchanged until the task ends.
	 */
	private int currentTaskType;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Holds the form's values: parseSettingJson fills it, onCheckedChanged edits it and
	 * saveSetting sends it.
	 */
	private GroupConfig currentGroupConfig = new GroupConfig();

	private SocialraysLbsApplication application;
	private String groupId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_setting);
		
		Intent intent = getIntent();
		groupId = intent.getStringExtra("group_id");
		
		vGroupName = (TextView)findViewById(R.id.group_name);
		myGroups =  (ImageView)findViewById(R.id.home);

		saveButton =  (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				currentTaskType = TASK_SAVE_SETTING;
				// The flag is raised before the request runs, so it is set even when the save then
				// fails.
				GroupDetailActivity.refreshMembers = true;
				groupSettingTask = new GroupSettingTask().execute();
				
			}
		});
		
		myGroups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroupSettingActivity.this, HomeActivity.class);
				startActivity(intent);
				// finish() removes this screen, so Back from the home screen does not return here.
				finish();
			}
		});
		
		vGroupName.setText(intent.getStringExtra("group_name"));
		
		accuracyHigh = (RadioButton)findViewById(R.id.accuracyHigh);
		accuracyLow = (RadioButton)findViewById(R.id.accuracyLow);
		reportLocationYes = (RadioButton)findViewById(R.id.reportLocation_yes);
		reportLocationNo = (RadioButton)findViewById(R.id.reportLocation_no);
		
		howAccuracy = (RadioGroup) findViewById(R.id.howAccuracy);
		howAccuracy.setOnCheckedChangeListener(this);
		
		reportLocation = (RadioGroup) findViewById(R.id.reportLocation);
		reportLocation.setOnCheckedChangeListener(this);
		
		application = (SocialraysLbsApplication)getApplication();
		
		currentTaskType = TASK_GET_SETTING;
		// Save stays off until the stored settings are shown, so no save runs during the load or
		// over settings that could not be loaded.
		saveButton.setEnabled(false);
		groupSettingTask = new GroupSettingTask().execute();
		
	}

	/**
	 * Serves both radio groups, and also runs when code calls setChecked, as onPostExecute does.
	 * Choosing Yes turns reporting on before checking an accuracy button. That check fires this
	 * method again for the accuracy group, which writes the accuracy back. For example, a null
	 * accuracy checks High, which then stores "STREET".
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {  
		if(group.getId() == R.id.reportLocation){
			if(checkedId == R.id.reportLocation_yes){
				currentGroupConfig.setReportLocation(true);
				accuracyHigh.setEnabled(true);
				accuracyLow.setEnabled(true);
				if(currentGroupConfig.getLocationAccuracy() != null && currentGroupConfig.getLocationAccuracy().equals("CITY")){
					accuracyHigh.setChecked(false);
					accuracyLow.setChecked(true);
				}else{
					accuracyHigh.setChecked(true);
					accuracyLow.setChecked(false);					
				} 
							
			}else{
				// Reporting is already false when the buttons are cleared, so any callback this
				// triggers leaves the stored accuracy as it was.
				currentGroupConfig.setReportLocation(false);
				accuracyHigh.setChecked(false);
				accuracyLow.setChecked(false);
				accuracyHigh.setEnabled(false);
				accuracyLow.setEnabled(false);
				
			}
		}else if(group.getId() == R.id.howAccuracy){
			if(checkedId == R.id.accuracyHigh){
				// Accuracy taps count only while reporting is on. Boolean.TRUE.equals also treats
				// a null flag as off.
				if(Boolean.TRUE.equals(currentGroupConfig.getReportLocation())){
					accuracyHigh.setChecked(true);
					accuracyLow.setChecked(false);
					currentGroupConfig.setLocationAccuracy("STREET");
				}
			}else{
				// Any id other than High, including Low, stores "CITY".
				if(Boolean.TRUE.equals(currentGroupConfig.getReportLocation())){					
					accuracyHigh.setChecked(false);
					accuracyLow.setChecked(true);
					currentGroupConfig.setLocationAccuracy("CITY");
				}            
			}                
		}        
	}
	
	
	/**
	 * Runs one load or save on a background thread. execute() is called with no arguments, so the
	 * mode comes only from currentTaskType.
	 */
	private class GroupSettingTask extends AsyncTask<Integer, Void, Boolean> {

        private final ProgressDialog dialog = new ProgressDialog(GroupSettingActivity.this);
        @Override
        protected void onPreExecute() {
        	showProgressDialog();
        	
        }
        @Override
        protected Boolean doInBackground(final Integer... args) {
        	
        	if(currentTaskType == TASK_SAVE_SETTING){
        		return Boolean.valueOf(saveSetting());
        	}else if(currentTaskType == TASK_GET_SETTING){
        		// A failed reply gives null here and an I/O error its message; both yield false.
        		return Boolean.valueOf(parseSettingJson(getGroupSetting()));
        	}else{
        		return true;
        	}
        	
        	
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	dismissProgressDialog();
        	if(currentTaskType == TASK_SAVE_SETTING){
        		if(success){

        			Toast.makeText(GroupSettingActivity.this, GroupSettingActivity.this.getString(R.string.save_setting_success), Toast.LENGTH_SHORT).show();
        		}else{
        			Toast.makeText(GroupSettingActivity.this, GroupSettingActivity.this.getString(R.string.save_setting_fail), Toast.LENGTH_SHORT).show();
        		}
        	}else if(currentTaskType == TASK_GET_SETTING){
    			// Only a successful load enables Save. A failed load shows no message and leaves
    			// the buttons untouched.
    			if(success){
    				saveButton.setEnabled(true);
    				
    				// Each setChecked here fires onCheckedChanged, which writes the same values
    				// back into currentGroupConfig. Checking Yes already checks an accuracy
    				// button, so the lines after it repeat that choice.
    				if(currentGroupConfig.getReportLocation()){
    					reportLocationYes.setChecked(true);
    					reportLocationNo.setChecked(false);
    					if(currentGroupConfig.getLocationAccuracy().equals("CITY")){
    						accuracyHigh.setChecked(false);
    						accuracyLow.setChecked(true);
    					}else{
    						accuracyHigh.setChecked(true);
    						accuracyLow.setChecked(false);
    					}
    				}else{
    					reportLocationYes.setChecked(false);
    					reportLocationNo.setChecked(true);
    					accuracyHigh.setChecked(false);
    					accuracyLow.setChecked(false);
    					accuracyHigh.setEnabled(false);
    					accuracyLow.setEnabled(false);
    				}
    			}
    		}
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, so the dialog still closes.
         */
        @Override
        protected void onCancelled() {
            dismissProgressDialog();
        }


    }
	
	/**
	 * Builds a new dialog for each task, worded by currentTaskType. Back can dismiss it, which
	 * only hides it while the request carries on.
	 */
	private ProgressDialog showProgressDialog() {

		
		mProgressDialog = new ProgressDialog(GroupSettingActivity.this);
		if(currentTaskType == TASK_SAVE_SETTING){
			mProgressDialog.setMessage(getString(R.string.commit_prompt));
		}else{
			mProgressDialog.setMessage(getString(R.string.loading));
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		return mProgressDialog;
	}
	
	private void dismissProgressDialog() {
		// dismiss() throws IllegalArgumentException when the dialog's window is no longer
		// attached, such as after the activity has gone. That case is ignored.
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
	
	
	/**
	 * Returns the body on HTTP 200, and on another status whose body says no setting is stored yet
	 * ("EntityNotFound"); null on any other status, and the exception message on a protocol or I/O
	 * error. The session id goes both in the query and in the Cookie header.
	 */
	private String getGroupSetting() {
		
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GlobalData
				.getFullUrl("/group/user-config/" + groupId
						+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		try {

			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httpGet);
			ret = EntityUtils.toString(response.getEntity());
			// The body is read before the status check so that error replies can still be
			// searched. For example, a 404 whose body contains "EntityNotFound" is returned as is
			// and later parsed into the defaults, while a 500 with any other body gives null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && ret.indexOf("EntityNotFound") < 0) {
				ret = null;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			ret = e.getMessage();
		}
		
		return ret;
	}
	
	/**
	 * Returns true only for a 200 reply whose body contains "group" beyond its first character,
	 * after that body has been parsed back into currentGroupConfig. Any other status, or a
	 * protocol, JSON or I/O error, returns false.
	 */
	private Boolean saveSetting(){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GlobalData
				.getFullUrl("/group/user-config/" + groupId
						+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));   
		
		
		try {
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-Type", "application/json");
			
			JSONObject json = new JSONObject();
			// guid is sent only after a stored setting has given the config an id. It is left out
			// after the "EntityNotFound" defaults.
			if(currentGroupConfig.getId() != null){
				json.put("guid", currentGroupConfig.getId());
			}			
			json.put("locationDisplayAccuracy", currentGroupConfig.getLocationAccuracy());
			// The flag is sent as the string "true" or "false". The getBoolean call in
			// parseSettingJson accepts that form as well as a JSON boolean.
			json.put("reportLocation",  currentGroupConfig.getReportLocation().toString());
			
			StringEntity se;
			
			se = new StringEntity(json.toString());
			se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));

			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String ret = EntityUtils.toString(response.getEntity());
				// indexOf > 0 rejects both a missing "group" and one at index 0. A reply starting
				// {"group" has it at index 2.
				if (ret.indexOf("group") > 0) {
					// The return value is ignored here. The reply only refreshes
					// currentGroupConfig, for example the guid used by the next save.
					parseSettingJson(ret);
					return true;
				}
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
	
	
	/**
	 * Empty or "EntityNotFound" input yields the defaults, "CITY" with reporting on, and returns
	 * true. Null, no reply at all, returns false.
	 */
	private boolean parseSettingJson(String json)  {
		boolean isSuccess = false;
		try{
			if(json == null){
				// the load failed
			}else if(json.indexOf("EntityNotFound")>-1 || json.length() == 0){
				if(currentGroupConfig == null){
					currentGroupConfig = new GroupConfig();
				}
				currentGroupConfig.setLocationAccuracy("CITY");
				currentGroupConfig.setReportLocation(true);	
				
				isSuccess = true;
			}else{
				
				// Malformed JSON throws JSONException, which is caught below, so the method
				// returns false.
				JSONObject jObject = new JSONObject(json);
				// Fields are read only when "guid" is present. A missing accuracy falls back to
				// "CITY" and a missing flag to true.
				if(jObject.has("guid")){
					if(currentGroupConfig == null){
						currentGroupConfig = new GroupConfig();
					}
					currentGroupConfig.setId(jObject.getString("guid"));
					if(jObject.has("locationDisplayAccuracy")){
						currentGroupConfig.setLocationAccuracy(jObject.getString("locationDisplayAccuracy"));
					}else{
						currentGroupConfig.setLocationAccuracy("CITY");
					}

					if(jObject.has("reportLocation")){
						currentGroupConfig.setReportLocation(jObject.getBoolean("reportLocation"));		
					}else{
						currentGroupConfig.setReportLocation(true);		
					}	
				}
				
				// currentGroupConfig is created with the activity, so this holds even when "guid"
				// was absent and nothing changed.
				if (currentGroupConfig != null) {
					isSuccess = true;
				}
			}
			
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		return isSuccess;
		
	}

	
}
