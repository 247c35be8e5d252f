/*
 * Builds the home grid from three parallel arrays and routes each tap by its position in SCREENS.
 * A null entry logs off. The dating terms screen is started for a result, which is saved in the
 * default shared preferences. Every other screen starts directly, and the profile and coffee place
 * list get extras first. Log-off, from the last cell or from the options menu, stops the
 * background service, clears the application's cookie, user id and cached conversations, and
 * returns to LogonActivity.
 */
package com.dalbevio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevio.activities.SocialraysPreferenceActivity;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.chat.activity.ChatTabHostActivity;
import com.dalbevio.groups.activity.GroupsActivity;
import com.dalbevio.groups.activity.ProfileActivity;
import com.dalbevio.message.activity.MessageTabHostActivity;
import com.dalbevio.places.PlaceActivity;
import com.dalbevio.places.PlaceListActivity;
import com.dalbevio.service.DalbeVioService;
import com.dalbevio.share.picture.SharePictureGallery;

/**
 * The hub shown after login: a grid with one cell for each screen the user starts from here.
 */
public class HomeActivity extends Activity {
	/**
	 * Request code that onActivityResult checks to pick out the dating terms result.
	 */
	private static final int REQUEST_DATING_TERMS = 1;

	// Label, icon and screen of each cell, in grid order; a null screen is handled in onItemClick.
	private static final int[] LABELS = { R.string.home_label_groups, R.string.home_label_profile,
			R.string.home_label_messages, R.string.home_label_chat, R.string.home_label_online,
			R.string.home_label_stream_album, R.string.home_label_places, R.string.home_label_coffee,
			R.string.home_label_restaurant, R.string.CheckInBtn, R.string.home_label_myLocaton,
			R.string.home_label_help, R.string.home_label_dating, R.string.home_label_logoff };
	/**
	 * Must match LABELS and SCREENS in length and order: getCount uses LABELS.length, and the
	 * other two arrays are indexed by the same position.
	 */
	private static final int[] ICONS = { R.drawable.friends, R.drawable.ic_profile,
			R.drawable.message1, R.drawable.message, R.drawable.earth, R.drawable.ic_photo,
			R.drawable.flag, R.drawable.places48x48, R.drawable.dishdash, R.drawable.checkin48x48,
			R.drawable.blue_marker, R.drawable.alert_dialog_icon, R.drawable.calendar, R.drawable.logout };
	/**
	 * The last entry is null, so the log-off cell starts no screen.
	 */
	private static final Class<?>[] SCREENS = { GroupsActivity.class, ProfileActivity.class,
			MessageTabHostActivity.class, ChatTabHostActivity.class, ChatRoomsActivity.class,
			SharePictureGallery.class, PlaceActivity.class, PlaceListActivity.class,
			RestaurantListActivity.class, CheckInActivity.class, MyLocationActivity.class,
			HelpActivity.class, DatingTermsActivity.class, null };

	private SocialraysLbsApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		application = (SocialraysLbsApplication) getApplication();

		// The layout is shared with ChatRoomsActivity, whose search controls the hub does not use.
		findViewById(R.id.PlaceSearchEdit).setVisibility(View.GONE);
		findViewById(R.id.PlaceSearch).setVisibility(View.GONE);
		findViewById(R.id.advanced_search).setVisibility(View.GONE);

		GridView grid = (GridView) findViewById(R.id.home_grid);
		grid.setAdapter(new CellAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes SCREENS directly, e.g. position 9 gives
				// CheckInActivity.class and position 13 gives null.
				Class<?> screen = SCREENS[position];
				if (screen == null) {
					logOff();
				} else if (screen == DatingTermsActivity.class) {
					startActivityForResult(new Intent(HomeActivity.this, screen), REQUEST_DATING_TERMS);
				} else {
					Intent intent = new Intent(HomeActivity.this, screen);
					if (screen == ProfileActivity.class) {
						// The profile opens on the current user's own id, with group type "0".
						intent.putExtra("user", SocialraysLbsApplication.userId);
						intent.putExtra("groupType", "0");
					} else if (screen == PlaceListActivity.class) {
						// The place list cell opens filtered to the coffee store category string.
						intent.putExtra(PlaceListActivity.CATEGORY_KEY, getString(R.string.coffee_store));
					}
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result that carries an intent is stored; a cancel leaves the saved choice
		// unchanged.
		if (requestCode == REQUEST_DATING_TERMS && resultCode == RESULT_OK && data != null) {
			// "1" accepted, "2" rejected
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The choice travels as the result intent's action string, and commit writes it
			// synchronously.
			prefs.edit().putString(GlobalData.KEY_DATING_TERMS, data.getAction()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.loginmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferencesmenuitem:
			startActivity(new Intent(this, SocialraysPreferenceActivity.class));
			return true;
		case R.id.logoutmenuitem:
			logOff();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void logOff() {
		// The service is stopped before the session data is cleared. Clearing the conversations
		// means the next login starts with no chat state.
		stopService(new Intent(this, DalbeVioService.class));
		application.setCookie(null);
		application.setUserId(null);
		SocialraysLbsApplication.conversations.clear();
		Intent intent = new Intent(this, LogonActivity.class);
		// CLEAR_TOP closes the activities above an existing LogonActivity in the task instead of
		// stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private class CellAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return LABELS.length;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by their position; there is no separate model object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so the label and icon are both set on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.home_cell, null);
			}
			((TextView) convertView.findViewById(R.id.home_icon_text)).setText(LABELS[position]);
			((ImageView) convertView.findViewById(R.id.home_icon)).setImageResource(ICONS[position]);
			return convertView;
		}
	}
}
