/*
 * Shows one place's details screen: it reads the place passed in the launching intent as JSON,
 * fetches its full record, reviews and top check-in holder from the web service, then builds the
 * layout and wires every button. preExecute reads the intent extras, backgroundLoad runs
 * fetchItem, which fills placeItem and the business field, and postExecute runs display, which
 * reads those fields. display must therefore run after fetchItem and must cope with a null
 * business when the fetch failed early. Tapping profile, map, phone, direction or share launches
 * another activity with a request code, and onActivityResult turns that code into a tracking call.
 * The check-in button posts a check-in and then shows the user's rank for the place in a dialog.
 */
package com.dalbevio.places;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.BadgeImage;
import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.ReviewDraftActivity;
import com.dalbevio.SlowLoadingActivity;
import com.dalbevio.android.util.WebServiceException;
import com.dalbevio.android.util.WebServiceUtil;
import com.dalbevio.android.yelp.domain.YelpBusiness;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.beans.CheckinBean;
import com.dalbevio.beans.CheckinType;
import com.dalbevio.beans.PlaceBean;
import com.dalbevio.beans.Review;
import com.dalbevio.beans.User;
import com.dalbevio.beans.UserPlaceCheckinReport;
import com.dalbevio.citywar.UserRankEnum;
import com.dalbevio.utils.SRMisc;
import com.dalbevio.utils.Utils;

