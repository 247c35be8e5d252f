/*
 * Runs the sign-in screen and logs the user in to the server, either with typed credentials or
 * through a Facebook account. A password login starts LoginTask directly. A Facebook login goes
 * from the auth listener to a "me" request, whose listener fills fbAccount and then starts
 * LoginTask. Both paths share the static SocialraysLbsApplication.loginType (0 for password, 1 for
 * Facebook), which must be set before LoginTask starts because doInBackground and doPostLBS_Login
 * branch on it. doPostLBS_Login posts the form, stores the cookie and user fields, and sets error
 * for onPostExecute to show.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionEvents.AuthListener;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.User;
import com.dalbevio.service.DalbeVioService;
import com.dalbevio.utils.MemUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LogonActivity extends Activity {

	// Your Facebook Application ID must be set before running this example
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	private Button loginBtn = null;
	private Button signupBtn = null;
	private EditText userName = null;
	private EditText password = null;
	private TextView forgotPwd = null;

	/**
	 * Set by doPostLBS_Login on the background thread and read by onPostExecute on the UI thread
	 * after the task has finished.
	 */
	private String error ;
	/**
	 * Created once in onCreate and reused by every LoginTask.
	 */
	private ProgressDialog dialog = null ;
	private SocialraysLbsApplication application;

    
	boolean CheckboxPreference;
	public static String KEY_SIGNOUT = "com.socialrays.signout";
	/**
	 * Assigned in onCreate. LoginTask and the auth listener write or remove the "username" and
	 * "password" keys here.
	 */
	private SharedPreferences prefs;
	

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Kept as a single instance so the object registered in onCreate is the same one removed in
	 * onDestroy.
	 */
	private final AuthListener authListener = new SampleAuthListener();

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//set head bar invisible
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.logon);
        dialog = new ProgressDialog(this);
        application = (SocialraysLbsApplication) getApplication();
        
        loginBtn = (Button)this.findViewById(R.id.LoginBtn);
        signupBtn = (Button)this.findViewById(R.id.SignupBtn);
        userName = (EditText)this.findViewById(R.id.UserName);
        password = (EditText)this.findViewById(R.id.Password);
        
        forgotPwd = (TextView)this.findViewById(R.id.forgotPwd);
        forgotPwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(LogonActivity.this, ResetPwdActivity.class);
				startActivity(intent);
				
			}
		});


		

		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			// Runs on every change in either field, so the login button is enabled only while both
			// fields are non-empty. Before the first edit, its state is whatever the layout sets.
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				loginBtn.setEnabled(userNameEditTextFieldIsValid() 
						&& passwordEditTextFieldIsValid());
			}

			private boolean userNameEditTextFieldIsValid() {
				return !TextUtils.isEmpty(userName.getText());
			}

			private boolean passwordEditTextFieldIsValid() {
				return !TextUtils.isEmpty(password.getText());
			}
		};

		// One watcher serves both fields because its check always reads both.
		userName.addTextChangedListener(fieldValidatorTextWatcher);
		password.addTextChangedListener(fieldValidatorTextWatcher);

        
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Writes the default of true only when the key is absent, so a value saved later is never
		// overwritten here.
		if(prefs.contains("antosignchk") == false){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("antosignchk", true);
			editor.commit();
		}		

        loginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks a password login before the task starts; the task reads this flag to
				// choose the endpoint and the form fields.
				SocialraysLbsApplication.loginType = 0;
				new LoginTask().execute();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
			}
		});
        
        signupBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 //click on left button, jump to signup page
				Intent intent = new Intent();
				intent.setClass(LogonActivity.this, SignupActivity.class);
				startActivity(intent);
			}
		});
        
		// Restore the Facebook session and listen for authentication events
		mFacebook = new Facebook(APP_ID);
		// The listener registered here turns a successful Facebook authorization into a server
		// login. It is removed again in onDestroy.
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(authListener);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SessionEvents.removeAuthListener(authListener);
	}

    
    @Override
	protected void onStart() {
		super.onStart();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
		
		// Location updates requested here are released in onStop, so they run only while this
		// screen is visible.
		application.requestLocationUpdate();
		
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result of the authorization screen back to mFacebook so it can complete the
		// authorization it started.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		application.unregisterLocationUpdate();
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.init_login_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	
    	Intent intent = null;
    	switch (item.getItemId()) {
		case R.id.menu_login_settings:
			startActivity(new Intent(this, LogonSettingActivity.class));
			break;
		case R.id.menu_view_log:
			intent = new Intent(this, LogView.class);
			startActivity(intent);
			break;
		case R.id.menu_send_log:
			if(!MemUtils.externalMemoryAvailable()) {
				Toast.makeText(this, R.string.SdcardNotPresent, Toast.LENGTH_LONG).show();
			} else {
				// The log is first copied to a file on external storage because the share intent
				// attaches it by file URI. A failed copy shows LogCopyFailure and sends nothing.
				File logfile = new File(MemUtils.getExtTmpFolder(), "srlog.txt");
				boolean bSuccess = SRLog.copyLogFile(logfile);
				if(bSuccess) {
					// Create the intent
					intent = new Intent(android.content.Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.MsgLogSendSubject))
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logfile)); // Add attachment
					// Startup the application
					startActivity(Intent.createChooser(intent, getString(R.string.MsgLogSendChooseTitle)));
				} else {
					Toast.makeText(this, R.string.LogCopyFailure, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.menu_send_log_extra:
			if(!MemUtils.externalMemoryAvailable()) {
				Toast.makeText(this, R.string.SdcardNotPresent, Toast.LENGTH_LONG).show();
			} else {
				// Same flow as menu_send_log, but it shares the output of SRLog.copyLogCat saved
				// as logcat.txt.
				File logfile = new File(MemUtils.getExtTmpFolder(), "logcat.txt");
				boolean bSuccess = SRLog.copyLogCat(logfile);
				if(bSuccess) {
					// Create the intent
					intent = new Intent(android.content.Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.MsgLogSendSubject))
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logfile)); // Add attachment
					// Startup the application
					startActivity(Intent.createChooser(intent, getString(R.string.MsgLogSendChooseTitle)));
				} else {
					Toast.makeText(this, R.string.LogCopyFailure, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
    	
    	// Returns the superclass result rather than true, even for the items handled above.
    	return super.onOptionsItemSelected(item);
    }
    
	
	/**
	 * Performs one login attempt off the UI thread: the shared dialog is shown first, the POST
	 * runs in the background, and the result is handled on the UI thread. A new instance is
	 * created for each attempt because an AsyncTask can be executed only once.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Boolean>{
		

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.prompt_login));
			dialog.show();
		}


		protected Boolean doInBackground(Void... arg0) {
			String userNameStr = null;
			String passwordStr = null;

			// For a Facebook login both strings stay null; doPostLBS_Login takes the account from
			// fbAccount instead.
			if(SocialraysLbsApplication.loginType == 0)
			{
				userNameStr = userName.getText().toString();
				passwordStr = password.getText().toString();
			}
			
			return doPostLBS_Login(userNameStr, passwordStr);
		}


		
		
		protected void onPostExecute(Boolean isSuccess) {
			if (dialog.isShowing())
				dialog.dismiss();

			if (isSuccess) {

				// On success these steps run in order: load chat history, start DalbeVioService,
				// clear the photo folder, then open HomeActivity with FLAG_ACTIVITY_CLEAR_TOP.
				// Finishing this activity means Back does not return to the login screen.
				application.getChatHistory();//load all chat history
				
				// Start the background service
				startService(new Intent(LogonActivity.this, DalbeVioService.class));
				
				// Clear photo folder
				SocialraysLbsApplication.clear(SocialraysLbsApplication.PHOTO_DIR);
				
			    Intent intent = new Intent(LogonActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
			    LogonActivity.this.finish();
			}
			else
			{
				// An HTTP 200 with an invalid user has already stored a cookie, so failure drops
				// it here, along with the stored username and password.
				application.setCookie(null);//fail, reset cookie, login again next time
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("username");						
				editor.remove("password");				
				editor.commit();


				Toast.makeText(LogonActivity.this, error, Toast.LENGTH_LONG).show();
			}
				
		}
		
	}	
	
	/**
	 * Returns true only when the server answers HTTP 200 and both userValid and passwordValid are
	 * true. Every other outcome returns false, and the invalid-user, invalid-password and
	 * exception branches set error first.
	 */
	private Boolean doPostLBS_Login(String user_name, String password) {
		
		HttpClient httpclient = new DefaultHttpClient();  
	    SocialraysLbsApplication.createHttpParams(httpclient.getParams());	    
		HttpPost httppost = null;
		
		
		// loginType selects the endpoint: 0 posts to login, 1 posts to loginByFB.
		if(SocialraysLbsApplication.loginType == 0)
		{
			//normal login
			httppost = new HttpPost(GlobalData.getFullUrl("/UserResources/login?JSESSIONID="));
			
		}
		else if(SocialraysLbsApplication.loginType == 1)
		{
			// facebook login
			httppost = new HttpPost(GlobalData.getFullUrl("/UserResources/loginByFB?JSESSIONID="));
		}
	          
	    // Asks for JSON because the body is parsed into a JSONObject below.
	    httppost.setHeader("Accept", "application/json");  
	    


	    UrlEncodedFormEntity temp;
		try { 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			
			// For loginType 0 the form holds the typed username, the password and a platform
			// string. For 1 the Facebook id is sent as both username and password, along with
			// gender and name.
			if(SocialraysLbsApplication.loginType == 0)
			{
				nameValuePairs.add(new BasicNameValuePair("username", user_name));  
				nameValuePairs.add(new BasicNameValuePair("password", password));
				// Set platform information
				nameValuePairs.add(new BasicNameValuePair("platform", "google-3.0.9.6-" + Build.VERSION.RELEASE));
			}
			else if(SocialraysLbsApplication.loginType == 1)
			{
				nameValuePairs.add(new BasicNameValuePair("username", fbAccount.id));
				nameValuePairs.add(new BasicNameValuePair("password", fbAccount.id));
				nameValuePairs.add(new BasicNameValuePair("gender", fbAccount.gender));
				nameValuePairs.add(new BasicNameValuePair("name", fbAccount.name));
			}

					
			// UTF-8 form encoding keeps non-ASCII names and passwords intact.
			temp = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);  
		 
			httppost.setEntity(temp);
	        

			// Exceptions thrown here go to the catch blocks below. A ClientProtocolException's
			// message becomes error; socket and connect timeouts and SocketException give
			// server_no_respond; any other IOException gives network_unavailable. Those subclasses
			// must stay above the IOException catch, or the code would not compile.
			HttpResponse response = httpclient.execute(httppost);  
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){  
				String ret = EntityUtils.toString(response.getEntity());   
				
				// Every Set-Cookie value is joined with a trailing semicolon; for example, headers
				// "A=1" and "B=2" give "A=1;B=2;". The cookie is saved before the body is checked.
				StringBuilder cookie = new StringBuilder();
				Header[] headers = response.getHeaders("Set-Cookie");
				if(headers != null) {
					// Grab jsessionid
					for(Header header : headers) {
						cookie.append(header.getValue()).append(";");
					}
				}
				// Save cookie to application
				application.setCookie(cookie.toString());

				if(ret!=null){

					JSONObject jObject = new JSONObject(ret);

					boolean isValid = false;
					// A missing userValid counts as an invalid user. passwordValid, guid and admin
					// are read with getters that throw JSONException when the key is absent, which
					// ends in the JSONException branch returning false.
					if(jObject.has("userValid"))
						isValid = jObject.getBoolean("userValid");

					if(!isValid){
						error = getString(R.string.invalidUserName);
						return isValid;
					}
					else
					{
						isValid = jObject.getBoolean("passwordValid");
						// fetch point -> current online
						if(jObject.has("points"))
						{
							// selection is indexed by nextInt(4), so it must hold at least four
							// entries.
							SocialraysLbsApplication.onlineNumber = jObject.getInt("points");
							
							// Add a small random fluctuation to the online count
							SocialraysLbsApplication.onlineNumber += SocialraysLbsApplication.selection[new Random().nextInt(4)];
							
			
						}

						if(!isValid)
						{
							error = getString(R.string.invalidPw);
							return isValid;
						}
						else
						{
							// An existing User object is reused; only its userName and admin are
							// overwritten.
							SocialraysLbsApplication.userName = user_name;
							SocialraysLbsApplication.userId = jObject.getString("guid");
							if (SocialraysLbsApplication.user == null)
								SocialraysLbsApplication.user = new User();
							SocialraysLbsApplication.user.userName = user_name;
							SocialraysLbsApplication.userId = jObject.getString("guid");
							SocialraysLbsApplication.user.admin = jObject.getInt("admin");
						}

					}
				
 
					//remember name; the password is not kept
					SharedPreferences.Editor editor = prefs.edit();
					// Reached only when both checks pass, since every invalid branch has already
					// returned.
					editor.putString("username", user_name);						
					editor.remove("password");
					editor.commit();

					return isValid;
				}

	        }
	        // A status other than 200 falls through to false here.
	        return false;
	        
		} catch (ClientProtocolException e) {  
			e.printStackTrace(); 
			error = e.getMessage();
			return false;
		} catch (SocketTimeoutException e) {
			e.printStackTrace(); 
			error = getString(R.string.server_no_respond);
			return false;
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace(); 
			error = getString(R.string.server_no_respond);
			return false;
		} catch (SocketException e) {
			e.printStackTrace(); 
			error = getString(R.string.server_no_respond);
			return false;
		} catch (IOException e) {
			e.printStackTrace();  
			error = getString(R.string.network_unavailable);
			return false;
			
		} catch (JSONException e) {
			e.printStackTrace();  
			error = e.getMessage();
			return false;
		}
	    
	  }
	
	
	
	//***************************************************************
    // Facebook authentication and request listeners
	//
	public class SampleAuthListener implements AuthListener {

        /**
         * After Facebook authorization succeeds, the "me" profile is requested asynchronously.
         * SampleRequestListener receives it and continues the server login.
         */
        @Override
        public void onAuthSucceed() {
            Toast.makeText(LogonActivity.this, "Login face book successfully.", Toast.LENGTH_SHORT).show();
            mAsyncRunner = new AsyncFacebookRunner(mFacebook);
            mAsyncRunner.request("me", new SampleRequestListener());
        }

        @Override
        public void onAuthFail(String error) {
        	// Mirrors LoginTask's failure handling: the cookie is dropped and the stored username
        	// and password are removed.
        	application.setCookie(null);//fail, reset cookie, login again next time
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("username");						
			editor.remove("password");				
			editor.commit();
            Toast.makeText(LogonActivity.this, "Login Failed: " + error, Toast.LENGTH_LONG).show();
        }
    }
	

	
	  
	/**
	 * Holds the profile fields parsed from the "me" response. Only id, gender and name are sent to
	 * the server; firstName and lastName are not read in this class.
	 */
	public static class FBAccount
	{
		public String id;
		public String name;
		public String firstName;
		public String lastName;
		public String gender;
		
	}
	
	/**
	 * Written by SampleRequestListener just before it starts LoginTask, and read by
	 * doPostLBS_Login when loginType is 1. It stays null until a profile arrives.
	 */
	private FBAccount fbAccount;
	public class SampleRequestListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
            try {
                // process the response here: (executed in background thread)
                Log.d("Facebook-Example", "Response: " + response);
                // Only a response that contains the text "id" somewhere is parsed; any other
                // response is dropped and no login starts.
                if(response!=null && response.length() > 0 && response.indexOf("id") > -1)
                {
                	JSONObject json = Util.parseJson(response);
                	fbAccount = new FBAccount();
                	// getString throws JSONException when "id" is absent, so such a profile is
                	// only logged. The other fields are optional and stay null when missing.
                	if(json.getString("id") != null)
                		fbAccount .id = json.getString("id");
                	if(json.has("name"))
                		fbAccount .name = json.getString("name");
                	if(json.has("first_name"))
                		fbAccount .firstName = json.getString("first_name");
                	if(json.has("last_name"))
                		fbAccount .lastName = json.getString("last_name");
                	if(json.has("gender"))
                		fbAccount .gender = json.getString("gender");
                	
                	

                	// Set before the task starts, so doInBackground skips the text fields and
                	// doPostLBS_Login uses the Facebook endpoint and fbAccount.
                	SocialraysLbsApplication.loginType = 1;
                	new LoginTask().execute();
                 	
                }
            } catch (JSONException e) {
                Log.w("Facebook-Example", "JSON Error in response");
            } catch (FacebookError e) {
                Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
            }
        }
    }
	
}
