package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalbevio.android.YelpReviewActivity;

@RunWith(RobolectricTestRunner.class)
public class RestaurantsTest {
	/** Near two restaurants of San Francisco's Chinatown in the stand-in's data set. */
	private static final double LAT = 37.7935;
	private static final double LNG = -122.4050;

	@Test
	public void listByRadiusThenOpenRateShareDirectAndReview() throws Exception {
		TestSupport.outsideHosts();
		String name = TestSupport.newUser("rest");
		TestSupport.login(name);
		setLocation(LAT, LNG);

		RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
		TextView distance = (TextView) list.findViewById(R.id.DistanceText);
		assertEquals("0.5 Miles", distance.getText().toString());
		ListView rows = (ListView) list.findViewById(R.id.RestaurantListView);
		int before = 0;
		for (int i = 0; i < RestaurantListActivity.MileSteps.length; i++) {
			distance.performClick();
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(RestaurantListActivity.MileSteps[i] + " Miles", shadowOf(choice).getItems()[i].toString());
			shadowOf(choice).clickOnItem(i);
			assertEquals(RestaurantListActivity.MileSteps[i] + " Miles", distance.getText().toString());
			double radius = Double.parseDouble(RestaurantListActivity.MileSteps[i]);
			double last = 0;
			for (int r = 0; r < rows.getAdapter().getCount(); r++) {
				View row = rows.getAdapter().getView(r, null, rows);
				String mi = text(row, R.id.RestaurantDistance);
				double d = Double.parseDouble(mi.substring(0, mi.length() - 3));
				assertTrue(mi, d >= last && d <= radius + 0.005);
				assertTrue(text(row, R.id.RestaurantName).startsWith((r + 1) + ". "));
				last = d;
			}
			assertTrue(rows.getAdapter().getCount() >= before);
			before = rows.getAdapter().getCount();
		}
		assertEquals(13, before);


		// the nearest one, as the list shows it
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("1. 湘园小馆", text(first, R.id.RestaurantName));
		rows.performItemClick(first, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		BizDetailsActivity biz = Robolectric.buildActivity(BizDetailsActivity.class, open).setup().get();
		assertEquals("湘园小馆", biz.getTitle().toString());
		assertEquals("Hunan Garden", text(biz.getWindow().getDecorView(), R.id.BizEngName));
		assertEquals("512 Kearny St, San Francisco, CA 94108", text(biz.getWindow().getDecorView(), R.id.BizAddress));
		RatingBar bar = (RatingBar) biz.findViewById(R.id.BizRatingBar);
		assertEquals(4.2f, bar.getRating(), 0.26f);

		// Yelp reviews, then all of them on their own screen
		LinearLayout yelp = (LinearLayout) biz.findViewById(R.id.BizYelpReviewContainer);
		assertEquals(3, yelp.getChildCount());
		String reviewer = text(yelp.getChildAt(0), R.id.yelp_review_person);
		yelp.getChildAt(2).performClick();
		Intent more = shadowOf(biz).getNextStartedActivity();
		assertEquals(YelpReviewActivity.class.getName(), more.getComponent().getClassName());
		YelpReviewActivity reviews = Robolectric.buildActivity(YelpReviewActivity.class, more).setup().get();
		ListAdapter adapter = reviews.getListView().getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals(reviewer, text(adapter.getView(0, null, reviews.getListView()), R.id.yelp_review_person));

		// rate it: the bar shows the new average
		biz.findViewById(R.id.BizRatingBarStrip).performClick();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) shadowOf(rate).getView()).setRating(5);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4.6f, bar.getRating(), 0.26f);
		assertTrue(bar.getRating() > 4.2f);

		// share
		biz.findViewById(R.id.BizShareIcon).performClick();
		Intent share = shadowOf(biz).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I'd like to share with you:\n湘园小馆\n512 Kearny St, San Francisco, CA 94108\n4155550111",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// directions
		biz.findViewById(R.id.BizAddressDir).performClick();
		Intent map = shadowOf(biz).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("512 Kearny St, San Francisco, CA 94108", map.getData().getQueryParameter("daddr"));

		// write a review
		biz.findViewById(R.id.BizReviewIcon).performClick();
		Intent draft = shadowOf(biz).getNextStartedActivity();
		ReviewDraftActivity review = Robolectric.buildActivity(ReviewDraftActivity.class, draft).setup().get();
		((RatingBar) review.findViewById(R.id.ReviewRatingBar)).setRating(4);
		((EditText) review.findViewById(R.id.ReviewDraftTitle)).setText("Good dumplings");
		((EditText) review.findViewById(R.id.ReviewDraftText)).setText("Fast and hot.");
		review.findViewById(R.id.DraftReviewSave).performClick();
		assertEquals("Thanks for your contribution.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String posted = TestSupport.http("GET", "/place/reviews/1", null, null);
		assertTrue(posted, posted.contains("Good dumplings") && posted.contains(name));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(10);
			l.setTime(System.currentTimeMillis());
			shadow.setProviderEnabled(provider, true);
			shadow.setLastKnownLocation(provider, l);
		}
	}
}