import common.util.JacksonUtil;
import common.util.web.ErrorCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class PlaceDetailsActivity extends SlowLoadingActivity {

	/**
	 * Extra key for the place as a JSON string; preExecute and loadData deserialize it into
	 * PlaceItem, and the review draft screen is sent the same JSON under its own key.
	 */
	public static final String INPUT_KEY = PlaceDetailsActivity.class.getName()
			+ ".input";

	public static final String REVIEW_RESULT_KEY = PlaceDetailsActivity.class
			.getName() + ".review.result";

	/**
	 * Optional coordinates sent with the check-in; when the intent lacks them, the field
	 * initializers below stay in effect.
	 */
	public static final String LATITUDE_KEY = PlaceDetailsActivity.class
			.getName() + ".latitude";
	public static final String LONGITUDE_KEY = PlaceDetailsActivity.class
			.getName() + ".longitude";

	private static final String TAG = "PlaceDetailsActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the cases apart by
	 * code alone, so the values must stay distinct.
	 */
	private static final int RequestCodeShare = 1;
	private static final int RequestCodeReview = 2;
	private static final int RequestCodeProfile = 3;
	private static final int RequestCodeMap = 4;
	private static final int RequestCodeDirection = 5;
	private static final int RequestCodePhone = 6;

	/**
	 * After the fixed lead-in come three lines: the name, falling back to the English name when
	 * the name is empty, then the address and the phone. A null address or phone is formatted by
	 * String.format as the text null.
	 */
	protected String createSharingMessage() {
		return String
				.format(" I'd like to share with you through DalbeVio (DalbeVio's android and iphone app can be downloaded from http://www.download.example, please install and register): \n%s\n%s\n%s",
						Utils.isEmpty(placeItem.getName()) ? placeItem
								.getEnglishName() : placeItem.getName(),
						placeItem.getAddress(), placeItem.getPhone());
	}

	/**
	 * HTML-encodes any value before it is put inside markup given to Html.fromHtml; String.valueOf
	 * turns null into the text null, so a missing value shows that word instead of throwing.
	 */
	private static String escapeHtml(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Does nothing beyond the superclass; the intent is read in preExecute instead.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void preExecute() {
		super.preExecute();

		// Runs before the background load, so placeItem and application must be set here, because
		// fetchItem reads both.
		Intent intent = getIntent();
		placeItem = JacksonUtil.fromJson(intent.getStringExtra(INPUT_KEY),
				PlaceItem.class);
		application = (SocialraysLbsApplication) getApplication();
		
		// getDoubleExtra returns its second argument when the extra is missing, so the field keeps
		// its initial value.
		latitude = intent.getDoubleExtra(LATITUDE_KEY, latitude);
		longitude = intent.getDoubleExtra(LONGITUDE_KEY, longitude);
	}
	
	@Override
	protected void postExecute() {
		super.postExecute();
		// display rebuilds the whole content view from placeItem and business, so it has to follow
		// the fetch.
		display();
	}
	
	@Override
	protected void backgroundLoad() {							
		// Any failure of fetchItem is printed and swallowed; business then holds whatever it had
		// before or what fetchItem had set when it failed, and display's null checks decide what
		// is shown.
		try {			
			fetchItem();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onRestart() {
		super.onRestart();

		// Calls the inherited start() each time the activity restarts after being stopped, for
		// example when the user comes back from another screen.
		start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code and data are not examined. Each branch builds a tracking URL from the
		// fetched listing id, the reference id, the user's phone number and an event name, then
		// fires it once the launched activity returns. If business is null or the call fails, the
		// exception is printed and ignored.
		if (requestCode == RequestCodeShare) { // share by message
			try {
				String searchUrl = CitySearch.getCitySearchTracking(business.
						getCitySearchListingId(),business.getCitySearchReferenceId(),
						application.getMyPhoneNumber(), "send_listing_email");

				// The share event is recorded by loading the tracking URL as a drawable into an
				// image view of the layout; the other events issue a plain request.
				ImageView trackingImage = (ImageView) findViewById(R.id.CitySearchSmsTrackingImage);
				Drawable trackingDrawable = SRMisc
						.LoadImageFromWebOperations(searchUrl);
				trackingImage.setImageDrawable(trackingDrawable);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == RequestCodeProfile) { // profile
			try {
				String searchUrl = CitySearch.getCitySearchTracking(business.
						getCitySearchListingId(),business.getCitySearchReferenceId(),
						application.getMyPhoneNumber(), "listing_profile");
				SRMisc.request(searchUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == RequestCodeMap) {
			try {
				String searchUrl = CitySearch.getCitySearchTracking(business.
						getCitySearchListingId(),business.getCitySearchReferenceId(),
						application.getMyPhoneNumber(), "listing_map");
				SRMisc.request(searchUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == RequestCodePhone) {
			try {
				String searchUrl = CitySearch.getCitySearchTracking(business.
						getCitySearchListingId(),business.getCitySearchReferenceId(),
						application.getMyPhoneNumber(), "trackable_phone");
				SRMisc.request(searchUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == RequestCodeDirection) {
			try {
				String searchUrl = CitySearch.getCitySearchTracking(business.
						getCitySearchListingId(),business.getCitySearchReferenceId(),
						application.getMyPhoneNumber(), "listing_driving_direction");
				SRMisc.request(searchUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parsed from the intent, then updated by fetchItem with the server guid and with the combined
	 * rating and count.
	 */
	private PlaceItem placeItem = null;
	/**
	 * Fallback coordinates, used when the intent carries none.
	 */
	private double latitude = 37.422006;
	private double longitude = -122.084095;
	/**
	 * Listing data, reviews and commander-in-chief built by fetchItem; it stays null until a fetch
	 * gets far enough to create it, which is why the click handlers check it.
	 */
	private YelpBusiness business;
	/**
	 * Placeholder bitmap decoded in display and shown when the place has no image URL; because it
	 * is static, every instance of this activity shares it.
	 */
	private static Bitmap sampleImage;

	private SocialraysLbsApplication application;

	/**
	 * Attaches click handlers to the icons and the check-in button of the layout that was just
	 * set; display calls it right after setContentView, because only then do the views exist.
	 */
	private void setEventHandlers() {
		ImageView citysearchProfile = (ImageView) findViewById(R.id.CitysearchProfileIcon);
		citysearchProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(business == null) { // the place was not fetched
					return;
				}
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(business.getProfileUrl() + "?publisher="
								+ "YOUR_PUBLISHER_ID"));
				// Opened for a result so that onActivityResult sends the listing_profile tracking
				// event when the user returns.
				startActivityForResult(myIntent, RequestCodeProfile);
			}
		});

		ImageView citysearchMenu = (ImageView) findViewById(R.id.CitysearchMenuIcon);
		citysearchMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A menu link opens only when a non-empty URL was fetched; in every other case the
				// code falls through to the no-menu alert.
				if(business != null && business.getMenuUrl() != null &&
				   business.getMenuUrl().length() > 0) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(business.getMenuUrl() + "?publisher="
									+ "YOUR_PUBLISHER_ID"));
					startActivity(myIntent);
					// Returning here keeps the alert below from showing.
					return;
				}
				
				AlertDialog alertDialog = new AlertDialog.Builder(
						PlaceDetailsActivity.this).create();
				alertDialog.setMessage("No menu available");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
		});

		ImageView draftReview = (ImageView) findViewById(R.id.PlaceReviewIcon);
		draftReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null current user id means the user is not logged in; only a logged-in user
				// gets the review draft screen, which receives the place as JSON.
				if(application.getCurrentUserId() == null) { // not logged in
					Toast.makeText(PlaceDetailsActivity.this, 
							getResources().getString(R.string.login_prompt),
							Toast.LENGTH_LONG).show();
				} else {
					startActivity(new Intent(PlaceDetailsActivity.this,
							ReviewDraftActivity.class).putExtra(
									ReviewDraftActivity.INPUT_KEY, JacksonUtil.toJson(placeItem)));
				}
			}
		});

		ImageView share = (ImageView) findViewById(R.id.PlaceShareIcon);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A plain-text send intent shown through a chooser; the request code makes
				// onActivityResult record the share when the user returns.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, placeItem.getName());
				intent.putExtra(Intent.EXTRA_TEXT, createSharingMessage());
				startActivityForResult(Intent
						.createChooser(intent, "Share with"), RequestCodeShare);
			}
		});

		ImageView map = (ImageView) findViewById(R.id.CitysearchMapIcon);
		map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(business == null) { // the place was not fetched
					return;
				}
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(business.getMapUrl() + "?publisher="
								+ "YOUR_PUBLISHER_ID"));
				// Like the profile link, this is opened for a result so the listing_map event is
				// sent on return.
				startActivityForResult(myIntent, RequestCodeMap);
			}
		});

		Button checkinButton = (Button) findViewById(R.id.PlaceCheckInBtn);
		checkinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(application.getCurrentUserId() == null) { // not logged in
					Toast.makeText(PlaceDetailsActivity.this, 
							getResources().getString(R.string.login_prompt),
							Toast.LENGTH_LONG).show();
				} else {
					// The clicked view is kept in a final local so the task can re-enable it
					// later.
					final View button = v;
					button.setEnabled(false); // one check-in at a time
					// The task returns either the rank map from the web service or the exception
					// that stopped it, and onPostExecute tells the two apart by type.
					new AsyncTask<Void, Void, Object>() {
						private CheckinBean bean;

						// the check-in and the rank are fetched off the UI thread
						@Override
						protected Object doInBackground(Void... params) {
							try {
								// The bean carries the activity's coordinates and a place
								// identified by guid, source and external id; the guid is the one
								// fetchItem stored in placeItem.
								bean = new CheckinBean();					
								bean.setLatitude(latitude);
								bean.setLongitude(longitude);
						
								PlaceBean place = new PlaceBean();
								bean.setPlace(place);
						
								place.setGuid(placeItem.getId());
								place.setSource(placeItem.getSource());
								place.setExternalId(placeItem.getExternalId());						
								// The bean is replaced by the server's answer. Its place guid
								// builds the rank URL, and its check-in type decides the dialog
								// below.
								bean = WebServiceUtil.post("/checkin", 
										application.getCookie(), CheckinBean.class, bean);
							
								return WebServiceUtil.get(
									"/checkin/my-rank/" + bean.getPlace().getGuid(), application.getCookie());
							} catch(Exception e) {
								// Returning the exception instead of throwing it lets the UI
								// thread report it.
								return e;
							}
						}

						@Override
						protected void onPostExecute(Object result) {
							// Re-enabled before anything else, so the button comes back after both
							// success and failure.
							button.setEnabled(true);
							boolean success = false;
							String message = "";
							try {
								try {
									if(result instanceof Exception) {
										// Rethrowing sends web service errors to the specific
										// catch below and any other exception to the outer catch.
										throw (Exception) result;
									}
									// An unchecked cast; a result of another type throws
									// ClassCastException, which the outer catch reports as a
									// failure.
									HashMap<String, Object> map = (HashMap<String, Object>) result;
									final Dialog dialog = new Dialog(PlaceDetailsActivity.this);
							
									dialog.setContentView(R.layout.user_place_rank);
									dialog.setTitle("Check-In Successful!");				
									TextView tvOnsites = (TextView)dialog.findViewById(R.id.UPROnsites);
									TextView tvOffsites = (TextView)dialog.findViewById(R.id.UPROffsites);
									TextView tvLevel = (TextView)dialog.findViewById(R.id.UPRLevel);
									TextView tvRank = (TextView)dialog.findViewById(R.id.UPRRank);
									ImageView rankImage = (ImageView)dialog.findViewById(R.id.UPRImage);
									Object totalCheckins = JacksonUtil.get(map, new String[] { "totalCheckins" });
									Object totalOnsites = JacksonUtil.get(map, new String[] { "totalOnsites" });
									Object rank = JacksonUtil.get(map, new String[] { "rank" });
									Object level = JacksonUtil.get(map, new String[] { "level" });
							
									// totalOnsites and totalCheckins must be present; a null value
									// throws into the outer catch, and the failure alert is shown.
									tvOnsites.setText(totalOnsites.toString());
									// The off-site count is the difference; for example, 12 total
									// and 5 on-site shows 7.
									tvOffsites.setText((Integer.parseInt(totalCheckins.toString()) - Integer.parseInt(totalOnsites.toString())) + "");
									// Level and rank may be missing, in which case they show N/A.
									tvLevel.setText(level == null ? "N/A" : level.toString());
									tvRank.setText(rank == null ? "N/A" : rank.toString());
									// The badge index is the rank's ordinal, so
									// BadgeImage.BadgeOfRank must list badges in the same order as
									// UserRankEnum.
									if(rank != null) {
										rankImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
												BadgeImage.BadgeOfRank[UserRankEnum.getRank(rank.toString()).ordinal()]));
									}
							
									// The next-check-in view is visible only after an on-site
									// check-in; INVISIBLE keeps its space in the layout in the
									// other case.
									if(CheckinType.OnSite.equals(bean.getCheckinType())) {
										View view = dialog.findViewById(R.id.UPRNextCheckin);
										view.setVisibility(View.VISIBLE);
									} else {
										View view = dialog.findViewById(R.id.UPRNextCheckin);
										view.setVisibility(View.INVISIBLE);								
									}							
							
								    dialog.setCancelable(true);
						    
								    Button btOK = (Button)dialog.findViewById(R.id.UPROk);
								    btOK.setOnClickListener(new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											dialog.cancel();
									
											// After the dialog closes, the inherited start() runs
											// again.
											start();
										}
									});
							
									dialog.show();
									// Only this line marks success; every path that skips it ends
									// in the failure alert.
									success = true;
								} catch(WebServiceException e) {
									// The error info map carries a code naming an ErrorCode
									// constant and an errInfo list holding that error's arguments.
									HashMap<String, Object> map = e.getInfo();
									// For the off-site limit, the first errInfo entry is the daily
									// limit that goes into the message.
									if(ErrorCode.ExceedOffsiteCheckinLimitation.name().equals(map.get("code"))) {
										List<Object> infos = JacksonUtil.getList(map, "errInfo");								
										message = "You can't check in because you have exceeded the off-site check-in limitation which is " +
												  infos.get(0) + " times per day.";
									} else if(ErrorCode.ExceedOnsiteCheckinLimitation.name().equals(map.get("code"))) {
										// For the on-site limit, the first errInfo entry is the
										// limit per place per day.
										List<Object> infos = JacksonUtil.getList(map, "errInfo");
										message = "You can't check in because you have exceeded the on-site check-in limitation for same place same day, which is " +
												  infos.get(0) + " time per day.";
									} else if(ErrorCode.CheckinIntervalError.name().equals(map.get("code"))) {
										List<Object> infos = JacksonUtil.getList(map, "errInfo");
										// For an interval error, errInfo holds the required
										// interval and then the minutes left; for example, [30,
										// 12] gives a message to wait 30 minutes with 12
										// remaining.
										int intervalTime = Integer.parseInt(infos.get(0).toString());
										int remain = Integer.parseInt(infos.get(1).toString());
										message = "You can't check in because you need to wait " + intervalTime + " minutes before check in on-site to another place, the remaining time is " + remain + " minutes.";
									} else {
										// Unknown codes fall back to the exception's own message.
										message = e.getMessage();
									}
								}
							} catch(Exception e) {
								// Catches casts, number parsing, missing keys and exceptions from
								// the background task that did not come from the web service.
								e.printStackTrace();
								message = e.getMessage();
							}
					
							// Reached only when success stayed false; the alert shows the failure
							// text followed by the chosen message.
							if(!success) {
								AlertDialog alertDialog = new AlertDialog.Builder(PlaceDetailsActivity.this).create();
								alertDialog.setMessage(success ? 
										Html.fromHtml("Check-In Successful!<br/>" + message)
										: "Check-In Failed!\n" + message);
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {						
										dialog.cancel();
									}
								});
								alertDialog.show();
							}
						}
					}.execute();
				}
			}
		});
	}	

	/**
	 * Reads the place from the intent, fetches it and displays it in one pass on the calling
	 * thread, whereas preExecute, backgroundLoad and postExecute split these same steps.
	 */
	private void loadData() {
		Intent intent = getIntent();
		placeItem = JacksonUtil.fromJson(intent.getStringExtra(INPUT_KEY),
				PlaceItem.class);
		setTitle(placeItem.getCategory() + " - " + placeItem.getName());

		try {
			fetchItem();
		} catch (Exception e) {
			e.printStackTrace();
		}

		display();
	}

	/**
	 * Rebuilds the screen from scratch; setting the content view discards the earlier views, so
	 * the handlers are attached again on every call.
	 */
	private void display() {
		setContentView(R.layout.place_details);

		setEventHandlers();

		sampleImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_photo);

		setTitle(placeItem.getCategory() + " - " + placeItem.getName());

		// Any exception in this block, including one from a null business, is caught by the empty
		// catch, and the commander views keep their layout defaults.
		try {
			if (business.getCommanderInChief() != null
					&& business.getCommanderInChief().getUser() != null) {
				TextView commandInchiefName = (TextView) findViewById(R.id.CommanderInChiefName);
				commandInchiefName.setText(business.getCommanderInChief()
						.getUser().getName());
				
				ImageView commandInchiefImage = (ImageView) findViewById(R.id.CommanderInChiefImage);	
				
				// The photo is loaded asynchronously by the user's guid through
				// PlaceListActivity.AsyncImageTask.
				new PlaceListActivity.AsyncImageTask(commandInchiefImage).execute(
						GlobalData.getFullUrl("/UserResources/photo?user-id=" + 
						business.getCommanderInChief()
						.getUser().getGuid()));

				TextView commandInchiefCheckinNumber = (TextView) findViewById(R.id.NumberOfCheckins);
				
				// The off-site count is total minus on-site; for example, 20 total and 8 on-site
				// give 12.
				String checkinNumberText = "On-Site checkins: " +
						business.getCommanderInChief().getTotalOnsites();
				checkinNumberText += "\nOff-Site checkins: " +
					(business.getCommanderInChief().getTotalCheckins() - 
					business.getCommanderInChief().getTotalOnsites());

				commandInchiefCheckinNumber.setText(checkinNumberText);
				
				ImageView imageViewRank = (ImageView) findViewById(R.id.ProfileRankImage);
				// This badge also relies on the enum ordinal matching the order of
				// BadgeImage.BadgeOfRank.
				imageViewRank.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), 
						BadgeImage.BadgeOfRank[business.getCommanderInChief().getRank().ordinal()]));

			} else {
				TextView text = (TextView) findViewById(R.id.CommandInChiefLabel);
				text.setText("Want to be the first\nCommander-in-Chief?\n\nCheck in!");
			}
		} catch (Exception e1) {
		}

		String name = placeItem.getEnglishName();
		TextView engnameView = (TextView) findViewById(R.id.PlaceEngName);
		// The English name row is removed from the layout when the name is empty.
		if (!Utils.isEmpty(name)) {			
			engnameView.setText(name);
		} else {
			engnameView.setVisibility(View.GONE);
		}

		// rating
		RatingBar rating = (RatingBar) findViewById(R.id.PlaceRatingBar);
		// Rating and count come from placeItem, which fetchItem may have recombined with the
		// in-app reviews.
		rating.setRating(placeItem.getRating());
		
		TextView ratingCountView = (TextView) findViewById(R.id.PlaceRatingCount);
		ratingCountView.setText(placeItem.getRatingCount() + " reviews");

		// image
		ImageView iv = (ImageView) findViewById(R.id.PlaceDetailsImage);
		// A non-null image URL is loaded asynchronously; otherwise the placeholder bitmap is
		// shown.
		if (placeItem.getImage() != null) {
			iv.setVisibility(View.VISIBLE);

			new PlaceListActivity.AsyncImageTask(iv).execute(placeItem.getImage());
			
		} else {
			iv.setImageBitmap(sampleImage);			
		}
		AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				return null;
			}
		};
		asyncTask.execute((String[]) null);

		TextView distance = (TextView) findViewById(R.id.PlaceDistance);
		// Formatted to two decimals; for example, 1.234 shows as 1.23 Miles.
		float dist = placeItem.getDistance();
		distance.setText(String.format("%.2f Miles", dist));

		// phone
		String phone = "<a href='tel:" + escapeHtml(placeItem.getPhone()) + "'>"
				+ escapeHtml(placeItem.getPhone()) + "</a>";
		TextView tvPhone = (TextView) findViewById(R.id.PlacePhone);
		// The tel link is rendered as HTML only for display; the click handler builds its own dial
		// URI from the raw phone.
		tvPhone.setText(Html.fromHtml(phone));
		tvPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = "tel:" + placeItem.getPhone();
				Intent i = new Intent();
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call; the request code triggers the trackable_phone event on return.
				i.setAction(Intent.ACTION_DIAL);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(number));
				startActivityForResult(i, RequestCodePhone);
			}
		});

		// address
		TextView addr = (TextView) findViewById(R.id.PlaceAddress);
		// The address is escaped and wrapped in a link tag, and then Linkify marks map addresses
		// in the same text.
		addr.setText(Html.fromHtml("<a href=''>" + escapeHtml(placeItem.getAddress()) + "</a>"));
		Linkify.addLinks(addr, Linkify.MAP_ADDRESSES);

		// direction link
		TextView daddress = (TextView) findViewById(R.id.PlaceAddressDir);
		daddress.setText(Html.fromHtml("<a href='#'>Direction</a>"));
		daddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a directions URL with the address as the daddr query parameter;
				// appendQueryParameter encodes it, so spaces and commas are encoded.
				final Uri uri = new Uri.Builder().scheme("http")
						.authority("maps.google.com").encodedPath("maps")
						.appendQueryParameter("f", "d")
						.appendQueryParameter("daddr", placeItem.getAddress()).build();
				Intent i = new Intent(android.content.Intent.ACTION_VIEW)
						.setData(uri);
				startActivityForResult(i, RequestCodeDirection);
			}
		});

		// Shown only when the fetch found an owner's message; otherwise the view keeps its layout
		// default.
		if(business != null && business.getOwnerMessage() != null) {
			String ownerMessage = "<h2>Owner's Message</h2>" + business.getOwnerMessage();
			TextView ownerMessageView = (TextView) findViewById(R.id.OwnerMessage);
			ownerMessageView.setText(Html.fromHtml(ownerMessage));
		}

		// containers for the place's reviews
		LinearLayout contentView = (LinearLayout) findViewById(R.id.PlaceYelpReviewContainer);
		LinearLayout contentViewDalbevio = (LinearLayout) findViewById(R.id.DalbevioReviewContainer);

		// Both review lists are filled the same way: first the listing's own reviews plus its
		// editorial, then the in-app reviews. Each container is cleared first, and it is hidden
		// with its header when its list is empty. When business is null, neither container is
		// touched.
		if (business != null) {
			List<Review> reviews = business.getReviews();
			if (reviews != null && reviews.size() > 0) {
				findViewById(R.id.PlaceCitySearchReviewHeader).setVisibility(View.VISIBLE);
				
				// Clearing before adding keeps rows from piling up when the container already
				// holds views.
				contentView.removeAllViews();
				contentView.setVisibility(View.VISIBLE);

				for (Review review : reviews) {
					// Inflated with the container as parent but not attached, so the container's
					// layout params apply and addView below attaches the row.
					LinearLayout tv = (LinearLayout) LayoutInflater.from(this)
							.inflate(R.layout.place_review_row, contentView,
									false);
					
					// Title and author are HTML-escaped before being wrapped in bold markup.
					String personHtml = "<b>" + escapeHtml(review.getTitle()) + "</b>";
					personHtml += "&nbsp;&nbsp;&nbsp;by " + escapeHtml(review.getUserName());
					TextView reviewPerson = (TextView) tv
							.findViewById(R.id.yelp_review_person);
					reviewPerson.setText(Html.fromHtml(personHtml));

					// Rating bar
					RatingBar ratingBar = (RatingBar) tv
							.findViewById(R.id.PlaceRatingBar);
					ratingBar.setRating((float) review.getRating());

					// Publish Date
					TextView timeView = (TextView) tv
							.findViewById(R.id.PlaceReviewTime);

					// Dates show as yyyy-MM-dd, or blank when the review has none.
					timeView
							.setText(review.getDate() == null ? "" : new SimpleDateFormat(
									"yyyy-MM-dd")
									.format(review.getDate()));

					// Review content
					TextView ratingExcerpt = (TextView) tv
							.findViewById(R.id.yelp_review_message_excerpt);
					ratingExcerpt.setText(Html
							.fromHtml(review.getTextExcerpt()));

					contentView.addView(tv);
				}
			} else {
				findViewById(R.id.PlaceCitySearchReviewHeader).setVisibility(View.INVISIBLE);
				contentView.setVisibility(View.INVISIBLE);
			}
			
			// Uses the same row layout for the in-app reviews that fetchItem read from the reviews
			// endpoint.
			List<Review> ourreviews = business.getDalbevioReviews();
			if(ourreviews != null && ourreviews.size() > 0) {
				findViewById(R.id.DalbevioReviewHeader).setVisibility(View.VISIBLE);
				
				contentViewDalbevio.removeAllViews();
				contentViewDalbevio.setVisibility(View.VISIBLE);

				for (Review review : ourreviews) {
					LinearLayout tv = (LinearLayout) LayoutInflater.from(this)
							.inflate(R.layout.place_review_row, contentViewDalbevio,
									false);

					String personHtml = "<b>" + escapeHtml(review.getTitle()) + "</b>";
					personHtml += "&nbsp;&nbsp;&nbsp;by " + escapeHtml(review.getUserName());
					TextView reviewPerson = (TextView) tv
							.findViewById(R.id.yelp_review_person);
					reviewPerson.setText(Html.fromHtml(personHtml));

					// Rating bar
					RatingBar ratingBar = (RatingBar) tv
							.findViewById(R.id.PlaceRatingBar);
					ratingBar.setRating((float) review.getRating());

					// Publish Date
					TextView timeView = (TextView) tv
							.findViewById(R.id.PlaceReviewTime);

					timeView
							.setText(review.getDate() == null ? "" : new SimpleDateFormat(
									"yyyy-MM-dd")
									.format(review.getDate()));

					// Review content
					TextView ratingExcerpt = (TextView) tv
							.findViewById(R.id.yelp_review_message_excerpt);
					ratingExcerpt.setText(Html
							.fromHtml(review.getTextExcerpt()));

					contentViewDalbevio.addView(tv);
				}
			} else {
				findViewById(R.id.DalbevioReviewHeader).setVisibility(View.INVISIBLE);
				contentViewDalbevio.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Loads everything display needs, in this order: the place record, whose guid keys the two
	 * later calls; the listing data embedded as a JSON string under data; the in-app reviews, with
	 * a recomputed rating; and the commander-in-chief. Only the place call and the parsing of the
	 * listing data can throw out of this method, since the later sections catch their own
	 * failures.
	 */
	private void fetchItem() throws Exception {
		HashMap<String, Object> map = WebServiceUtil.get("/place/" +
			placeItem.getSource().name() + "/" + placeItem.getExternalId(), 
			application.getCookie());        
		
		// The server guid replaces the id that came with the intent, and the check-in later sends
		// it.
		placeItem.setId(JacksonUtil.getLong(map, new String[]{"guid"}));
		
		// business is created only after the place call succeeds, so a failure there leaves the
		// previous value in place.
		business = new YelpBusiness();

		List<Review> reviews = new ArrayList<Review>();

		business.setReviews(reviews);

		// data holds a nested JSON document as a string, so it is parsed a second time into a map.
		String json = JacksonUtil.getString(map, "data");

		TypeReference<HashMap<String, Object>> type = JacksonUtil.getTypeRef();
		Object cs = JacksonUtil.fromJson(json, type);
		String referenceId = JacksonUtil.getString(cs, "reference_id");
		business.setCitySearchReferenceId(referenceId);
		String cityListingId = JacksonUtil.getString(cs, "id");
		business.setCitySearchListingId(cityListingId);
		business.setProfileUrl(JacksonUtil.getString(cs, new String [] { "urls", "profile_url" }));
		business.setMapUrl(JacksonUtil.getString(cs, new String [] { "urls", "map_url" }));
		business.setMenuUrl(JacksonUtil.getString(cs, new String [] { "urls", "menu_url" }));
		
		// The owner's message is optional; a failure to read it is printed and the field stays
		// unset.
		try {
			String ownerMessage = JacksonUtil.getString(cs, new String[] { 
				"customer_content", "customer_message", "value"
			});
		
		    business.setOwnerMessage(ownerMessage);
		} catch(Exception e) {
			e.printStackTrace();
		}
        
		Object cityserchReviews = JacksonUtil.get(cs, "reviews");
		// Listing reviews sit under reviews.review; when that list is null, nothing is added.
		List<Object> cityserchReviewList = JacksonUtil.getList(cityserchReviews, "review");
		if(cityserchReviewList != null) {
			for(Object o: cityserchReviewList) {
				Review review = new Review();
				reviews.add(review);
				
				review.setUserName(JacksonUtil.getString(o, "review_author"));
				review.setTextExcerpt(JacksonUtil.getString(o, "review_text"));
				review.setTitle(JacksonUtil.getString(o, "review_title"));
				// Dates here are parsed with a millisecond pattern, unlike the date-only pattern
				// used for the in-app reviews.
				review.setRating(JacksonUtil.getDouble(o, null, new String[] { "review_rating" }));
				
				review.setDate(JacksonUtil.getDate(o, 
						"yyyy-MM-dd HH:mm:ss.SSS", "review_date"));
			}
		}
		

		try {
			// Only the first editorial is used, and it is appended to the same list as the listing
			// reviews; a missing or empty list throws, and that is ignored.
			List<Object> editorials = JacksonUtil.getList(cs, "editorials");
			Object editorial = editorials.get(0);
			if (editorial != null) {
				Review review = new Review();
				reviews.add(review);

				review.setUserName(JacksonUtil.getString(editorial, "editorial_author"));
				review.setTextExcerpt(JacksonUtil.getString(editorial, "editorial_review"));
				review.setTitle(JacksonUtil.getString(editorial, "editorial_title"));			
				try {
					// The editorial's rating is optional, so a failure leaves the review without
					// one.
					review.setRating(JacksonUtil.getDouble(editorial, null, new String[] { "review_rating" }));
				} catch(Exception e) {				
				}
				
				review.setDate(JacksonUtil.getDate(editorial, 
						"yyyy-MM-dd HH:mm:ss.SSS", "editorial_date"));
			}
		} catch (Exception ex) {
			//ignore
		}

		
		// Created before the request, so display sees an empty list rather than null when the call
		// fails.
		List<Review> dalbevioReviews = new ArrayList<Review>();

		business.setDalbevioReviews(dalbevioReviews);

		// socialRays sourced comments
		try {    
	        // Keyed by the guid from the place record.
	        HashMap<String, Object> datamap = WebServiceUtil.get("/place/reviews/" + JacksonUtil.getString(map, "guid"), 
	        	application.getCookie());
	        
	        if(datamap != null) {	        
		        List<Object> srlist = JacksonUtil.getList(datamap, "list");
		        
		        if(srlist != null) {
		        	float sum = 0;
		        	int itemCount = 0;
			        for(Object o: srlist) {
			        	Review review = new Review();
			        	dalbevioReviews.add(review);
			        	
			        	review.setUserName(JacksonUtil.getString(o, "reviewer", "username"));
			        	review.setTextExcerpt(JacksonUtil.getString(o, "comment"));
			        	review.setTitle(JacksonUtil.getString(o, "title"));
			        	
			        	// A missing rating counts as 0 and still adds to both the sum and the
			        	// count.
			        	String rating = JacksonUtil.getString(o, "rating");
			        	double ratingScore = 0;
			        	if(rating != null) {
			        		ratingScore = Double.parseDouble(rating);
			        	}
			        	review.setRating(ratingScore);
			        	sum += ratingScore;
			        	itemCount++;
			        	
			        	review.setDate(JacksonUtil.getDate(o, "yyyy-MM-dd", "reviewTime"));
			        }        
			        
			        // When the external rating is below 0.1, the in-app average replaces it; for
			        // example, ratings 4 and 5 give 4.5. Otherwise both are weighted by count, so
			        // an external 4.0 over 10 reviews plus a sum of 9 over 2 gives (40 + 9) / 12,
			        // about 4.08.
			        if (itemCount > 0 && this.placeItem.getExtRating() < 0.1) { // if external source have no rating, then we calculate
			        	this.placeItem.setRating(sum / itemCount);
			        } else if (itemCount > 0) {
			        	this.placeItem.setRating(
			        		((this.placeItem.getExtRating() * 
			        		this.placeItem.getExtRatingCount()) + sum) / 
			        		(this.placeItem.getExtRatingCount() + itemCount));
			        }
			        
			        // Whenever the list is present, the count adds the in-app reviews to the
			        // external count; for example, 10 + 2 gives 12.
			        this.placeItem.setRatingCount(this.placeItem.getExtRatingCount() + itemCount);
		        }
	        }
        } catch (Exception e) {
	        e.printStackTrace();
        }			
        
        try {
            // The commander-in-chief is optional; any failure, including a non-numeric count,
            // leaves it unset, and display then shows the invitation label.
            HashMap<String, Object> commander = WebServiceUtil.get("/checkin/commander-in-chief/" + 
            	JacksonUtil.getString(map, "guid"), application.getCookie());
            
            if(commander != null) {
	            UserPlaceCheckinReport cic = new UserPlaceCheckinReport();
	            // The counts are read as strings and parsed as ints.
	            cic.setTotalOnsites(
	            	Integer.parseInt(JacksonUtil.getString(commander, "totalOnsites")));	            
	            cic.setTotalCheckins(
		            Integer.parseInt(JacksonUtil.getString(commander, "totalCheckins")));
	            cic.setRank(UserRankEnum.getRank(
		            JacksonUtil.getString(commander, "rank")));
	            
	            User user = new User();
	            user.setName(JacksonUtil.getString(commander, "user", "name"));
	            user.setGuid(JacksonUtil.getLong(commander, new String[] { "user", "guid"}));
	            cic.setUser(user);
	            
	            business.setCommanderInChief(cic);
            }
        } catch (Exception e) {
        }
	}

}
