/*
 * Shows the signed-in user's group invitations in a two-section list, received and sent, and lets
 * the user accept, reject or cancel the checked ones. InvitationsTask fetches the invitations off
 * the main thread, and parseJson splits them into the two lists by comparing each inviter with the
 * current user. setAdapters then rebuilds the sectioned list. Ticking a row calls updateSelected,
 * which records it in checkedReceived or checkedSent and slides in the matching action panel. The
 * panel's buttons start SendInvitationDecisionTask, which posts the checked ids. On success it
 * removes those invitations from the lists, clears the checks, hides the panel and rebuilds the
 * list.
 */
package com.dalbevio.groups.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Group;
import com.dalbevio.groups.entity.Invitation;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.entity.User;
import com.dalbevio.groups.widget.InvitationListItem;
import com.dalbevio.groups.widget.InvitationsAdapter;
import com.dalbevio.groups.widget.SeparatedListAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroupActivity extends LoadableListActivityWithView
{
    /**
     * Static, so it is replaced by each new instance's onCreate and shared by every instance.
     */
    static LayoutInflater inflater;
    private SeparatedListAdapter mListAdapter;
    private ImageView groups;
	private AsyncTask<Void, Void, Boolean> mTaskInvitations;
	private boolean requestFailed;
	private SocialraysLbsApplication application; 
	/**
	 * Section ids passed to InvitationsAdapter and back into updateSelected; they choose which
	 * checked set and which panel a row affects.
	 */
	public static final int sectionReceived = 1;
	public static final int sectionSent = 2;
	private Button bAccetp;
	private Button bIgnore;
	private Button bCancel;
	/**
	 * Operation codes for SendInvitationDecisionTask, used to pick the request and the toast text.
	 */
	private static final int ACCEPT = 1;
	private static final int DENY = 2;
	private static final int CANCEL = 3;
	private InvitationsAdapter sInvitationsAdapter;
	private InvitationsAdapter rInvitationsAdapter;
	private Drawable mSelectedIconOn;
	private Drawable mSelectedIconOff;
	private TextView vTitle;
	private ProgressDialog mDlgProgress;
	private AsyncTask<Void, Void, Boolean> mTaskSendDecision;
	/**
	 * Invitations the user has ticked in each section; they are passed to the adapters and are the
	 * ids sent by accept, deny and cancelInv.
	 */
	private SocialRaysList<Invitation> checkedReceived = new SocialRaysList<Invitation>();
	private SocialRaysList<Invitation> checkedSent = new SocialRaysList<Invitation>();
	private SocialRaysList<Invitation> receivedInvitations;
	private SocialRaysList<Invitation> sentInvitations;
	private View footPanel;
	private View headerPanel;
	/**
	 * Position of the first ticked row in each section, or -1 when there is none; top holds that
	 * row's bottom edge and height its height, used by updateListPosition.
	 */
	private int mFirstSelectedItemPositionR = -1;
	private int mFirstSelectedItemHeightR = -1;
	private int mFirstSelectedItemTopR = 0;
	private int mFirstSelectedItemPositionS = -1;
	private int mFirstSelectedItemHeightS = -1;
	private int mFirstSelectedItemTopS = 0;
	/**
	 * Section whose panel was last shown or hidden, read when the appear animation ends; 0 means
	 * none is pending.
	 */
	private int animateSection = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass sets the content view here, so every findViewById below depends on this
		// call coming first.
		super.onCreate(savedInstanceState);	
	
	    inflater = LayoutInflater.from(this);
	    
	    Resources r = getResources();
	    
		mSelectedIconOn = r.getDrawable(R.drawable.btn_check_buttonless_dark_on);
		mSelectedIconOff = r.getDrawable(R.drawable.btn_check_buttonless_dark_off);
		
		footPanel = findViewById(R.id.footer_organize);
		headerPanel = findViewById(R.id.header_organize);
		bAccetp = (Button) findViewById(R.id.accept);
		bIgnore = (Button) findViewById(R.id.ignore);
		bCancel = (Button) findViewById(R.id.cancel);
		
		application = (SocialraysLbsApplication)getApplication();
	    
	    initListViewAdapter();
	    
	    // The task's onPostExecute runs on the main thread after onCreate returns, so vTitle is
	    // assigned before it is used there.
	    mTaskInvitations =  new InvitationsTask().execute();
	    
		vTitle = (TextView) findViewById(R.id.group_name);
		
		groups = (ImageView) findViewById(R.id.home);
		
		vTitle.setText(getString(R.string.title_invitations));
				
		groups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(JoinGroupActivity.this, HomeActivity.class);
				JoinGroupActivity.this.startActivity(i);
				// Finishing this activity keeps it from being returned to with Back.
				JoinGroupActivity.this.finish();
			}
		});
		
		bAccetp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				acceptInvitations();
				// Set as soon as the request starts, whatever its outcome.
				GroupsActivity.refreshGroupList = true;
			}
		});
		
		bIgnore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				denyInvitations();
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelInvitations();
			}
		});
	}
	
	private void initListViewAdapter(){
		// Starts empty; setAdapters swaps in a filled adapter once invitations are loaded.
		mListAdapter = new SeparatedListAdapter(this);
        
		ListView list = getListView();
		list.setAdapter(mListAdapter);
	}
	
	/**
	 * Returns the body on a 200 reply and null on any other status; parseJson treats null as an
	 * empty result. A network error also returns null but sets requestFailed, so it is shown as a
	 * failure.
	 */
	private String getMyInvitations() {
		String ret = null;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/group/my-invitations?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");
			
			HttpResponse response = httpclient.execute(httpGet);
			int statusLine = response.getStatusLine().getStatusCode();
			
			if (statusLine == HttpURLConnection.HTTP_OK) {
				ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			}	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			requestFailed = true;
		} catch (IOException e) {
			e.printStackTrace();
			requestFailed = true;
		}
		
		return ret;
	}
	
	private Boolean accept(){
		boolean ret = false;
		
		// Joins the checked ids with commas and cuts off the last character, the trailing comma;
		// for example ids a and b give "a,b,". That becomes "a,b", and the path ends in
		// accept/a,b. With nothing checked, substring(0, -1) throws, and
		// SendInvitationDecisionTask turns that into a failure toast.
		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer invitationIds = new StringBuffer();
		for(Invitation inv : checkedReceived){
			invitationIds.append(inv.getId()).append(",");
		}
		String temp = invitationIds.toString();
		HttpPost httpPost = new HttpPost(GlobalData.getFullUrl("/group/invite/accept/" 
				+ temp.substring(0, temp.length()-1) 
				+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

		try {
			httpPost.setHeader("Cookie", application.getCookie());
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "text/plain");
			
			HttpResponse response = httpclient.execute(httpPost);
			int statusLine = response.getStatusLine().getStatusCode();
			
			// Succeeds only on a 200 reply whose body contains "success" past index 0, e.g.
			// {"result":"success"}; any other status leaves false.
			if (statusLine == HttpURLConnection.HTTP_OK) {
				String json = EntityUtils.toString(response.getEntity());
				ret = json.indexOf("success") > 0 ? true : false;
			}	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
			ret = false;
		}
		
		return ret;
	}
	
	private Boolean deny(){
		// Same request shape as accept, but on the reject path and with the same received checks.
		boolean ret = false;
		
		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer invitationIds = new StringBuffer();
		for(Invitation inv : checkedReceived){
			invitationIds.append(inv.getId()).append(",");
		}
		String temp = invitationIds.toString();
		HttpPost httpPost = new HttpPost(GlobalData.getFullUrl("/group/invite/reject/" 
				+ temp.substring(0, temp.length()-1) 
				+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

		try {
			httpPost.setHeader("Cookie", application.getCookie());
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "text/plain");
			
			HttpResponse response = httpclient.execute(httpPost);
			int statusLine = response.getStatusLine().getStatusCode();
			
			if (statusLine == HttpURLConnection.HTTP_OK) {
				String json = EntityUtils.toString(response.getEntity());
				ret = json.indexOf("success") > 0 ? true : false;
			}	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
			ret = false;
		}
		
		return ret;
	}
	
	private Boolean cancelInv(){
		// Uses the sent checks, since only invitations the user sent can be cancelled.
		boolean ret = false;
		
		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer invitationIds = new StringBuffer();
		for(Invitation inv : checkedSent){
			invitationIds.append(inv.getId()).append(",");
		}
		String temp = invitationIds.toString();
		HttpPost httpPost = new HttpPost(GlobalData.getFullUrl("/group/invite/cancel/" 
				+ temp.substring(0, temp.length()-1) 
				+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

		try {
			httpPost.setHeader("Cookie", application.getCookie());
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "text/plain");
			
			HttpResponse response = httpclient.execute(httpPost);
			int statusLine = response.getStatusLine().getStatusCode();
			
			if (statusLine == HttpURLConnection.HTTP_OK) {
				String json = EntityUtils.toString(response.getEntity());
				ret = json.indexOf("success") > 0 ? true : false;
			}	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
			ret = false;
		}
		
		return ret;
	}
	
	private void startProgressBar(String title, String message) {
		// ProgressDialog.show creates and displays the dialog in one step; an existing dialog is
		// reused and only shown again.
		if (mDlgProgress == null) {
            mDlgProgress = ProgressDialog.show(this, title, message);
		}
		mDlgProgress.show();
	}
	
	private void stopProgressBar() {
		// Clearing the reference makes the next startProgressBar build a fresh dialog.
		if (mDlgProgress != null) {
	        mDlgProgress.dismiss();
	        mDlgProgress = null;
		}
	}
	
	private void acceptInvitations(){
		startProgressBar(null, this.getResources().getString(R.string.invitation_progress_bar_approve_request));
        mTaskSendDecision = new SendInvitationDecisionTask(ACCEPT).execute();
	}
	
	private void denyInvitations(){
		startProgressBar(null, this.getResources().getString(R.string.invitation_progress_bar_deny_request));
	    mTaskSendDecision = new SendInvitationDecisionTask(DENY).execute();
	}
	
	private void cancelInvitations(){
		startProgressBar(null, this.getResources().getString(R.string.invitation_progress_bar_deny_request));
	   	mTaskSendDecision = new SendInvitationDecisionTask(CANCEL).execute();
	}
	
	private class InvitationsTask extends AsyncTask<Void, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(JoinGroupActivity.this);

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return parseJson(getMyInvitations());
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Turns off the title-bar spinner enabled by the window feature the base class
			// requests.
			setProgressBarIndeterminateVisibility(false);
			// A network error wins over the parse result; if there was no error and isSuccess is
			// false, the view is left as it is.
			if(requestFailed){
				setEmptyView(getString(R.string.server_no_respond), true);
			}else if(isSuccess){
				// Both lists are still null only when parseJson received null or "null", for
				// example after a non-200 reply; this counts as having no invitations.
				if((receivedInvitations == null) && (sentInvitations == null)){					
					vTitle.setText("Invitations (0)");
	    			setEmptyView(getString(R.string.no_invitations), true);
				}else{
					setAdapters();
				}
			}
		}

		@Override
		protected void onCancelled() {
		
		}
	}
	
	private class SendInvitationDecisionTask extends AsyncTask<Void, Void, Boolean> {
		
		private int operationType;	
		private Exception mReason;
		private Boolean result;
		
		public SendInvitationDecisionTask(int operationType){
			this.operationType = operationType;			
		}		
				
		@Override
		protected Boolean doInBackground(Void... params) {		
			// Any exception from a request is kept in mReason, and the task then returns false.
			try {	
				// An unknown code leaves result null.
				if(operationType == ACCEPT){
					result = accept();
				}else if(operationType == DENY){
					result = deny();
				}else if(operationType == CANCEL){
					result = cancelInv();
				}
		       	return result;
		    } catch (Exception e) {
		       mReason = e;
		    }
		    return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the checked invitations are dropped from the shown list without
			// refetching, and then the checks are cleared. The clear must come after the removal
			// loop, which iterates those same checks.
			if (result) {
				if(operationType == ACCEPT){
					Toast.makeText(JoinGroupActivity.this, getString(R.string.accept_invite_success), Toast.LENGTH_SHORT).show();		    		
					for(Invitation inv : checkedReceived){
						receivedInvitations.remove(inv);
					}
					checkedReceived.clear();
					showMultiPanel(false, sectionReceived);
				}else if(operationType == DENY){
					Toast.makeText(JoinGroupActivity.this, getString(R.string.deny_invite_success), Toast.LENGTH_SHORT).show();
					for(Invitation inv : checkedReceived){
						receivedInvitations.remove(inv);
					}
					checkedReceived.clear();
					showMultiPanel(false, sectionReceived);
				}else if(operationType == CANCEL){
					Toast.makeText(JoinGroupActivity.this, getString(R.string.cancel_invite_success), Toast.LENGTH_SHORT).show();
					for(Invitation inv : checkedSent){
						sentInvitations.remove(inv);
					}
					checkedSent.clear();
					showMultiPanel(false, sectionSent);
				}

				// The section headers carry counts, so the adapter is rebuilt to show the new
				// sizes.
				setAdapters();
			} else {
				if(operationType == ACCEPT){
					Toast.makeText(JoinGroupActivity.this, getString(R.string.accept_invite_fail), Toast.LENGTH_SHORT).show();
				}else if(operationType == DENY){
					Toast.makeText(JoinGroupActivity.this, getString(R.string.deny_invite_fail), Toast.LENGTH_SHORT).show();
				}else if(operationType == CANCEL){
					Toast.makeText(JoinGroupActivity.this, getString(R.string.cancel_invite_fail), Toast.LENGTH_SHORT).show();
				}
			}
			// The dialog is dismissed on both outcomes, and onCancelled dismisses it too.
			stopProgressBar();
		}

		@Override
		protected void onCancelled() {
			stopProgressBar();
		}
	}
	
	public void setAdapters() {

		// Detaches the old adapter before it is cleared and replaced by a new one.
		mListAdapter.removeObserver();

		mListAdapter.clear();
		mListAdapter = new SeparatedListAdapter(this);
		
		if(receivedInvitations != null){
			// The checked set is passed in so rows can show which invitations are ticked.
			rInvitationsAdapter = new InvitationsAdapter(sectionReceived, mSelectedIconOn, JoinGroupActivity.this, checkedReceived, receivedInvitations);
			rInvitationsAdapter.setList(receivedInvitations);
			// Header text is the label followed by the count, for example "Received (3)" for three
			// invitations.
			mListAdapter.addSection(getResources().getString(R.string.invitation_received_label) + " (" + receivedInvitations.size() + ")", rInvitationsAdapter);
		}
		
		if(sentInvitations != null){
			sInvitationsAdapter = new InvitationsAdapter(sectionSent, mSelectedIconOn, JoinGroupActivity.this, checkedSent, sentInvitations);
			sInvitationsAdapter.setList(sentInvitations);
			mListAdapter.addSection(getResources().getString(R.string.invitation_sent_label) + " (" + sentInvitations.size() + ")", sInvitationsAdapter);
		}
		
		getListView().setAdapter(mListAdapter);
	}
	
	/**
	 * Returns true when json is null or "null", or when at least one invitation was parsed. It
	 * returns false for an empty "list" or on a JSONException; in that case the lists may be left
	 * partly filled.
	 */
	private boolean parseJson(String json){
		boolean isSuccess = false;
		
		try {
			if((json != null) && (!json.equals("null"))){
				JSONObject jObject = new JSONObject(json);
				// getJSONArray throws a JSONException, caught below, when "list" is missing, so
				// this test never sees null.
				if(jObject.getJSONArray("list") != null){
					JSONArray jArray = jObject.getJSONArray("list");
					
					// Fresh lists replace any earlier results, so a reload does not keep old
					// entries.
					receivedInvitations = new SocialRaysList<Invitation>();
					sentInvitations = new SocialRaysList<Invitation>();
	
					for (int i = 0; i < jArray.length(); i++) {
						Invitation invitation = new Invitation();
						
						JSONObject json_data = jArray.getJSONObject(i);				
						invitation.setId(json_data.getString("id"));
						String createdTime = json_data.getString("createTime");
				        // Keeps characters 0-9 and 11-15 with a space between. For example
				        // "aaaa-bb-ccTdd:ee:ff" becomes "aaaa-bb-cc dd:ee", dropping the separator
				        // and the seconds; a value shorter than 16 characters throws and ends the
				        // parse.
				        createdTime = createdTime.substring(0, 10) + " " + createdTime.substring(11, 16);
						invitation.setCreatedTime(createdTime);		
						
						JSONObject jsonObject = json_data.getJSONObject("invitee");
						User user = new User();
						user.setId(jsonObject.getString("guid"));
						user.setLoginName(jsonObject.getString("name"));
						invitation.setInvitee(user);
						
						jsonObject = json_data.getJSONObject("inviter");
						User inviter = new User();
						inviter.setId(jsonObject.getString("guid"));
						inviter.setLoginName(jsonObject.getString("name"));
						invitation.setInviter(inviter);
						
						jsonObject = json_data.getJSONObject("joinGroup");
						Group group = new Group();
						group.setId(jsonObject.getString("guid"));
						group.setName(jsonObject.getString("name"));
						group.setType(jsonObject.getString("groupType"));
						invitation.setGroup(group);
						
						// An invitation whose inviter is the current user is one the user sent;
						// every other invitation counts as received.
						if(invitation.getInviter().getId().equals(application.getCurrentUserId())){
							sentInvitations.add(invitation);
						}else{
							receivedInvitations.add(invitation);
						}
					}
				}
				if(((sentInvitations != null) && (sentInvitations.size() > 0))
					|| ((receivedInvitations != null) && (receivedInvitations.size() > 0))){
						isSuccess = true;
				}
			}else{
				isSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * Called by the rows when their check mark is toggled. It swaps the icon, updates that
	 * section's checked set and shows the panel while the set is not empty.
	 */
	public void updateSelected(InvitationListItem view, boolean newSelected, int section) {
	    ImageView selected = (ImageView)view.findViewById(R.id.selected);
	    
	    selected.setImageDrawable(newSelected ? mSelectedIconOn : mSelectedIconOff);
	    	    
	    if(newSelected){
	    	if(section == sectionReceived){
	    		checkedReceived.add(view.invitation);
	    	}else{
	    		checkedSent.add(view.invitation);
	    	}
	    }else{
	    	if(section == sectionReceived){
	    		checkedReceived.remove(view.invitation);
	    	}else{
	    		checkedSent.remove(view.invitation);
	    	}
	    }		
	    
	    if(section == sectionReceived){
		    // Remembers the row only when it becomes the first tick, so that after the panel
		    // appears the list can scroll it back into view; any other change resets the position
		    // to -1.
		    if ((newSelected) && (checkedReceived.size() == 1)) {
		        mFirstSelectedItemPositionR = getListView().getPositionForView(view);
		        mFirstSelectedItemTopR = view.getBottom();
		        mFirstSelectedItemHeightR = view.getHeight();
		    } else {
		        mFirstSelectedItemPositionR = -1;
		    }
		    showMultiPanel(checkedReceived.size() > 0, sectionReceived);
	    }else{
	    	if ((newSelected) && (checkedSent.size() == 1)) {
		        mFirstSelectedItemPositionS = getListView().getPositionForView(view);
		        mFirstSelectedItemTopS = view.getBottom();
		        mFirstSelectedItemHeightS = view.getHeight();
		    } else {
		        mFirstSelectedItemPositionS = -1;
		    }
		    showMultiPanel(checkedSent.size() > 0, sectionSent);
	    }
	}
	
	/**
	 * Runs after a panel's appear animation has shrunk the list. If the single ticked row's bottom
	 * edge now lies below the list's height, the row is scrolled to sit at the bottom. For
	 * example, with a list height of 500 and a row of height 60 whose bottom was 540, the row gets
	 * top 440. Only a row that still exists in the list is moved.
	 */
	private void updateListPosition() {
	    final int listViewHeight = getListView().getHeight();
	    
	    if(animateSection == sectionReceived){
		    if ((checkedReceived.size() == 1) && (mFirstSelectedItemPositionR >= 0)
		            && (mFirstSelectedItemPositionR < getListView().getCount()) 
		            && listViewHeight < mFirstSelectedItemTopR) {
		        getListView().setSelectionFromTop(mFirstSelectedItemPositionR,
		                listViewHeight - mFirstSelectedItemHeightR);
		    }
	    }else{
	    	if ((checkedSent.size() == 1) && (mFirstSelectedItemPositionS >= 0)
		            && (mFirstSelectedItemPositionS < getListView().getCount()) 
		            && listViewHeight < mFirstSelectedItemTopS) {
		        getListView().setSelectionFromTop(mFirstSelectedItemPositionS,
		                listViewHeight - mFirstSelectedItemHeightS);
		    }
	    }
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		updateListPosition();
		// Resets so a later animation does not reuse the old section.
		animateSection = 0;
	}
	
	/**
	 * The received section uses the header panel and the sent section uses the footer panel. The
	 * visibility checks keep an already visible or gone panel from animating again. Only the
	 * appear animation has a listener, so updateListPosition runs only after a panel slides in.
	 */
	private void showMultiPanel(boolean show, int section) {
		animateSection = section;
		
		if(section == sectionReceived){
			if (show && (headerPanel.getVisibility() != View.VISIBLE)) {
		        headerPanel.setVisibility(View.VISIBLE);
		        Animation anim = AnimationUtils.loadAnimation(this,
		                R.anim.footer_appear);
		        anim.setAnimationListener(this);
		        headerPanel.startAnimation(anim);
		    } else if (!show && (headerPanel.getVisibility() != View.GONE)) {
		        headerPanel.setVisibility(View.GONE);
		        headerPanel.startAnimation(AnimationUtils.loadAnimation(this,
		                R.anim.footer_disappear));
		    }
		}else{
			if (show && (footPanel.getVisibility() != View.VISIBLE)) {
		        footPanel.setVisibility(View.VISIBLE);
		        Animation anim = AnimationUtils.loadAnimation(this,
		                R.anim.footer_appear);
		        anim.setAnimationListener(this);
		        footPanel.startAnimation(anim);
		    } else if (!show && (footPanel.getVisibility() != View.GONE)) {
		        footPanel.setVisibility(View.GONE);
		        footPanel.startAnimation(AnimationUtils.loadAnimation(this,
		                R.anim.footer_disappear));
		    }
		}
	}
		
}
