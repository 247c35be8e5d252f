/*
 * Lets the user rate and review a place and posts the review to the server. onCreate decodes the
 * PlaceItem from the JSON string in the INPUT_KEY extra. The save button reads the rating, comment
 * and title on the UI thread and posts them in an AsyncTask. A dialog then reports the outcome,
 * and its OK button finishes the screen. A saved review returns RESULT_OK with the rating under
 * PlaceDetailsActivity.REVIEW_RESULT_KEY; any failure returns RESULT_CANCELED.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.places.PlaceDetailsActivity;
import com.dalbevio.places.PlaceItem;

import common.util.JacksonUtil;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ReviewDraftActivity extends Activity {
	/**
	 * Extra key built from the class name, giving "com.dalbevio.ReviewDraftActivity.input".
	 * Callers put the place under it as a JSON string.
	 */
	public static final String INPUT_KEY = ReviewDraftActivity.class.getName()
			+ ".input";
	private PlaceItem placeItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_draft);
		
		Intent intent = getIntent();
		placeItem = JacksonUtil.fromJson(intent.getStringExtra(INPUT_KEY), 
				PlaceItem.class);
		
		View save = findViewById(R.id.DraftReviewSave);
		
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Widget values are read here, on the UI thread, into final locals, so the
				// background task never touches the views.
				final RatingBar ratingBar = 
						(RatingBar)findViewById(R.id.ReviewRatingBar);
				final float rating = ratingBar.getRating();
				
				EditText text = (EditText)findViewById(R.id.ReviewDraftText); 
				final String comment = text.getText().toString();
				
				EditText titleEdit = (EditText)findViewById(R.id.ReviewDraftTitle); 
				final String title = titleEdit.getText().toString();
				
				final SocialraysLbsApplication application = (SocialraysLbsApplication) ReviewDraftActivity.this.getApplication();
				final View saveButton = v;
				saveButton.setEnabled(false); // one post at a time
				new AsyncTask<Void, Void, Boolean>() {
					// the review is posted off the UI thread; only a 200 reply counts as saved
					@Override
					protected Boolean doInBackground(Void... params) {
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(GlobalData.getFullUrl(
								"/place/review?JSESSIONID=" 
								+ SocialraysLbsApplication.getSessionId()));

						try {
							// The request sends both the application's cookie header and the
							// session id in the query string.
							httppost.setHeader("Cookie", application.getCookie());
							httppost.setHeader("Accept", "application/json;charset=utf-8");
							httppost.setHeader("Content-Type", 
									"application/json;charset=utf-8");
					
							// The body has the shape {"comment":..., "rating":..., "title":...,
							// "place":{"guid":...}}; a 3.5-star rating goes out as 3.5.
							JSONObject jsonReview = new JSONObject();
							jsonReview.put("comment", comment);
							jsonReview.put("rating", rating);
							jsonReview.put("title", title);
					
							JSONObject place = new JSONObject();
							place.put("guid", placeItem.getId());
							jsonReview.put("place", place);
					
							// Encoded as UTF-8 to match the charset in the Content-Type header, so
							// non-ASCII text in the comment or title is sent intact.
							StringEntity se = new StringEntity(jsonReview.toString(),
									"UTF-8");
							httppost.setEntity(se);

							// Execute HTTP Post Request
							return httpclient.execute(httppost).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean saved) {
						// Re-enabled whatever the outcome, even though the OK button of either
						// dialog then finishes the activity.
						saveButton.setEnabled(true);
						if (saved) {
							// Show success dialog
							AlertDialog alertDialog = 
									new AlertDialog.Builder(ReviewDraftActivity.this).create();
							// Only a 200 reply reaches here.
							alertDialog.setMessage("Thanks for your contribution.");
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									Intent intent = new Intent();
									// The float rating is sent back to the caller in the result
									// Intent.
									intent.putExtra(PlaceDetailsActivity.REVIEW_RESULT_KEY, rating);
									ReviewDraftActivity.this.setResult(Activity.RESULT_OK, intent);					
									ReviewDraftActivity.this.finish();
								}
							});
							alertDialog.show();
						} else {
							// Show fail dialog
							AlertDialog alertDialog = new AlertDialog.Builder(ReviewDraftActivity.this).create();
							// An error status or any exception, whether from the network, JSON or a missing
							// place, ends with RESULT_CANCELED and no extras.
							alertDialog.setMessage("Service not available. Please try later.");
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									Intent intent = new Intent();
									ReviewDraftActivity.this.setResult(Activity.RESULT_CANCELED, intent);					
									ReviewDraftActivity.this.finish();
								}
							});
							alertDialog.show();
						}
					}
				}.execute();
			}
		});
	}
}
