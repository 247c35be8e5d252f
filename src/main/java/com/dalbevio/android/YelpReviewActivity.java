/*
 * Looks up one business through the review fetcher, using the name, coordinates, address and phone
 * passed in the intent, and lists its reviews. onCreate runs the lookup on a background thread and
 * installs the adapter on the UI thread once it returns. The adapter reads the shared business
 * field at each call, so if the lookup throws and business stays null, it reports zero rows and
 * the empty view is shown.
 */
package com.dalbevio.android;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbevio.R;
import com.dalbevio.android.yelp.IYelpReviewFetcher;
import com.dalbevio.android.yelp.YelpReviewFetcher;
import com.dalbevio.android.yelp.domain.RestaurantParameter;
import com.dalbevio.android.yelp.domain.YelpBusiness;
import com.dalbevio.beans.Review;

import java.text.SimpleDateFormat;

public class YelpReviewActivity extends ListActivity {
	private static final String TAG = "YelpReviewActivity";
	/**
	 * Extra keys the starting intent must use; this screen reads name, latitude, longitude, phone
	 * and address.
	 */
	public static final String KEY_NAME = "com.socialrays.android.name";
	public static final String KEY_ENGLISH_NAME = "com.socialrays.android.englishName";
	public static final String KEY_LATITUDE = "com.socialrays.android.latitude";
	public static final String KEY_LONGITUDE = "com.socialrays.android.longitude";
	public static final String KEY_PHONE = "com.socialrays.android.phone";
	public static final String KEY_ADDRESS = "com.socialrays.android.address";
	private IYelpReviewFetcher fetcher = new YelpReviewFetcher();
	/**
	 * Null until fetchFirstItem succeeds; the adapter checks it before each use.
	 */
	private YelpBusiness business;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yelp_review);		
		// Shown in place of the list whenever the adapter reports zero rows.
		getListView().setEmptyView(findViewById(R.id.empty));
		
		new AsyncTask<Void, Void, Void>() {
			// the fetch runs off the UI thread; the list is filled when it returns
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
				// Installed after the background step ends, so the adapter sees whatever business
				// the fetch left behind.
				setListAdapter(new YelpReviewAdapter(YelpReviewActivity.this));
			}
		}.execute();
	}
	
	private void fetchFirstItem () {
		RestaurantParameter parameter = new RestaurantParameter(getIntent().getStringExtra(KEY_NAME));
		// Missing coordinate extras default to 0.
		parameter.setLatitude(getIntent().getDoubleExtra(KEY_LATITUDE, 0));
		parameter.setLongtitude(getIntent().getDoubleExtra(KEY_LONGITUDE, 0));
		parameter.setAddress(getIntent().getStringExtra(KEY_ADDRESS));
		parameter.setPhone(getIntent().getStringExtra(KEY_PHONE));
		
		business = fetcher.fetchRestaurants(parameter);
	}
	
	private class YelpReviewAdapter extends BaseAdapter {
		private Context mContext;

		public YelpReviewAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			// The row count is the number of reviews, or zero while no business is loaded.
			return business == null ? 0 : business.getReviews().size();
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Returns the position itself rather than the review; rows read the review straight from
		 * business.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			// Reuses a recycled row when given one and inflates yelp_review_row only otherwise.
			if (convertView == null) {
				tv = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.yelp_review_row, parent, false);
			} else {
				tv = (LinearLayout) convertView;
			}
			if (business != null) {
				Review r = business.getReviews().get(position);
				((TextView)tv.findViewById(R.id.yelp_review_person)).setText(r.getUserName());
				((TextView)tv.findViewById(R.id.yelp_review_rate)).setText(String.valueOf(r.getRating()));				
				((TextView)tv.findViewById(R.id.yelp_review_date)).setText(new SimpleDateFormat("yyyy-MM-dd").format(r.getDate()));
				((TextView)tv.findViewById(R.id.yelp_review_message_excerpt)).setText(r.getTextExcerpt());
			}

			return tv;
		}
	}
}
