/*
 * Runs the places screens under Robolectric as a user would: the coffee list with paging and
 * keyword search, a place's details and outbound links, check-ins with their rank dialogs and
 * limits, reviews, the per-user check-in report, and the category web page with its JavaScript
 * bridge. Before each test every location provider reports the same fixed position, so distances
 * and on-site checks come out the same each run. Most tests log in, open the coffee cell from the
 * home grid, wait for rows, then open a place by list position. The details controller opened last
 * is kept in a static field so a test can cycle its lifecycle to force a reload, and checks wait
 * on dialogs and adapters because the screens load in the background.
 */
package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.ProfileActivity;
import com.dalbevio.places.PlaceActivity;
import com.dalbevio.places.PlaceDetailsActivity;
import com.dalbevio.places.PlaceListActivity;
import com.dalbevio.places.UserPlaceRankListActivity;

/** Places and check-ins, run as a user does, against the stand-in server and Citysearch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	// the user stands at Redwood Bean Roasters (Citysearch 100204)
	private static final double LAT = 37.4196, LNG = -122.0855;
	/**
	 * Controller of the details screen that openPlace built most recently; the review test drives
	 * it from pause back to resume to make the screen reload.
	 */
	private static ActivityController<PlaceDetailsActivity> detailsController;

	@Before
	public void setUp() throws Exception {
		TestSupport.serverUrl();
		TestSupport.outsideHosts();
		// Every provider LocationManager lists gets the same last known fix, so whichever provider
		// the app asks, it sees LAT and LNG.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			Location here = new Location(provider);
			here.setLatitude(LAT);
			here.setLongitude(LNG);
			shadowOf(lm).setLastKnownLocation(provider, here);
		}
	}

	@Test
	public void coffeeSearchShowsNearbyRowsPageByPageAndByKeyword() throws Exception {
		PlaceListActivity list = openCoffeeList(TestSupport.newUser("pl"));
		assertEquals("Coffee shops", text(list, R.id.PlacesListHeader));
		ListView lv = (ListView) list.findViewById(R.id.PlaceListView);
		// The first page holds 15 rows; row 1 shows the rating, review count, address and distance
		// from the fixed position, in miles to two decimals.
		assertEquals(15, lv.getAdapter().getCount());
		View row = row(lv, 1);
		assertEquals("Bayshore Drip", text(row, R.id.PlaceName));
		assertEquals(4.0f, ((RatingBar) row.findViewById(R.id.PlaceRatingBar)).getRating(), 0.01);
		assertEquals("2 reviews", text(row, R.id.PlaceReviewsCount));
		assertEquals("2450 Bayshore Pkwy, Mountain View, CA 94043", text(row, R.id.PlaceAddress));
		assertEquals("0.52 mile(s)", text(row, R.id.PlaceDistance));

		// Only the last row carries the paging controls; with results left, next is visible there.
		View last = row(lv, 14);
		assertEquals(View.VISIBLE, last.findViewById(R.id.PlaceNext).getVisibility());
		last.findViewById(R.id.PlaceNext).performClick();
		// The second page has a single row, where next is INVISIBLE rather than GONE and prev is
		// shown.
		lv = waitForRows(list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Fremont Avenue Cafe", text(row(lv, 0), R.id.PlaceName));
		assertEquals(View.INVISIBLE, row(lv, 0).findViewById(R.id.PlaceNext).getVisibility());
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.PlacePrev).getVisibility());

		((EditText) list.findViewById(R.id.PlaceSearchEdit)).setText("roast");
		list.findViewById(R.id.PlaceSearch).performClick();
		lv = waitForRows(list);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Redwood Bean Roasters", text(row(lv, 0), R.id.PlaceName));
		assertEquals("Rengstorff Roastery", text(row(lv, 1), R.id.PlaceName));

		// the whole term reaches the search, "&" and what follows too: no place has every word
		((EditText) list.findViewById(R.id.PlaceSearchEdit)).setText("Castro & Murphy");
		list.findViewById(R.id.PlaceSearch).performClick();
		assertEquals(0, waitForRows(list).getAdapter().getCount());
	}

	@Test
	public void openingAPlaceShowsDetailsReviewsOwnerMessageAndLinks() throws Exception {
		PlaceDetailsActivity details = openPlace(openCoffeeList(TestSupport.newUser("pd")), 0);
		assertEquals("Coffee shops - Redwood Bean Roasters", details.getTitle().toString());
		assertEquals("6505550204", text(details, R.id.PlacePhone));
		assertTrue(text(details, R.id.OwnerMessage).contains("Beans roasted in-house every morning."));
		LinearLayout cs = (LinearLayout) details.findViewById(R.id.PlaceYelpReviewContainer);
		assertEquals(1, cs.getChildCount());
		// The review line joins title and author with non-breaking spaces, turned into plain
		// spaces before comparing.
		assertEquals("Work-friendly   by latteart", text(cs.getChildAt(0), R.id.yelp_review_person)
				.replace('\u00a0', ' '));
		// No reviews from this app exist yet, so its review container is hidden.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.DalbevioReviewContainer).getVisibility());

		// Each link button starts a view intent whose data is the place's external page built from
		// the same id; directions go through an intent whose daddr parameter is the place's
		// address.
		details.findViewById(R.id.CitysearchProfileIcon).performClick();
		assertEquals("http://www.citysearch.com/profile/100204?publisher=YOUR_PUBLISHER_ID",
				shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.CitysearchMenuIcon).performClick();
		assertEquals("http://www.citysearch.com/menu/100204?publisher=YOUR_PUBLISHER_ID",
				shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.CitysearchMapIcon).performClick();
		assertEquals("http://www.citysearch.com/map/100204?publisher=YOUR_PUBLISHER_ID",
				shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.PlaceAddressDir).performClick();
		assertEquals("401 Bryant St, Mountain View, CA 94041",
				shadowOf(details).getNextStartedActivity().getData().getQueryParameter("daddr"));
	}

	@Test
	public void checkInShowsRankBadgeAndMakesCommanderThenIntervalStopsTheNext() throws Exception {
		String name = TestSupport.newUser("pc");
		PlaceDetailsActivity details = openPlace(openCoffeeList(name), 0);
		// The first check-in at the nearest place counts as on-site: one on-site, none off-site,
		// the lowest rank and level, a next-check-in note and the first badge.
		Dialog dialog = checkIn(details);
		assertEquals("1", text(dialog.findViewById(R.id.UPROnsites)));
		assertEquals("0", text(dialog.findViewById(R.id.UPROffsites)));
		assertEquals("Private", text(dialog.findViewById(R.id.UPRRank)));
		assertEquals("Soldier", text(dialog.findViewById(R.id.UPRLevel)));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.UPRNextCheckin).getVisibility());
		assertEquals(R.drawable.badge_1_96x96, badge(dialog.findViewById(R.id.UPRImage)));

		// OK closes the dialog and reloads the details, where the user is now commander with
		// matching counts and badge.
		dialog.findViewById(R.id.UPROk).performClick();
		waitForDetails(details);
		assertEquals(name, text(details, R.id.CommanderInChiefName));
		assertEquals("On-Site checkins: 1\nOff-Site checkins: 0", text(details, R.id.NumberOfCheckins));
		assertEquals(R.drawable.badge_1_96x96, badge(details.findViewById(R.id.ProfileRankImage)));

		// A second check-in right away is refused with the waiting interval.
		checkIn(details);
		assertEquals("Check-In Failed!\nYou can't check in because you need to wait 10 minutes before check in"
				+ " on-site to another place, the remaining time is 10 minutes.", alertMessage());
	}

	@Test
	public void offSiteCheckInsPastTheDailyLimitShowTheLimit() throws Exception {
		// Position 9 counts as off-site: each success adds one to the off-site count and shows no
		// next-check-in note, and the fourth in a day is refused.
		PlaceDetailsActivity details = openPlace(openCoffeeList(TestSupport.newUser("po")), 9);
		for (int i = 0; i < 3; i++) {
			Dialog dialog = checkIn(details);
			assertEquals(String.valueOf(i + 1), text(dialog.findViewById(R.id.UPROffsites)));
			assertEquals(View.INVISIBLE, dialog.findViewById(R.id.UPRNextCheckin).getVisibility());
			// checkIn waits for the latest dialog to be showing, so a dialog left open would end
			// the next wait before the new check-in answers.
			dialog.dismiss();
		}
		checkIn(details);
		assertEquals("Check-In Failed!\nYou can't check in because you have exceeded the off-site check-in"
				+ " limitation which is 3 times per day.", alertMessage());
	}

	@Test
	public void reviewIsSavedAndShownInDetailsAndListSummary() throws Exception {
		String name = TestSupport.newUser("pr");
		PlaceListActivity list = openCoffeeList(name);
		PlaceDetailsActivity details = openPlace(list, 6);
		assertEquals("Coffee shops - Castro Street Cafe", details.getTitle().toString());
		details.findViewById(R.id.PlaceReviewIcon).performClick();
		Intent draftIntent = shadowOf(details).getNextStartedActivity();
		ReviewDraftActivity draft = Robolectric.buildActivity(ReviewDraftActivity.class, draftIntent).setup().get();
		((RatingBar) draft.findViewById(R.id.ReviewRatingBar)).setRating(1);
		((EditText) draft.findViewById(R.id.ReviewDraftTitle)).setText("Too bitter");
		((EditText) draft.findViewById(R.id.ReviewDraftText)).setText("Burnt beans today.");
		// A one-star review is saved; the thanks dialog's OK finishes the draft once the looper
		// runs the posted work.
		AlertDialog thanks = save(draft);
		assertEquals("Thanks for your contribution.", shadowOf(thanks).getMessage().toString());
		thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(draft.isFinishing());

		// Cycling the stored controller reloads the details, which then list the new review under
		// this app's reviews with the new count and rating.
		detailsController.pause().stop().restart().start().resume();
		waitForDetails(details);
		LinearLayout ours = (LinearLayout) details.findViewById(R.id.DalbevioReviewContainer);
		assertEquals(1, ours.getChildCount());
		assertEquals("Too bitter   by " + name, text(ours.getChildAt(0), R.id.yelp_review_person)
				.replace('\u00a0', ' '));
		assertEquals("9 reviews", text(details, R.id.PlaceRatingCount));
		assertEquals(3.5f, ((RatingBar) details.findViewById(R.id.PlaceRatingBar)).getRating(), 0.01);

		// A new list built from the same intent shows the new count in the place's row; its rating
		// there is 2.5 while the details show 3.5, and both are asserted as they are.
		list = Robolectric.buildActivity(PlaceListActivity.class, list.getIntent()).setup().get();
		waitForRows(list);
		View row = row((ListView) list.findViewById(R.id.PlaceListView), 6);
		assertEquals("Castro Street Cafe", text(row, R.id.PlaceName));
		assertEquals("9 reviews", text(row, R.id.PlaceReviewsCount));
		assertEquals(2.5f, ((RatingBar) row.findViewById(R.id.PlaceRatingBar)).getRating(), 0.01);

		// a place opened while the server can't be reached: its links do nothing, and the server
		// then refuses a review of the unknown place, which the draft shows as a failure
		GlobalData.SERVER_URL = "http://localhost:1/ws";
		// The place is opened while the server cannot be reached and the server is restored right
		// after, so the link clicks below start nothing while the draft's save does reach the
		// server.
		details = openPlace(list, 4);
		TestSupport.serverUrl();
		details.findViewById(R.id.CitysearchProfileIcon).performClick();
		details.findViewById(R.id.CitysearchMapIcon).performClick();
		assertNull(shadowOf(details).getNextStartedActivity());
		details.findViewById(R.id.PlaceReviewIcon).performClick();
		draft = Robolectric.buildActivity(ReviewDraftActivity.class, shadowOf(details).getNextStartedActivity())
				.setup().get();
		((RatingBar) draft.findViewById(R.id.ReviewRatingBar)).setRating(4);
		// The four-star save gets the failure text in its dialog.
		assertEquals("Service not available. Please try later.", shadowOf(save(draft)).getMessage().toString());
	}

	@Test
	public void loggedOutUserIsAskedToLogInToReviewOrCheckIn() throws Exception {
		// With null, openCoffeeList signs a fresh user in and out, then opens the list straight
		// from an intent carrying only the category.
		PlaceDetailsActivity details = openPlace(openCoffeeList(null), 3);
		details.findViewById(R.id.PlaceReviewIcon).performClick();
		assertEquals(details.getString(R.string.login_prompt), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		details.findViewById(R.id.PlaceCheckInBtn).performClick();
		assertEquals(details.getString(R.string.login_prompt), ShadowToast.getTextOfLatestToast());
		// Neither tap starts an activity; both only show the login prompt.
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void checkInReportFromProfileListsPlacesWithRanksAndBadges() throws Exception {
		String name = TestSupport.newUser("pu");
		TestSupport.login(name);
		String cookie = ((SocialraysLbsApplication) RuntimeEnvironment.getApplication()).getCookie();
		// Posted straight to the server with the app's cookie: one check-in at coordinates close
		// to one place, then two farther from another, giving the on-site and off-site counts the
		// report shows.
		for (int i = 0; i < 3; i++) { // on-site, then off-site twice
			TestSupport.http("POST", "/checkin", cookie, "{\"latitude\":" + (i == 0 ? "37.3960" : "37.5")
					+ ",\"longitude\":" + (i == 0 ? "-122.0560" : "-122.3") + ",\"place\":{\"source\":\"CitySearch\","
					+ "\"externalId\":\"" + (i == 0 ? "100212" : "100213") + "\"}}");
		}
		// ProfileActivity is built for the logged-in user's own id; its total-check-ins control
		// then starts the report.
		Intent home = new Intent().putExtra("user", SocialraysLbsApplication.userId).putExtra("groupType", "0");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
				home.setClass(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
		profile.findViewById(R.id.ProfileTotalCheckin).performClick();
		Intent report = shadowOf(profile).getNextStartedActivity();
		final UserPlaceRankListActivity ranks = Robolectric.buildActivity(UserPlaceRankListActivity.class, report)
				.setup().get();
		final ListView lv = (ListView) ranks.findViewById(R.id.UserPlaceRankListView);
		// Waits only for an adapter to be set, since the report loads in the background.
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		// One row per place: on-site and off-site counts, rank, badge, and the last check-in time
		// as a three-letter month, day, four-digit year and a time with seconds.
		assertEquals("Total Check-Ins: 3", text(ranks, R.id.UserPlaceRankTotalCheckins));
		assertEquals(2, lv.getAdapter().getCount());
		View first = row(lv, 0);
		assertEquals("Whisman Cup", text(first, R.id.UPRPlaceName));
		assertEquals("1", text(first, R.id.UPROnsites));
		assertEquals("0", text(first, R.id.UPROffsites));
		assertEquals("Private", text(first, R.id.UPRRank));
		assertEquals(R.drawable.badge_1_96x96, badge(first.findViewById(R.id.UPRImage)));
		assertTrue(text(first, R.id.UPRLastCheckin).matches("\\w{3} \\d{1,2}, \\d{4} \\d\\d:\\d\\d:\\d\\d"));
		View second = row(lv, 1);
		assertEquals("University Avenue Espresso", text(second, R.id.UPRPlaceName));
		assertEquals("2", text(second, R.id.UPROffsites));
		// The place with only off-site check-ins has no rank, shown as N/A, and its badge is
		// hidden.
		assertEquals("N/A", text(second, R.id.UPRRank));
		assertEquals(View.INVISIBLE, second.findViewById(R.id.UPRImage).getVisibility());
	}

	@Test
	public void categoryPageOpensAndItsBridgeDialsAndMaps() throws Exception {
		PlaceActivity places = startFromHome(TestSupport.newUser("pw"), R.string.home_label_places, PlaceActivity.class);
		WebView web = (WebView) places.findViewById(R.id.generalWebViewId);
		String url = shadowOf(web).getLastLoadedUrl();
		// The category screen loads its page from the server; the page source is fetched directly
		// to confirm it calls the bridge's call and mapGeo.
		assertEquals(GlobalData.SERVER_URL + "/KISS/place/category.jsp", url);
		String page = TestSupport.http("GET", "/KISS/place/category.jsp?c=Chinese&lat=" + LAT + "&lng=" + LNG, null, null);
		assertTrue(page, page.contains("SocialRays.call(") && page.contains("SocialRays.mapGeo("));

		// The bridge registered as SocialRays reports the fixed latitude; call starts a dial
		// intent and mapGeo a map screen whose center extra is latitude and longitude on two
		// lines.
		PlaceActivity.SocialRaysJavascriptInterface bridge =
				(PlaceActivity.SocialRaysJavascriptInterface) shadowOf(web).getJavascriptInterface("SocialRays");
		assertEquals(LAT, bridge.getLatitude(), 1e-9);
		bridge.call("6505550204");
		Intent dial = shadowOf(places).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:6505550204", dial.getDataString());
		bridge.mapGeo("37.4196", "-122.0855");
		Intent map = shadowOf(places).getNextStartedActivity();
		assertEquals(BasicMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("37.4196\n-122.0855", map.getStringExtra(BasicMapActivity.CENTER_KEY));

		// the page's own links stay in this view; another site's link opens in the browser
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning false lets the view load the URL itself; true means the client handled it,
		// here by starting a view intent.
		assertFalse(client.shouldOverrideUrlLoading(web, GlobalData.SERVER_URL + "/KISS/place/category.jsp?c=Chinese"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.citysearch.com/profile/100204"));
		Intent browser = shadowOf(places).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.citysearch.com/profile/100204", browser.getDataString());
	}

	// ---- steps

	/** Logs in (or, with null, logs in and out) and opens the Coffee cell of the home screen. */
	private static PlaceListActivity openCoffeeList(String name) throws Exception {
		// The logged-out path skips the home screen and sets the category extra itself.
		if (name == null) {
			TestSupport.login(TestSupport.newUser("out"));
			TestSupport.logOff();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceListActivity.class)
					.putExtra(PlaceListActivity.CATEGORY_KEY, RuntimeEnvironment.getApplication().getString(R.string.coffee_store));
			PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class, intent).setup().get();
			waitForRows(list);
			return list;
		}
		PlaceListActivity list = startFromHome(name, R.string.home_label_coffee, PlaceListActivity.class);
		waitForRows(list);
		return list;
	}

	private static <T extends Activity> T startFromHome(String name, int label, Class<T> screen) throws Exception {
		Intent homeIntent = TestSupport.login(name);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.home_grid);
		// Scans every cell for the label's text; the last match wins, and the assertion below
		// fails the test when no cell carries it.
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (home.getString(label).equals(text(cell, R.id.home_icon_text))) {
				position = i;
			}
		}
		assertTrue(position >= 0);
		// performItemClick uses the position and id; no view is passed.
		grid.performItemClick(null, position, position);
		Intent next = shadowOf(home).getNextStartedActivity();
		// Checks the home grid started the expected screen before building that screen from its
		// intent.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static ListView waitForRows(final PlaceListActivity list) throws Exception {
		final ListView lv = (ListView) list.findViewById(R.id.PlaceListView);
		// Waits only for an adapter to be set; the row count is left to the caller.
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	private static PlaceDetailsActivity openPlace(PlaceListActivity list, int position) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.PlaceListView);
		// The shadow's performItemClick clicks by position without needing laid-out rows.
		shadowOf(lv).performItemClick(position);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Stored in detailsController so a test can drive this screen's lifecycle later.
		detailsController = Robolectric.buildActivity(PlaceDetailsActivity.class, intent).setup();
		PlaceDetailsActivity details = detailsController.get();
		waitForDetails(details);
		return details;
	}

	/** Taps check-in and waits for the rank or failure dialog. */
	private static Dialog checkIn(PlaceDetailsActivity details) throws Exception {
		details.findViewById(R.id.PlaceCheckInBtn).performClick();
		// Ends once the newest dialog is showing, so an older dialog still on screen would end it
		// early.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Taps save on the review draft and waits for the answer's dialog. */
	private static AlertDialog save(ReviewDraftActivity draft) throws Exception {
		draft.findViewById(R.id.DraftReviewSave).performClick();
		// Waits until an alert dialog exists and is showing.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForDetails(final PlaceDetailsActivity details) throws Exception {
		// Details count as ready when the check-in button exists and the most recent dialog exists
		// but is no longer showing.
		TestSupport.waitFor(() -> details.findViewById(R.id.PlaceCheckInBtn) != null
				&& ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	private static View row(ListView lv, int position) {
		// Asks the adapter for a fresh view with no recycled one, so no layout pass is needed.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int badge(View image) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) image).getDrawable();
		assertNotNull(d);
		// Robolectric records which resource a bitmap was decoded from, so the badge is identified
		// by drawable id; a missing drawable fails the assertion.
		return shadowOf(d.getBitmap()).getCreatedFromResId();
	}

	private static String alertMessage() {
		// Reads the message of the most recent alert dialog, where check-in failures appear.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
