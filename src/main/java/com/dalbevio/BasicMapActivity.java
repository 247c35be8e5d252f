/*
 * Shows a map centered on one place marked with a green dot. onCreate reads newline-separated text
 * from the launching intent's extras under CENTER_KEY and turns latitude and longitude into
 * microdegree integers. It builds an OverlayItem with an optional title and snippet, adds it to a
 * PlacesOverlay attached to the map, then animates to the point at zoom 15.
 */
package com.dalbevio;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic Google Maps Activity showing a single place marker centered on the map.
 */
public class BasicMapActivity extends MapActivity {
	/**
	 * Extra key the launching intent must supply; its value is the text parsed in onCreate, with
	 * latitude and longitude required on the first two lines.
	 */
	public static final String CENTER_KEY = BasicMapActivity.class.getName()
			+ ".center";
	private MapController mMapController;
	private MapView mapView;
	private List<Overlay> mapOverlays;
	private Drawable drawable;

	private OverlayItem center = null;
	private PlacesOverlay places = null;

	/**
	 * ItemizedOverlay backed by a plain list: the base class reads items through size and
	 * createItem, so the list and those two methods must stay in step.
	 */
	class PlacesOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public PlacesOverlay(Drawable defaultMarker) {
			// boundCenterBottom sets the marker's bounds so its bottom center, not its middle,
			// sits on the geographic point.
			super(boundCenterBottom(defaultMarker));

		}

		@Override
		protected OverlayItem createItem(int i) {

			return (mOverlays.get(i));
		}

		@Override
		public int size() {

			return (mOverlays.size());
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);

			// populate must follow each add so the base class re-reads size and createItem;
			// without it the new item is not drawn.
			populate();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.basic_map);

		// Lines: latitude, longitude, optional title, optional snippet
		String text = getIntent().getExtras().getString(CENTER_KEY);
		String[] center = text.split("\n");
		// Degrees times 1E6, truncated toward zero by the cast, e.g. 12.5 becomes 12500000; a
		// missing or non-numeric line throws here, uncaught.
		int latitudeE6 = (int) (Double.parseDouble(center[0]) * 1E6);
		int longitudeE6 = (int) (Double.parseDouble(center[1]) * 1E6);

		String title = "";
		String snippet = "";

		// With two lines the first index throws and both stay empty; with three lines title is set
		// and the snippet index throws, leaving snippet empty.
		try {
			title = center[2];
			snippet = center[3];
		} catch (Exception ex) {

		}

		GeoPoint point = new GeoPoint(latitudeE6, longitudeE6);
		this.center = new OverlayItem(point, title, snippet);

		mapView = (MapView) findViewById(R.id.basic_map);

		mapView.requestFocus();
		mapView.setBuiltInZoomControls(true);

		mMapController = mapView.getController();

		mapOverlays = mapView.getOverlays();

		/* Marker overlay for the center place */

		drawable = this.getResources().getDrawable(R.drawable.green_dot);
		places = new PlacesOverlay(drawable);

		places.addOverlay(this.center);

		mapOverlays.add(places);

		/* Now we tell the controller where to focus to */

		mMapController.animateTo(this.center.getPoint());
		mMapController.setZoom(15);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
