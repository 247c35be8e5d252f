/*
 * Shows one restaurant's details from intent extras and lets the user draft a review, share it,
 * get directions and send a new rating, while reviews are looked up in the background. onCreate
 * creates the fetcher, sets the layout and wires the icon handlers. loadData then fills the views
 * from the KEY_* extras and starts an AsyncTask: its doInBackground runs fetchFirstItem, which
 * stores the result in the business field, and its onPostExecute, on the UI thread, inflates one
 * row per review. setNewRating posts the chosen rating off the UI thread and shows the rating the
 * server sends back. name, eName, address, phone and bizId are set by loadData and read later by
 * the click handlers.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalbevio.android.YelpReviewActivity;
import com.dalbevio.android.yelp.IYelpReviewFetcher;
import com.dalbevio.android.yelp.YelpReviewFetcher;
import com.dalbevio.android.yelp.domain.RestaurantParameter;
import com.dalbevio.android.yelp.domain.YelpBusiness;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.beans.Review;
import com.dalbevio.places.PlaceItem;
import com.dalbevio.utils.Utils;

import common.util.JacksonUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BizDetailsActivity extends Activity {

	private static final String TAG = "BizDetailsActivity";
	private SocialraysLbsApplication application;
	private String name;
	/**
	 * Set from KEY_ID in loadData, -1 when the extra is absent; it is sent as restaurantId and
	 * used as the draft place id.
	 */
	private int bizId;
	/**
	 * Created in onCreate before loadData starts the background task that uses it through
	 * fetchFirstItem.
	 */
	private IYelpReviewFetcher fetcher;

	/**
	 * Keys the launching intent supplies; loadData and fetchFirstItem read them, and the More
	 * reviews link forwards the whole extras bundle to YelpReviewActivity.
	 */
	public static final String KEY_NAME = "com.socialrays.android.name";
	public static final String KEY_ENGLISH_NAME = "com.socialrays.android.englishName";
	public static final String KEY_ID = "com.socialrays.android.id";
	public static final String KEY_CATEGORY = "com.socialrays.android.category";
	public static final String KEY_REVIEW_COUNT = "com.socialrays.android.reviewcount";
	public static final String KEY_PHONE = "com.socialrays.android.phone";
	public static final String KEY_DISTANCE = "com.socialrays.android.distance";
	public static final String KEY_ADDRESS = "com.socialrays.android.address";
	public static final String KEY_RATING = "com.socialrays.android.rating";
	public static final String KEY_LONGITUDE = "com.socialrays.android.longitude";
	public static final String KEY_LATITUDE = "com.socialrays.android.latitude";

	// The yelp business
	private YelpBusiness business;

	/**
	 * English name; it is used as the share subject and headline when name is empty.
	 */
	private String eName;

	private String address;

	private String phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (SocialraysLbsApplication) getApplication();
		fetcher = new YelpReviewFetcher();
		setContentView(R.layout.biz_details_review);
		// Handlers are wired before loadData, but they read name and bizId only when clicked, by
		// which time loadData has set them.
		setEventHandlers();
		loadData();
	}

	private void setEventHandlers() {
		// Draft review
		final ImageView draftReview = (ImageView) findViewById(R.id.BizReviewIcon);
		draftReview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The draft screen gets a PlaceItem carrying only id and name, serialized to JSON
				// under ReviewDraftActivity.INPUT_KEY.
				PlaceItem place = new PlaceItem();
				place.setId(Long.valueOf(bizId));
				place.setName(name);
				BizDetailsActivity.this.startActivity(new Intent(
						BizDetailsActivity.this, ReviewDraftActivity.class)
						.putExtra(ReviewDraftActivity.INPUT_KEY, JacksonUtil.toJson(place)));
			}
		});

		// Share link
		final ImageView shareIcon = (ImageView) findViewById(R.id.BizShareIcon);
		shareIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						Utils.isEmpty(name) ? eName : name);
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						createSharingMessage());
				startActivity(Intent.createChooser(sendIntent, "Share with"));
			}
		});
	}

	/**
	 * Three lines follow the header: display name (English name when name is empty), address and
	 * phone; a null address or phone prints as "null" through String.format.
	 */
	protected String createSharingMessage() {
		return String.format("I'd like to share with you:\n%s\n%s\n%s", Utils.isEmpty(name) ? eName : name,
				address, phone);
	}

	/**
	 * Sends a new rating to the server and shows the returned rating.
	 *
	 * @param rating the rating
	 */
	private void setNewRating(final float rating) {
		// Returns the server's rating, or null on a non-OK status or on a caught network or JSON
		// error, so onPostExecute leaves the bar unchanged.
		new AsyncTask<Void, Void, Float>() {
			// sent off the UI thread; the bar is set in onPostExecute
			@Override
			protected Float doInBackground(Void... params) {
				HttpClient httpclient = new DefaultHttpClient();
				// The session id travels in the URL query as JSESSIONID, while user name,
				// restaurant id and rating go in the form-encoded body.
				HttpPost httppost = new HttpPost(
						GlobalData
								.getFullUrl("/resturantResources/rating?JSESSIONID="
										+ SocialraysLbsApplication.getSessionId()));
				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs
							.add(new BasicNameValuePair("UserName", application.getUserName()));
					nameValuePairs
							.add(new BasicNameValuePair("restaurantId", "" + bizId));
					// String concatenation of the float, e.g. 3.5 is sent as "3.5".
					nameValuePairs
							.add(new BasicNameValuePair("rate", ""+rating));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					SRLog.d(TAG, "Before executing sending new rating"
							+ ", restaurantId:" + bizId);
					HttpResponse response = httpclient.execute(httppost);
					SRLog.d(TAG, "After executing sending new rating"
							+ ", status code:" + response.getStatusLine().getStatusCode());
			
					// The entity is read once here, before the status check, because its stream
					// can be consumed only once; the OK branch reuses this string.
					String dbgRspStr = EntityUtils.toString(response.getEntity());
					SRLog.d(TAG, "Response:" + dbgRspStr);
			
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// The entity stream has already been consumed above
						String rspStr = dbgRspStr;
						SRLog.d(TAG, "----------------------\n" + rspStr);

						JSONObject json = new JSONObject(rspStr);
						// Expects a JSON object with a numeric rating field; a missing field or
						// non-JSON body throws JSONException, caught below.
						return (float) json.getDouble("rating");
					}
				} catch (ClientProtocolException e) {
					Log.i(TAG, "Failed when set new rating:" + e.getMessage());
			
				} catch (IOException e) {
					Log.i(TAG, "Failed when set new rating:" + e.getMessage());
				} catch (JSONException e) {
					Log.i(TAG, "Failed when set new rating:" + e.getMessage());
				}
				// Reached for any status other than 200 or after a caught exception.
				return null;
			}

			@Override
			protected void onPostExecute(Float newRating) {
				// Runs on the UI thread; on null the bar keeps its earlier value.
				if (newRating != null) {
					RatingBar ratingBar = (RatingBar) findViewById(R.id.BizRatingBar);
					ratingBar.setRating(newRating);
				}
			}
		}.execute();
	}
	
	private void loadData() {
		Intent intent = getIntent();

		// Name
		name = intent.getStringExtra(KEY_NAME);
		setTitle(name);
		// id
		bizId = intent.getIntExtra(KEY_ID, -1);

		// English name
		eName = intent.getStringExtra(KEY_ENGLISH_NAME);
		TextView view = (TextView) findViewById(R.id.BizEngName);
		// The English-name row is removed from layout when the extra is null or empty, so no blank
		// line is left.
		if (Utils.isEmpty(eName)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(eName);
		}
		// Category
		view = (TextView) findViewById(R.id.BizCategory);
		view.setText(intent.getStringExtra(KEY_CATEGORY));

		// Rating
		final View ratingStrip = findViewById(R.id.BizRatingBarStrip);
		// Tapping the strip opens a dialog holding a fresh RatingBar; OK sends its value through
		// setNewRating, and Cancel only closes the dialog.
		ratingStrip.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final RatingBar eRatingBar = new RatingBar(BizDetailsActivity.this);
				
				new AlertDialog.Builder(BizDetailsActivity.this)
					.setTitle(R.string.BizRatingTitle)
					.setView(eRatingBar)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setNewRating(eRatingBar.getRating());
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
			}
		});
		
		((RatingBar) findViewById(R.id.BizRatingBar)).setRating(intent.getFloatExtra(KEY_RATING, 0));
		// Review count defaults to 0, shown as "0 reviews".
		view = (TextView) findViewById(R.id.BizRatingCount);
		view.setText(intent.getIntExtra(KEY_REVIEW_COUNT, 0) + " reviews");
		// Distance
		view = (TextView) findViewById(R.id.BizDistance);
		// Two-decimal rounding, e.g. 1.234 shows as "1.23 mi"; a missing extra shows 0.00.
		view.setText(String.format("%.2f mi",
				intent.getFloatExtra(KEY_DISTANCE, 0)));

		// Phone
		phone = intent.getStringExtra(KEY_PHONE);
		view = (TextView) findViewById(R.id.BizPhone);
		view.setText(phone);
		// Turns phone numbers in the text into tappable links.
		Linkify.addLinks(view, Linkify.PHONE_NUMBERS);

		// Address
		address = intent.getStringExtra(KEY_ADDRESS);
		view = (TextView) findViewById(R.id.BizAddress);
		view.setText(address);
		Linkify.addLinks(view, Linkify.MAP_ADDRESSES);

		view = (TextView) findViewById(R.id.BizAddressDir);
		// Styled as a link; the href is only for appearance, since the click listener below does
		// the work.
		view.setText(Html.fromHtml("<a href='#'>Direction</a>"));
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Builds a directions query on the maps host with the address as daddr, encoded by
				// appendQueryParameter, and hands it to ACTION_VIEW so whatever handles the URL
				// opens it.
				Uri gmmIntentUri = new Uri.Builder()
						.scheme("http")
						.authority("maps.google.com")
						.encodedPath("maps")
						.appendQueryParameter("f", "d")
						.appendQueryParameter("daddr", address)
						.build();

				Intent mapIntent = new Intent(Intent.ACTION_VIEW)
						.setData(gmmIntentUri);
				startActivity(mapIntent);
			}
		});

		new AsyncTask<Void, Void, Void>() {
			// the lookup runs off the UI thread; the reviews are listed when it returns
			@Override
			protected Void doInBackground(Void... params) {
				try {
					fetchFirstItem();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void empty) {
				// Setup reviews
				LinearLayout layout = (LinearLayout) findViewById(R.id.BizYelpReviewContainer);
				// A null business, from a failed or empty lookup, leaves the review container
				// empty.
				if (business != null) {
			
					List<com.dalbevio.beans.Review> reviews = business.getReviews();

					for (com.dalbevio.beans.Review review : reviews) {
						LinearLayout reviewContainer = (LinearLayout) LayoutInflater
								.from(BizDetailsActivity.this).inflate(R.layout.biz_review_row, layout,
										false);
						TextView reviewPerson = (TextView) reviewContainer
								.findViewById(R.id.yelp_review_person);
						reviewPerson.setText(review.getUserName());

						RatingBar yelpReviewRatingbar = (RatingBar) reviewContainer
								.findViewById(R.id.BizRatingBar);
						yelpReviewRatingbar.setRating((float) review.getRating());

						TextView reviewTimeView = (TextView) reviewContainer
								.findViewById(R.id.BizReviewTime);
						// Each review date is shown as year-month-day, e.g. 2-digit month and day
						// with dashes.
						reviewTimeView.setText(new SimpleDateFormat("yyyy-MM-dd")
								.format(review.getDate()));

						TextView reviewMessage = (TextView) reviewContainer
								.findViewById(R.id.yelp_review_message_excerpt);
						reviewMessage.setText(review.getTextExcerpt());
						layout.addView(reviewContainer);
					}

					// The More reviews link is added only when at least one row was shown.
					if (!reviews.isEmpty()) {
						TextView more = new TextView(BizDetailsActivity.this);
						more.setText(Html.fromHtml("<a href='#'>More reviews...</a>"));
						more.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// putExtras copies every extra of this activity's intent, so the
								// review screen sees the same KEY_* values.
								startActivity(new Intent(BizDetailsActivity.this, YelpReviewActivity.class)
										.putExtras(getIntent()));
							}
						});
						layout.addView(more);
					}
				} // end business not null
			}
		}.execute();
	}

	/**
	 * Builds the lookup parameters from the same extras: name in the constructor, latitude and
	 * longitude defaulting to 0 when absent, then address and phone; it writes business, which
	 * onPostExecute reads afterwards.
	 */
	private void fetchFirstItem() {

		RestaurantParameter paras = new RestaurantParameter(getIntent()
				.getStringExtra(KEY_NAME));
		paras.setLatitude(getIntent().getDoubleExtra(KEY_LATITUDE, 0d));

		paras.setLongtitude(getIntent().getDoubleExtra(KEY_LONGITUDE, 0d));

		paras.setAddress(getIntent().getStringExtra(KEY_ADDRESS));
		paras.setPhone(getIntent().getStringExtra(KEY_PHONE));
		// Run from loadData's task, which builds the review list only after it returns.
		business = fetcher.fetchRestaurants(paras);
	}
}
