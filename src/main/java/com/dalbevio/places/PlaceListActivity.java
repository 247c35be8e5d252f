/*
 * Shows a paged list of nearby places for a category and optional search text. onCreate takes the
 * last known location or keeps default coordinates, reads the category and search text from the
 * intent, wires up the search button and row clicks, and starts SearchPlaceTask. The task shows a
 * progress dialog and clears the list, runs loadData off the UI thread, where CitySearch.search is
 * called and the server's review summaries are merged in, then installs a fresh PlaceItemAdaptor
 * over the static DATA array. Paging is driven by the page field: the last row shows previous and
 * next arrows that change page and rerun the task. Row images load through AsyncImageTask.
 */
package com.dalbevio.places;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.R;
import com.dalbevio.SRLog;
import com.dalbevio.android.util.WebServiceUtil;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.beans.ExternalId;
import com.dalbevio.beans.ExternalIdList;
import com.dalbevio.beans.PlaceBean;
import com.dalbevio.beans.PlaceBeanList;
import com.dalbevio.utils.SRMisc;

import common.util.JacksonUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaceListActivity extends Activity {

	private static String TAG = "PlaceList";
	public static final String CATEGORY_KEY = PlaceListActivity.class.getName() + ".CATEGORY";
	public static final String SEARCH_KEY = PlaceListActivity.class.getName() + ".SEARCH";

	/**
	 * Static, so results outlive a single activity instance; DATA is replaced as a whole by
	 * loadData on a background thread and read by the adaptor and the row-click handler on the UI
	 * thread.
	 */
	private static PlaceItem[] allData = new PlaceItem[0];
	private static PlaceItem[] DATA = allData;

	/**
	 * Search radii passed to CitySearch. Only onCreate sets CurrentMileStepIndex, always to
	 * InitRangeIndex, so every search here uses MileSteps[5] = 10.
	 */
	private static float[] MileSteps = new float[] {0.1f, 0.5f, 1f, 2f, 4f, 10f, 20f, 25f};
	private static final int InitRangeIndex = 5;
	private static int CurrentMileStepIndex = InitRangeIndex;
	private static final String UNIT = "Miles";
	/**
	 * Static helpers replaced on each onCreate; rows reuse the three decoded bitmaps.
	 */
	private static LayoutInflater inflater;
	private static Bitmap sampleImage;
	private static Bitmap prevImage, nextImage;

	private String category;
	private String search;
	private BaseAdapter dataAdaptor;
	/**
	 * Zero-based; getJson turns it into the service's one-based page number.
	 */
	private int page = 0;
	private int pageSize = 15; // a full page enables the next-page button

	/**
	 * Search origin used when no location is available; onCreate overwrites it with a known
	 * position.
	 */
	private double latitude = 37.422006, longitude = -122.084095;
	private ProgressDialog progressDialog;

	private SocialraysLbsApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_list);

		application = (SocialraysLbsApplication) getApplication();
		LocationManager locationManager = (LocationManager)
		    getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// Without a best provider the user is prompted and location stays null, so the default
		// coordinates are used.
		if(application.getBestLocationProvider() != null) {
			location = locationManager.getLastKnownLocation(application.getBestLocationProvider());
		} else {
			Toast.makeText(this, getResources().getString(R.string.location_prompt),
				       Toast.LENGTH_LONG).show();
		}
		if(location == null) {
			// Clears results left in the static DATA by an earlier instance; the search below
			// still runs, using the default coordinates.
			DATA = new PlaceItem[]{};
			SRLog.i(TAG, "No location found!");
		}
		if(location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		inflater = LayoutInflater.from(this);
		CurrentMileStepIndex = InitRangeIndex;
		sampleImage = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
		prevImage = BitmapFactory.decodeResource(getResources(), R.drawable.prev);
		nextImage = BitmapFactory.decodeResource(getResources(), R.drawable.next);

		category = getIntent().getStringExtra(CATEGORY_KEY);
		if(category != null) {
			((TextView) findViewById(R.id.PlacesListHeader)).setText(category);
		}

		search = getIntent().getStringExtra(SEARCH_KEY);
		if(search != null) {
			((TextView) findViewById(R.id.PlaceSearchEdit)).setText(search);
		}

		((TextView) findViewById(R.id.ProvidedBy)).setText(
				getResources().getString(R.string.ProvidedByCitySearch));

		Button searchButton = (Button) findViewById(R.id.PlaceSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// search is assigned before the blank check, so after a blank tap later paging
				// searches by category alone; a non-blank query restarts at page 0.
				search = ((TextView) findViewById(R.id.PlaceSearchEdit)).getText().toString();
				if(search != null && search.trim().length() != 0) {
					page = 0;
					new SearchPlaceTask().execute();
				}
			}
		});
		
		ListView v = (ListView) findViewById(R.id.PlaceListView);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes DATA directly, since the adaptor's row count is DATA.length.
				PlaceItem item = DATA[position];
				Intent intent = new Intent(PlaceListActivity.this, PlaceDetailsActivity.class);
				// The category is stored on the item before it is serialised to JSON for the
				// details screen, and the search origin travels as separate extras.
				item.setCategory(category);
				intent.putExtra(PlaceDetailsActivity.INPUT_KEY,
				    JacksonUtil.toJson(item));
				intent.putExtra(PlaceDetailsActivity.LATITUDE_KEY, latitude);
				intent.putExtra(PlaceDetailsActivity.LONGITUDE_KEY, longitude);
				startActivity(intent);
			}
		});

		new SearchPlaceTask().execute();
	}

	//should not block UI
	private void loadData(Context context) {
		// Runs on the SearchPlaceTask background thread; the null check keeps DATA non-null for
		// the adaptor.
		DATA = loadPlaces("guest123", latitude, longitude, getSearchDistance(), category, search);
		if(DATA == null) {
			DATA = new PlaceItem[]{};
		}
	}

	private float getSearchDistance() {
		return MileSteps[CurrentMileStepIndex];
	}


	
	// category and search text are joined into the search keywords
	private PlaceItem[] loadPlaces(String user, double lat, double lng, float radius,
			                       String category, String what) {
		// Example: category "Chinese" and text "Hunan" give "Chinese Hunan", encoded to
		// "Chinese%20Hunan"; a null category with text "pizza" gives " pizza" with a leading
		// space.
		String searchKeywords = (category == null ? "" : category);
		if(what != null && what.trim().length() > 0) {
			searchKeywords += " " + what;
		}
		searchKeywords = Uri.encode(searchKeywords); // encoded for the query string
		PlaceItem[] data = null;

		try {
			List<PlaceItem> search = CitySearch.search(lat, lng, radius,
					searchKeywords, page, pageSize);
			data = new PlaceItem[search.size()];
			for(int i=0; i<search.size(); i++) {
				data[i] = search.get(i);
			}
			
			// A failure in the merge is printed and the search results are returned as they are,
			// possibly partly merged, rather than discarded.
			try {
				// One ExternalId per result, holding its external id and source, posted to
				// /place/review-summary to fetch the app's own review figures.
				ExternalIdList idList = new ExternalIdList();
				idList.setList(new ArrayList<ExternalId>());
				for(PlaceItem pi : data) {
					ExternalId externalId = new ExternalId(); 
					idList.getList().add(externalId);
					externalId.setId(pi.getExternalId());
					externalId.setSrc(pi.getSource());
				}
				
				PlaceBeanList placeList = WebServiceUtil.post(
						"/place/review-summary", application.getCookie(), PlaceBeanList.class,
						idList);
				// merge our own review summary into the search results
				for(PlaceBean pb : placeList.getList()) {
					for(PlaceItem pi : data) {
						// A result and a summary match on both source and external id; the result
						// then takes the app's guid and adds the app's rating count to its own.
						if(pi.getSource().equals(pb.getSource()) &&
								pi.getExternalId().equals(pb.getExternalId())) {
							pi.setId(pb.getGuid());
							pi.setRatingCount(
									pi.getRatingCount() + pb.getNumOfRatings()
							);
							//average rating between systems
							if(pi.getRating() < 0.01 && pb.getNumOfRatings() > 0) {
								pi.setRating(pb.getRating() / pb.getNumOfRatings());
							} else if(pb.getRating() > 0.01) { //both systems have ratings
								float newRating = (
										pi.getRating() + 
										pb.getRating() / pb.getNumOfRatings()
								) / 2;
								pi.setRating(newRating);
							}
						}
					}
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		} catch(Exception e) {
			// Any search failure yields an empty array, so the list simply shows no rows.
			SRLog.i(TAG, e.getMessage());
			data = new PlaceItem[] {};
		}
		return data;
	}

	private String getFlavor() {
		return "Hunan";
	}

	private int getReviewCount() {
		return 100;
	}



	/**
	 * Creates the dialog only when none exists, so an overlapping task reuses it instead of
	 * stacking a second one.
	 */
	private void startProgressBar(String title, String message) {
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(this, title, message);
		}
		progressDialog.show();
	}

	private void stopProgressBar() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so the next startProgressBar creates a new dialog rather than reusing a
			// dismissed one.
			progressDialog = null;
		}
	}
	
	/**
	 * Params are ignored; every run reads the fields category, search, page and the coordinates as
	 * they are at that moment.
	 */
	private class SearchPlaceTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			startProgressBar(null, getResources().getString(R.string.searching));
			ListView v = (ListView) findViewById(R.id.PlaceListView);
			// Detaching the adapter keeps the list from drawing rows while DATA is being replaced
			// on the background thread.
			v.setAdapter(null);
		}

		@Override
		protected Void doInBackground(String... params) {
			loadData(PlaceListActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void empty) {
			stopProgressBar();
			ListView v = (ListView) findViewById(R.id.PlaceListView);
			// A new adaptor each time; it reads the static DATA, which loadData has just replaced.
			dataAdaptor = new PlaceItemAdaptor();
			v.setAdapter(dataAdaptor);
			v.requestFocus();
		}

	}

	/**
	 * Caches a row's subviews in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		RatingBar rating;
		TextView ratingCount;
		TextView address;
		TextView distance;
		TextView flavor;
		ImageView image;
		View next, prev;
	}

	class PlaceItemAdaptor extends BaseAdapter {

		@Override
		public int getCount() {
			return DATA.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the item; the click handler reads DATA itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final PlaceItem item = DATA[position];
			ViewHolder holder = null;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.place_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.PlaceName);
				holder.rating = (RatingBar) convertView.findViewById(R.id.PlaceRatingBar);
				holder.ratingCount = (TextView) convertView.findViewById(R.id.PlaceReviewsCount);
				holder.address = (TextView) convertView.findViewById(R.id.PlaceAddress);
				holder.distance = (TextView) convertView.findViewById(R.id.PlaceDistance);
				holder.image = (ImageView) convertView.findViewById(R.id.PlaceImage);
				holder.prev = convertView.findViewById(R.id.PlacePrev);
				holder.next = convertView.findViewById(R.id.PlaceNext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.name.setText(item.getName());
			holder.rating.setRating(item.getRating());
			holder.ratingCount.setText(item.getRatingCount() +
				getResources().getString(R.string.PlaceReviewLabel));
			holder.address.setText(item.getAddress());
			// Two decimals, e.g. a distance of 1.234 shows as "1.23 mile(s)".
			holder.distance.setText(String.format("%.2f mile(s)", item.getDistance()));
			if(item.getImage() != null) {
				holder.image.setVisibility(ImageView.VISIBLE);
				// The task's constructor tags the ImageView, which lets a later binding of this
				// recycled row overrule this load.
				new AsyncImageTask(holder.image).execute(item.getImage());
			} else {
				holder.image.setTag(null); // a recycled row drops its earlier image task
				holder.image.setImageBitmap(sampleImage);
			}

			// Arrows appear only on the last row. Previous is shown from page 1 on, and next only
			// when the page is full, e.g. 15 rows on page 0 show next only, while 9 rows on page 2
			// show previous only. With zero results no row is drawn, so neither arrow appears.
			try {
				//put the [next] and [previous] icons when view the last one
				if(position == DATA.length - 1) {
					if(page == 0) {
						holder.prev.setVisibility(View.INVISIBLE);
						holder.prev.setEnabled(false);
					} else {
						holder.prev.setVisibility(View.VISIBLE);
						((ImageView)holder.prev).setImageBitmap(prevImage);
						holder.prev.setEnabled(true);
						holder.prev.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cannot go below 0, since this listener is only set when page is
								// above 0.
								page--;
								new SearchPlaceTask().execute();
							}
						});
					}
					if(DATA.length == pageSize) {
						holder.next.setVisibility(View.VISIBLE);
						holder.next.setEnabled(true);
						((ImageView)holder.next).setImageBitmap(nextImage);
						holder.next.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								page++;
								new SearchPlaceTask().execute();
							}
						});
					} else {
						holder.next.setVisibility(View.INVISIBLE);
						holder.next.setEnabled(false);
					}
				} else {
					// A recycled row that was once the last one hides the arrows it may still
					// carry.
					holder.prev.setVisibility(View.INVISIBLE);
					holder.next.setVisibility(View.INVISIBLE);
				}
			} catch(Exception e) {
			}

			return convertView;
		}

	}

	// loads an image off the UI thread; only the view's latest task sets it
	static class AsyncImageTask extends AsyncTask<String, Void, Drawable> {
		/**
		 * The row view this task fills; it may be rebound to another item before the load
		 * finishes.
		 */
		private ImageView image = null;
		public AsyncImageTask(ImageView image) {
			this.image = image;
			// Tagging the view with this task makes any earlier task for the same view fail the
			// identity check in onPostExecute.
			image.setTag(this);
		}
		protected Drawable doInBackground(String... url) {
			try {
				// On failure null is returned, and if this is still the view's latest task the
				// image is cleared.
				return SRMisc.LoadImageFromWebOperations(url[0]);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(Drawable drawable) {
			// Example: a row rebound from item A to item B holds B's task in its tag, so A's task
			// finishing later leaves the image alone.
			if(image.getTag() == this) {
				image.setVisibility(ImageView.VISIBLE);
				image.setImageDrawable(drawable);
			}
		}
	}

}
