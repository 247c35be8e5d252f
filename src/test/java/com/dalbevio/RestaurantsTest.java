/*
 * Drives the app's restaurant screens end to end under Robolectric. Each test logs in a newly made
 * user through TestSupport, fakes a location or an address, and builds each next activity from the
 * intent the previous screen started, using TestSupport.waitFor before asserting on anything
 * loaded in the background. KnownPlaces replaces the platform Geocoder in the tests that enable
 * it, so forward and reverse lookups resolve against four fixed places. The helpers below create
 * and join groups over HTTP with the application's session cookie, save an address on the My
 * location screen, and tap map points by projecting coordinates to pixels.
 */
package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import com.dalbevio.activities.ListRestaurantsActivity;
import com.dalbevio.android.YelpReviewActivity;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.GroupMembersActivity;
import com.dalbevio.groups.activity.MembersMapActivity;
import com.dalbevio.groups.activity.RestaurantsMapActivity;
import com.dalbevio.places.PlaceActivity;

/**
 * The Robolectric runner supplies the shadows used throughout: started intents, dialogs, toasts,
 * location and the main looper.
 */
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
		// The location must be set before the list activity is built, because its start reads the
		// last known fix.
		setLocation(LAT, LNG);

		// setup() runs create, start and resume, so the first load runs at the default radius,
		// shown as 0.5 Miles.
		RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
		TextView distance = (TextView) list.findViewById(R.id.DistanceText);
		assertEquals("0.5 Miles", distance.getText().toString());
		final ListView rows = (ListView) list.findViewById(R.id.RestaurantListView);
		// The adapter is set once results arrive, so the loop below starts from a loaded list.
		TestSupport.waitFor(() -> rows.getAdapter() != null);
		int before = 0;
		// Walks every radius step in order, picking item i in the dialog each time, then checks
		// the rows ascend by distance, stay inside the radius and never get fewer as the radius
		// grows.
		for (int i = 0; i < RestaurantListActivity.MileSteps.length; i++) {
			distance.performClick();
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog lists MileSteps in the same order, with " Miles" appended, so item i
			// matches step i.
			assertEquals(RestaurantListActivity.MileSteps[i] + " Miles", shadowOf(choice).getItems()[i].toString());
			shadowOf(choice).clickOnItem(i);
			assertEquals(RestaurantListActivity.MileSteps[i] + " Miles", distance.getText().toString());
			TestSupport.waitFor(() -> rows.getAdapter() != null);
			double radius = Double.parseDouble(RestaurantListActivity.MileSteps[i]);
			double last = 0;
			for (int r = 0; r < rows.getAdapter().getCount(); r++) {
				View row = rows.getAdapter().getView(r, null, rows);
				String mi = text(row, R.id.RestaurantDistance);
				// The last three characters are dropped before parsing, so the distance text must
				// end in a three-character suffix after the number.
				double d = Double.parseDouble(mi.substring(0, mi.length() - 3));
				// 0.005 of slack covers rounding in the shown figure: at a 0.5 radius, a row
				// showing 0.505 still passes. The d >= last check enforces ascending order.
				assertTrue(mi, d >= last && d <= radius + 0.005);
				// Rows are numbered from 1, so row r must start with "r+1. ".
				assertTrue(text(row, R.id.RestaurantName).startsWith((r + 1) + ". "));
				last = d;
			}
			// before holds the previous step's count. A wider radius may add rows but must not
			// drop any.
			assertTrue(rows.getAdapter().getCount() >= before);
			before = rows.getAdapter().getCount();
		}
		// At the widest step the data set yields 13 restaurants.
		assertEquals(13, before);


		// the nearest one, as the list shows it
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("1. 湘园小馆", text(first, R.id.RestaurantName));
		// The click records the started intent on the shadow activity, and getNextStartedActivity
		// pops it.
		rows.performItemClick(first, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		// Built from the popped intent, so the details screen gets the extras the list put on it.
		BizDetailsActivity biz = Robolectric.buildActivity(BizDetailsActivity.class, open).setup().get();
		assertEquals("湘园小馆", biz.getTitle().toString());
		assertEquals("Hunan Garden", text(biz.getWindow().getDecorView(), R.id.BizEngName));
		assertEquals("512 Kearny St, San Francisco, CA 94108", text(biz.getWindow().getDecorView(), R.id.BizAddress));
		final RatingBar bar = (RatingBar) biz.findViewById(R.id.BizRatingBar);
		// The wide tolerance accepts any rating within 0.26 of 4.2.
		assertEquals(4.2f, bar.getRating(), 0.26f);

		// Yelp reviews, then all of them on their own screen
		final LinearLayout yelp = (LinearLayout) biz.findViewById(R.id.BizYelpReviewContainer);
		// Reviews arrive in the background, so the container is empty until they load.
		TestSupport.waitFor(() -> yelp.getChildCount() > 0);
		assertEquals(3, yelp.getChildCount());
		String reviewer = text(yelp.getChildAt(0), R.id.yelp_review_person);
		// Clicking the third child starts YelpReviewActivity. The full list there has two entries,
		// one fewer than the container's children.
		yelp.getChildAt(2).performClick();
		Intent more = shadowOf(biz).getNextStartedActivity();
		assertEquals(YelpReviewActivity.class.getName(), more.getComponent().getClassName());
		final YelpReviewActivity reviews = Robolectric.buildActivity(YelpReviewActivity.class, more).setup().get();
		TestSupport.waitFor(() -> reviews.getListView().getAdapter() != null);
		ListAdapter adapter = reviews.getListView().getAdapter();
		assertEquals(2, adapter.getCount());
		// The first reviewer must be the same on both screens.
		assertEquals(reviewer, text(adapter.getView(0, null, reviews.getListView()), R.id.yelp_review_person));

		// rate it: the bar shows the new average
		biz.findViewById(R.id.BizRatingBarStrip).performClick();
		// The rating dialog's content view is a RatingBar, so setting it stands in for the user's
		// choice.
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) shadowOf(rate).getView()).setRating(5);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The posted rating changes the server's average, and the bar updates only after the
		// reply.
		TestSupport.waitFor(() -> bar.getRating() > 4.2f);
		assertEquals(4.6f, bar.getRating(), 0.26f);
		assertTrue(bar.getRating() > 4.2f);

		// share
		biz.findViewById(R.id.BizShareIcon).performClick();
		// The started intent wraps the real ACTION_SEND in EXTRA_INTENT, as Intent.createChooser
		// does.
		Intent share = shadowOf(biz).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I'd like to share with you:\n湘园小馆\n512 Kearny St, San Francisco, CA 94108\n4155550111",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// directions
		biz.findViewById(R.id.BizAddressDir).performClick();
		// Directions open an ACTION_VIEW whose daddr parameter carries the address as the
		// destination.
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
		// The thank-you dialog appears only after the save finishes, so the test waits for it to
		// show.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Thanks for your contribution.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Reads the stored reviews back from the server and checks that both the title and this
		// user's name are present.
		String posted = TestSupport.http("GET", "/place/reviews/1", null, null);
		assertTrue(posted, posted.contains("Good dumplings") && posted.contains(name));
	}

	@Test
	public void checkInListsRestaurantsByRadiusAndComesBack() throws Exception {
		TestSupport.login(TestSupport.newUser("chk"));
		setLocation(LAT, LNG);

		CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class).setup().get();
		// The field shows the fix as Double strings: 37.7935 and -122.4050 become "37.7935,
		// -122.405".
		assertEquals(LAT + ", " + LNG, text(checkIn.getWindow().getDecorView(), R.id.location));
		Spinner radius = (Spinner) checkIn.findViewById(R.id.distance);
		assertEquals("1 Miles", radius.getSelectedItem());
		// Index 4 is the 2-mile entry, which the extra below confirms as "2".
		radius.setSelection(4);
		checkIn.findViewById(R.id.Button01).performClick();
		Intent listIntent = shadowOf(checkIn).getNextStartedActivity();
		assertEquals("2", listIntent.getStringExtra("Mile"));
		// Check-in finishes itself once it hands off to the list.
		assertTrue(checkIn.isFinishing());

		final ListRestaurantsActivity list = Robolectric.buildActivity(ListRestaurantsActivity.class, listIntent).setup().get();
		TestSupport.waitFor(() -> list.getListView().getAdapter() != null);
		ListAdapter rows = list.getListView().getAdapter();
		assertEquals(6, rows.getCount());
		double last = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			String row = rows.getItem(i).toString();
			// The distance follows the 9-character "Distance:" label.
			double d = Double.parseDouble(row.substring(row.indexOf("Distance:") + 9).trim());
			assertTrue(row, d >= last && d <= 2);
			last = d;
		}
		assertTrue(rows.getItem(0).toString().startsWith("湘园小馆\n512 Kearny St, San Francisco, CA 94108\nPhone:4155550111\nRate:"));
		// A click with no view still makes the activity copy that row's text into the selection
		// field.
		list.getListView().performItemClick(null, 1, rows.getItemId(1));
		assertEquals(rows.getItem(1), text(list.getWindow().getDecorView(), R.id.selection));

		// The back button starts a new CheckInActivity whose intent keeps the chosen radius, so
		// its spinner opens on 2 Miles.
		list.findViewById(R.id.Button02).performClick();
		Intent back = shadowOf(list).getNextStartedActivity();
		CheckInActivity again = Robolectric.buildActivity(CheckInActivity.class, back).setup().get();
		assertEquals("2 Miles", ((Spinner) again.findViewById(R.id.distance)).getSelectedItem());
	}

	@Test
	@Config(shadows = KnownPlaces.class)
	public void membersAndNearestRestaurantsOnMaps() throws Exception {
		// The far user creates the group and saves a Mountain View address. The near user then
		// joins and saves a San Francisco one, giving exactly the two members openMembers waits
		// for.
		TestSupport.outsideHosts();
		String far = TestSupport.newUser("far");
		TestSupport.login(far);
		String group = createGroup();
		typeAddress(KnownPlaces.MV_STREET);
		String me = TestSupport.newUser("near");
		TestSupport.login(me);
		join(group);
		typeAddress(KnownPlaces.SF_STREET);

		GroupMembersActivity members = openMembers(group);
		members.findViewById(R.id.mapshow).performClick();
		Intent mapIntent = shadowOf(members).getNextStartedActivity();
		assertEquals(MembersMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		final MembersMapActivity map = Robolectric.buildActivity(MembersMapActivity.class, mapIntent).setup().get();
		MapView view = (MapView) map.findViewById(R.id.map);
		// The members map carries one overlay once loaded.
		waitForOverlays(view, 1);
		// The tap uses the city coordinates, not the street's, and fills the info fields with the
		// member found there.
		tap(view, KnownPlaces.MV_LAT, KnownPlaces.MV_LNG);
		assertEquals(far, text(map.getWindow().getDecorView(), R.id.userName));
		assertEquals("Mountain View", text(map.getWindow().getDecorView(), R.id.address));
		tap(view, KnownPlaces.SF_LAT, KnownPlaces.SF_LNG);
		assertEquals(me, text(map.getWindow().getDecorView(), R.id.userName));

		members.findViewById(R.id.restaurant).performClick();
		Intent restIntent = shadowOf(members).getNextStartedActivity();
		RestaurantsMapActivity rest = Robolectric.buildActivity(RestaurantsMapActivity.class, restIntent).setup().get();
		view = (MapView) rest.findViewById(R.id.map);
		// The restaurants map carries two overlays once loaded.
		waitForOverlays(view, 2);
		// one of the ten nearest to the middle of the two members, drawn clear of the others
		tap(view, 37.4180, -122.0790);
		assertEquals("Shoreline Ramen", text(rest.getWindow().getDecorView(), R.id.userName));
		assertEquals("Distance: 14.68", text(rest.getWindow().getDecorView(), R.id.lastSeen));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void placeOnTheMap() throws Exception {
		TestSupport.serverUrl();
		String page = TestSupport.http("GET", "/KISS/place/category.jsp?c=Japanese&lat=37.42&lng=-122.08", null, null);
		// Pulls the coordinates from the first mapGeo('lat','lng') link on the category page. The
		// &#39; entity is turned back into an apostrophe first, or the pattern could not match.
		Matcher link = Pattern.compile("mapGeo\\('([-0-9.]+)','([-0-9.]+)'\\)").matcher(page.replace("&#39;", "'"));
		assertTrue(page, link.find());
		PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class).setup().get();
		WebView web = (WebView) places.findViewById(R.id.generalWebViewId);
		// The page's links call this interface, registered under "SocialRays". Calling mapGeo
		// directly does what a link tap would.
		PlaceActivity.SocialRaysJavascriptInterface js =
				(PlaceActivity.SocialRaysJavascriptInterface) shadowOf(web).getJavascriptInterface("SocialRays");
		js.mapGeo(link.group(1), link.group(2));
		Intent open = shadowOf(places).getNextStartedActivity();

		BasicMapActivity map = Robolectric.buildActivity(BasicMapActivity.class, open).setup().get();
		MapView view = (MapView) map.findViewById(R.id.basic_map);
		// Running queued work on the main looper lets the map lay out before it is drawn to a
		// bitmap. Native graphics mode is what makes the pixels real.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		int x = view.getWidth() / 2;
		int y = view.getHeight() / 2;
		// the marker stands on the place, in the middle of the map
		assertEquals(shot.getPixel(5, 5), shot.getPixel(x, y + 6));
		assertTrue(Color.green(shot.getPixel(x, y - 12)) > 2 * Color.red(shot.getPixel(x, y - 12)));
		assertEquals(shot.getPixel(5, 5), shot.getPixel(x + 30, y - 12));
	}

	@Test
	@Config(shadows = KnownPlaces.class)
	public void myLocationByAddressOrGpsAndOthersSeeIt() throws Exception {
		String owner = TestSupport.newUser("typed");
		TestSupport.login(owner);
		String group = createGroup();
		MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		EditText address = (EditText) my.findViewById(R.id.myAddress);
		// The address field stays hidden until the typed-address option is chosen.
		assertEquals(View.GONE, address.getVisibility());
		((RadioGroup) my.findViewById(R.id.my_location)).check(R.id.input);
		assertEquals(View.VISIBLE, address.getVisibility());
		my.findViewById(R.id.save).performClick();
		// Saving with an empty field only prompts for an address.
		assertEquals(my.getString(R.string.prompt_input_address), ShadowToast.getTextOfLatestToast());
		address.setText("Nowhere at all");
		// KnownPlaces finds no match for this text, so the save fails with the manual-address
		// message.
		saveAndWait(my, R.string.manual_address_fail);
		typeAddress(KnownPlaces.SF_STREET);

		// the member row shows the owner's place to another user
		String other = TestSupport.newUser("viewer");
		TestSupport.login(other);
		join(group);
		GroupMembersActivity members = openMembers(group);
		ListView rows = members.getListView();
		boolean seen = false;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (owner.equals(text(row, R.id.memberName))) {
				assertEquals("San Francisco", text(row, R.id.checkInAt));
				seen = true;
			}
		}
		assertTrue(seen);

		// the typed address is kept on this device; switch back to GPS
		my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		assertTrue(((RadioButton) my.findViewById(R.id.input)).isChecked());
		assertEquals(KnownPlaces.SF_STREET, text(my.getWindow().getDecorView(), R.id.myAddress));
		((RadioGroup) my.findViewById(R.id.my_location)).check(R.id.getByGps);
		// GPS mode needs a last known fix at save time.
		setLocation(LAT, LNG);
		saveAndWait(my, R.string.set_location_success);
		// Only the first recorded broadcast is checked: saving a location restarts the service.
		assertEquals("com.socialrays.intent.action.RESTART_SERVICE",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		assertTrue(((RadioButton) my.findViewById(R.id.getByGps)).isChecked());
	}

	/** A Geocoder that knows a few places (the platform's needs a network service). */
	@Implements(Geocoder.class)
	public static class KnownPlaces {
		/**
		 * Each street string is also a feature name in all(), so typing it exactly, in any case,
		 * geocodes to that place.
		 */
		static final String SF_STREET = "512 Kearny St, San Francisco";
		static final String MV_STREET = "1600 Amphitheatre Pkwy, Mountain View";
		static final double SF_LAT = 37.7749, SF_LNG = -122.4194, MV_LAT = 37.3861, MV_LNG = -122.0839;

		private static Address place(String name, String number, String street, String city, String zip,
				double lat, double lng) {
			Address a = new Address(Locale.US);
			a.setFeatureName(name);
			a.setSubThoroughfare(number);
			a.setThoroughfare(street);
			a.setLocality(city);
			a.setAdminArea("CA");
			a.setPostalCode(zip);
			a.setCountryName("United States");
			a.setLatitude(lat);
			a.setLongitude(lng);
			return a;
		}

		/**
		 * Builds new Address objects on every call. The two street entries serve forward lookups,
		 * and the two city entries give reverse lookups a city-level match.
		 */
		private static List<Address> all() {
			return Arrays.asList(place(SF_STREET, "512", "Kearny St", "San Francisco", "94108", 37.7936, -122.4046),
					place(MV_STREET, "1600", "Amphitheatre Pkwy", "Mountain View", "94043", 37.4220, -122.0841),
					place("San Francisco", null, null, "San Francisco", null, SF_LAT, SF_LNG),
					place("Mountain View", null, null, "Mountain View", null, MV_LAT, MV_LNG));
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			for (Address a : all()) {
				// Compares the trimmed input with each feature name, ignoring case. max is
				// ignored, and text that matches nothing returns an empty list.
				if (a.getFeatureName().equalsIgnoreCase(name.trim())) {
					found.add(a);
				}
			}
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Picks the nearest entry by plain distance in degrees, and the earlier entry wins a
			// tie. The result always holds exactly one address. For example, 37.7935, -122.4050
			// lies closest to the Kearny St entry at 37.7936, -122.4046.
			Address best = null;
			for (Address a : all()) {
				if (best == null || Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)
						< Math.hypot(best.getLatitude() - lat, best.getLongitude() - lng)) {
					best = a;
				}
			}
			return Arrays.asList(best);
		}
	}

	private static SocialraysLbsApplication app() {
		return (SocialraysLbsApplication) RuntimeEnvironment.getApplication();
	}

	private static String createGroup() throws Exception {
		// System.nanoTime gives each group a distinct name. The reply's guid identifies the group
		// in later requests.
		String reply = TestSupport.http("POST", "/group/create", app().getCookie(),
				"{\"name\":\"Lunch " + System.nanoTime() + "\",\"description\":\"\",\"groupType\":\"PUBLIC\"}");
		return new JSONObject(reply).getString("guid");
	}

	private static void join(String group) throws Exception {
		TestSupport.http("POST", "/group/request/" + group, app().getCookie(), "{}");
	}

	private static GroupMembersActivity openMembers(String group) throws Exception {
		// Waits until two members are listed, so callers must already have two users in the group
		// or the wait never succeeds.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
				.putExtra("group_id", group).putExtra("group_name", "Lunch").putExtra("size", 2)
				.putExtra("groupType", "PUBLIC");
		final GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return members.getListView().getAdapter().getCount() == 2;
			}
		});
		return members;
	}

	/** Types an address on the My location screen and saves it. */
	private static void typeAddress(String address) throws Exception {
		MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		((RadioGroup) my.findViewById(R.id.my_location)).check(R.id.input);
		((EditText) my.findViewById(R.id.myAddress)).setText(address);
		saveAndWait(my, R.string.set_location_success);
	}

	private static void saveAndWait(MyLocationActivity my, final int message) throws Exception {
		// Clearing earlier toasts means the wait below sees only the toast from this save, not one
		// left by a previous save.
		ShadowToast.reset();
		my.findViewById(R.id.save).performClick();
		final String expected = my.getString(message);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	private static void waitForOverlays(final MapView view, final int count) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A zero width means the map has not been laid out, so projecting a tap point
				// would not land on the drawn marker.
				return view.getOverlays().size() == count && view.getWidth() > 0;
			}
		});
	}

	/** A finger tap on the map where the point is drawn. */
	private static void tap(MapView view, double lat, double lng) {
		// GeoPoint takes microdegrees, and the cast truncates: 37.418 becomes 37418000.
		Point p = view.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), null);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A down and an up at the same pixel form a tap. Idling the looper then runs the handlers
		// that fill the info views.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		// Both providers get the same fix and are enabled, so the app finds a location whichever
		// one it asks. The current time keeps the fix from looking old.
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
