/*
 * Builds a home screen of chat room tiles plus a user search bar. onCreate fills a static array of
 * label and bitmap pairs, hands it to a grid through an inner adapter that recycles cells with a
 * view holder, and maps each tapped grid position to a forum page opened in GenericWebActivity
 * with the session id appended to the URL. Two buttons show a login prompt when no user id is set,
 * and otherwise open an advanced search page or a keyword search screen. The array order and the
 * click switch must stay in step, since both are keyed by grid position.
 */
package com.dalbevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.SearchUsersActivity;

public class ChatRoomsActivity extends Activity {
	private LayoutInflater inflater;
	/**
	 * Static, so every instance of this screen shares one array; each onCreate replaces it, and
	 * the adapter reads it through the outer class, so it must be filled before the grid is given
	 * its adapter.
	 */
	private static CategoryData[] categories;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.home);
        // Held by this screen, so the adapter inflates cells with its context and nothing keeps
        // the screen once it is destroyed.
        inflater = LayoutInflater.from(this);
        // Position in this array is the grid position, so inserting or reordering entries shifts
        // which forum topic each tile opens in the click switch below; the five entries before the
        // country tiles reuse the same drawable.
        categories = new CategoryData[] {
    			new CategoryData(getString(R.string.chat_room_1),
    					BitmapFactory.decodeResource(getResources(), R.drawable.us)),
    			new CategoryData(getString(R.string.chat_room_2),
    					BitmapFactory.decodeResource(getResources(), R.drawable.us)),
    			new CategoryData(getString(R.string.chat_room_3),
    					BitmapFactory.decodeResource(getResources(), R.drawable.us)),
    			new CategoryData(getString(R.string.chat_room_10),
    					BitmapFactory.decodeResource(getResources(), R.drawable.us)),
    			new CategoryData(getString(R.string.chat_room_11),
    					BitmapFactory.decodeResource(getResources(), R.drawable.us)),
    			new CategoryData(getString(R.string.chat_room_12),
    					BitmapFactory.decodeResource(getResources(), R.drawable.earth)),
    			new CategoryData(getString(R.string.australia),
    					BitmapFactory.decodeResource(getResources(), R.drawable.australia)),
    			new CategoryData(getString(R.string.canada),
    					BitmapFactory.decodeResource(getResources(), R.drawable.canada)),
    			new CategoryData(getString(R.string.china),
    					BitmapFactory.decodeResource(getResources(), R.drawable.china)),
    			new CategoryData(getString(R.string.india),
    					BitmapFactory.decodeResource(getResources(), R.drawable.india)),
    			new CategoryData(getString(R.string.korea),
    					BitmapFactory.decodeResource(getResources(), R.drawable.korea)),
    			new CategoryData(getString(R.string.singapore),
    					BitmapFactory.decodeResource(getResources(), R.drawable.singapore)),
    			new CategoryData(getString(R.string.taiwan),
    					BitmapFactory.decodeResource(getResources(), R.drawable.taiwan)),
    					new CategoryData(getString(R.string.uk),
            					BitmapFactory.decodeResource(getResources(), R.drawable.uk)),
    					new CategoryData(getString(R.string.arabic),
        				    BitmapFactory.decodeResource(getResources(), R.drawable.arabic)),
    		};
        
        GridView mGrid = (GridView) findViewById(R.id.home_grid);
        // Spacing between grid rows, in pixels.
        mGrid.setVerticalSpacing(15);
        mGrid.setAdapter(new HomeIconAdaptor());

        // Each case opens a different forum topic for the tapped position; topic names do not
        // follow the position numbers (position 3 opens the topic ending in 9, for example), so
        // edits must keep the case and the array entry together.
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(position) {
				case 0:
					Intent i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
	            	// The session id is read at tap time, not when the grid is built, so the page
	            	// gets whatever session is current when the tile is tapped.
	            	i.putExtra("url", "/forum/after?topic=__global__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
	            	// NO_HISTORY drops the web page from the back stack once the user leaves it,
	            	// and EXCLUDE_FROM_RECENTS keeps it out of the recent tasks list.
	            	i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	            	startActivity(i);
	            	break;
				case 1:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global1__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 2:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global2__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 3:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global9__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 4:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global10__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 5:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global11__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 6:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global14__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 7:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global15__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 8:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global16__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 9:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global17__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 10:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global18__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 11:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global19__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 12:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global20__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 13:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global21__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 14:
					i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
					i.putExtra("url", "/forum/after?topic=__global22__&sp=3&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				// Reached only for a position with no case, meaning any array entry added past
				// index 14 shows this toast until a case is added for it.
				default:
					Toast.makeText(ChatRoomsActivity.this, "Not supported yet", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});

        Button advancedSearch = (Button) findViewById(R.id.advanced_search);
        advancedSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null user id stops the action with the login prompt toast instead of opening
				// the page.
				if (SocialraysLbsApplication.userId == null) {
	        		Toast.makeText(ChatRoomsActivity.this,
	        	    		getResources().getString(R.string.login_prompt), Toast.LENGTH_LONG).show();
	        	} else {
	        		// Unlike the forum tiles, no flags are set here, so this page stays in the
	        		// back stack as a normal activity.
	        		Intent i = new Intent(ChatRoomsActivity.this, GenericWebActivity.class);
	        		i.putExtra("url", "/KISS/UserResources/advancedSearch/content.jsp.oo?userId="
	        				+ SocialraysLbsApplication.userId);
	        		startActivity(i);
	        	}
			}	
        });

        Button searchButton = (Button) findViewById(R.id.PlaceSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {    	
            public void onClick(View inView) {
            	if (SocialraysLbsApplication.userId == null) {
            		Toast.makeText(ChatRoomsActivity.this,
            	    		getResources().getString(R.string.login_prompt), Toast.LENGTH_LONG).show();
            	} else {
            		// The search box is looked up on each click rather than cached, so the text is
            		// read at the moment of the tap.
            		TextView searchBox = (TextView) findViewById(R.id.PlaceSearchEdit);
            		String search = searchBox.getText().toString();
            		// Empty or whitespace-only input does nothing: no screen opens and the box is
            		// left as typed.
            		if (search == null || search.trim().length() == 0) return;
            		Intent i = new Intent(ChatRoomsActivity.this, SearchUsersActivity.class);
            		// The keyword is passed trimmed, so surrounding spaces never reach the search
            		// screen.
            		i.putExtra("keyword", search.trim());
            		i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            		startActivity(i);
            		// Cleared only after the search screen is started, so returning here shows an
            		// empty box.
            		searchBox.setText(null);
            	}
            }
        });
        
        // Requested after all views and listeners are set up, giving the grid the initial focus.
        mGrid.requestFocus();
    }
	
	/**
	 * One tile's data: the localized label and its decoded icon, both fixed at construction.
	 */
	static class CategoryData {
		String label;
		Bitmap icon;
		
		public CategoryData(String label, Bitmap icon) {
			this.label = label;
			this.icon = icon;
		}
	}
	
	/**
	 * Caches a cell's label and icon views so a recycled cell is rebound without repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
		
		public ViewHolder(TextView label, ImageView icon) {
			this.label = label;
			this.icon = icon;
		}
	}
	
    /**
     * Backs the grid with the static categories array; the count and every bound cell come from
     * it, so it must be non-null whenever the grid asks for views.
     */
    class HomeIconAdaptor extends BaseAdapter {

		@Override
		public int getCount() {
			return categories.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, boxed as an Integer, not the CategoryData at that
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means no cell is available to reuse, so one is inflated and its
			// holder stored as the tag; otherwise the tag set here earlier is read back.
			if (convertView == null) {
				// Inflated with no parent, so the cell's root layout parameters from the XML are
				// not applied and the grid supplies its own.
				convertView = inflater.inflate(R.layout.home_cell, null);
				ImageView iv = (ImageView) convertView.findViewById(R.id.home_icon);
				holder = new ViewHolder((TextView) convertView.findViewById(R.id.home_icon_text),
						iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rebinding happens for new and recycled cells alike, so a reused cell never keeps the
			// label or icon of its previous position.
			CategoryData data = categories[position];
			holder.label.setText(data.label);
			holder.icon.setImageBitmap(data.icon);
			// The 48-pixel caps are reapplied on every bind rather than once at inflation.
			holder.icon.setMaxWidth(48);
			holder.icon.setMaxHeight(48);
			
			return convertView;
		}	
    }
}
