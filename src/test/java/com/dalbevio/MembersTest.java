/*
 * Drives the group members, friends, profile, daily-coins, posts and photo screens under
 * Robolectric against a running server reached through TestSupport, checking both what each screen
 * shows and what the server stores afterwards. Each test first creates users and a group straight
 * over HTTP, then logs one user into the app and builds activities from the same intents the app
 * would send, following started intents from screen to screen. Screens fill in asynchronously, so
 * every check first waits on a polled condition. The static ids and cookies maps, filled by
 * session, carry each user's server id and cookie from setup into later direct server calls.
 */
package com.dalbevio;

import static com.dalbevio.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.FriendsActivity;
import com.dalbevio.groups.activity.GroupMembersActivity;
import com.dalbevio.groups.activity.ProfileActivity;
import com.dalbevio.posts.activity.CreatePostActivity;
import com.dalbevio.posts.activity.PostsListActivity;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {
	/**
	 * Server id of each user that session has logged in, keyed by user name; static, so entries
	 * outlive a single test and are replaced when the same name logs in again.
	 */
	private static final Map<String, String> ids = new HashMap<String, String>();
	/**
	 * Cookie of each user that session logged in, used for direct HTTP checks made as that user
	 * rather than through the app.
	 */
	private static final Map<String, String> cookies = new HashMap<String, String>();

	/**
	 * Runs before every test; some tests change GlobalData.SERVER_URL and call serverUrl again
	 * themselves to put it back, so each test starts from the same server setting.
	 */
	@Before
	public void server() throws Exception {
		TestSupport.serverUrl();
	}

	/**
	 * The owner plus 13 joined users make 14 members: the first page holds 12 rows (the owner,
	 * then others[0] to others[10]) and the second page the last two, so others[12] sits in row 1
	 * there; removing it must drop the header count and the server's size to 13.
	 */
	@Test
	public void membersTabPagesRefreshesAndOwnerRemovesAfterConfirm() throws Exception {
		String owner = TestSupport.newUser("own");
		String[] others = new String[13];
		for (int i = 0; i < others.length; i++) {
			others[i] = TestSupport.newUser("mem");
		}
		// group logs every user in on the server through session, so cookies and ids hold all
		// fourteen users before the app login.
		String gid = group(owner, others);
		TestSupport.login(owner);
		GroupMembersActivity members = members(gid, "Hikers", 14, true);
		ListView list = members.getListView();
		waitRows(list, 12);
		assertEquals("Hikers (14)", text(members, R.id.group_name));
		assertEquals(owner, text(row(list, 0), R.id.memberName));
		// The expected age is computed from the current year, so the assertion does not depend on
		// when the test runs.
		assertEquals("Female " + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(row(list, 1), R.id.genderAge));
		assertEquals(others[0], text(row(list, 1), R.id.memberName));
		// Fourteen members with twelve rows shown leave a further page, so the next control must
		// be visible.
		assertEquals(View.VISIBLE, members.findViewById(R.id.next).getVisibility());

		members.findViewById(R.id.next).performClick();
		waitRows(list, 2);
		assertEquals(others[12], text(row(list, 1), R.id.memberName));
		assertEquals(View.VISIBLE, members.findViewById(R.id.prev).getVisibility());

		// The activity fills the RoboMenu itself, so its items carry the ids it assigns; item 4 is
		// chosen and the same two rows must come back afterwards.
		RoboMenu menu = new RoboMenu(members);
		members.onCreateOptionsMenu(menu);
		members.onOptionsItemSelected(menu.findItem(4));
		waitRows(list, 2);

		// Ticking row 1's selection box shows the organise footer; item 3 then asks for
		// confirmation before anything is sent.
		row(list, 1).findViewById(R.id.selected).performClick();
		assertEquals(View.VISIBLE, members.findViewById(R.id.footer_organize).getVisibility());
		members.onOptionsItemSelected(menu.findItem(3));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(members.getString(R.string.alert_title_remove_members), shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The success toast, the shorter list and the lower count in the header must all follow
		// the positive button; the final line checks the stored group size on the server, not just
		// the screen.
		waitForToast(members.getString(R.string.remove_user_success));
		waitRows(list, 1);
		assertEquals("Hikers (13)", text(members, R.id.group_name));
		assertEquals(13, new JSONObject(TestSupport.http("GET", "/group/members1/" + gid, cookies.get(owner), null)).getInt("size"));
	}

	/**
	 * cat becomes bob's friend on the server before the app starts, so bob's friends screen later
	 * has exactly one row.
	 */
	@Test
	public void addFriendSeeMembersFriendsAndRemoveFriend() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String cat = TestSupport.newUser("cat");
		String gid = group(ann, bob, cat);
		TestSupport.http("POST", "/group/addFriend/" + ids.get(cat), cookies.get(bob), null);
		TestSupport.login(ann);
		GroupMembersActivity members = members(gid, "Club", 3, false);
		ListView list = members.getListView();
		waitRows(list, 3);
		View bobRow = row(list, 1);
		// The logged-in user's own row never offers the add-friend control.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.friend).getVisibility());
		bobRow.findViewById(R.id.friend).performClick();
		waitForToast(members.getString(R.string.add_friend_fine));
		assertEquals(View.GONE, bobRow.findViewById(R.id.friend).getVisibility());
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// After notifyDataSetChanged the adapter rebuilds the rows, so a hidden control in the
		// fresh row 1 shows the friendship is kept in the adapter's data and not only in the
		// clicked view.
		waitRows(list, 3);
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.friend).getVisibility());

		// The friends control on bob's row starts FriendsActivity for bob; the started intent is
		// built straight into that activity.
		row(list, 1).findViewById(R.id.friends).performClick();
		FriendsActivity bobs = Robolectric.buildActivity(FriendsActivity.class, TestSupport.nextStarted(members)).setup().get();
		waitRows(bobs.getListView(), 1);
		assertEquals(cat, text(row(bobs.getListView(), 0), R.id.memberName));
		// The header reads the user's name followed by the friend count in brackets.
		assertEquals(bob + " (1)", text(bobs, R.id.group_name));

		// The logged-in user's own friends list takes the same inputJson form, carrying that
		// user's server id, plus the name for the header.
		Intent mine = new Intent().putExtra("inputJson", "{\"userId\":\"" + ids.get(ann) + "\"}").putExtra("username", ann);
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, mine).setup().get();
		ListView friendList = friends.getListView();
		waitRows(friendList, 1);
		assertEquals(bob, text(row(friendList, 0), R.id.memberName));
		row(friendList, 0).findViewById(R.id.remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(friends.getString(R.string.remove_user_success));
		waitRows(friendList, 0);
		// Once the last friend is gone the empty text replaces the list, the loading indicator is
		// hidden and the count drops to zero, matching a server size of 0.
		assertEquals(friends.getString(R.string.no_friends), text(friends, R.id.emptyText));
		assertEquals(View.GONE, friends.findViewById(R.id.emptyProgress).getVisibility());
		assertEquals(ann + " (0)", text(friends, R.id.group_name));
		assertEquals(0, new JSONObject(TestSupport.http("GET", "/group/friends/" + ids.get(ann), cookies.get(ann), null)).getInt("size"));
	}

	@Test
	public void profileFromMemberRowOpensFriendsAndTodayAndOwnProfileOpensEdit() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String gid = group(ann, bob);
		Intent home = TestSupport.login(ann);
		GroupMembersActivity members = members(gid, "Club", 2, false);
		ListView list = members.getListView();
		waitRows(list, 2);
		// Clicking row 1 as a list item, not one of its controls, opens that member's profile.
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		Intent open = TestSupport.nextStarted(members);
		assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
		// profile waits until the name has loaded before the checks below run.
		ProfileActivity profile = profile(open, bob);
		assertEquals(bob, text(profile, R.id.ProfileLogin));
		assertEquals(profile.getString(R.string.female), text(profile, R.id.ProfileGender));
		// Another user's profile has no edit control in its view tree at all, so findViewById
		// returns null.
		assertNull(profile.findViewById(R.id.editProfile));

		// The friends and coins controls each start one activity for the viewed user, carrying
		// bob's server id and, for the coins screen, the name as well.
		profile.findViewById(R.id.friends).performClick();
		Intent friends = TestSupport.nextStarted(profile);
		assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
		assertEquals(ids.get(bob), new JSONObject(friends.getStringExtra("inputJson")).getString("userId"));
		profile.findViewById(R.id.ProfileCoins).performClick();
		Intent today = TestSupport.nextStarted(profile);
		assertEquals(TodayActivity.class.getName(), today.getComponent().getClassName());
		assertEquals(ids.get(bob), today.getStringExtra("guid"));
		assertEquals(bob, today.getStringExtra("username"));

		// The own profile is reached from the home grid, and only there does the edit control
		// exist and open EditProfileActivity.
		ProfileActivity own = profile(ownProfile(home), ann);
		own.findViewById(R.id.editProfile).performClick();
		assertEquals(EditProfileActivity.class.getName(), TestSupport.nextStarted(own).getComponent().getClassName());
	}

	/**
	 * Edits every profile field through the app and reads the stored profile back, then checks
	 * that a taken email, a failing server and an unreachable server each end in the matching
	 * toast, that passwords are sent as a form body, and that a wrong old password is refused
	 * while the right one changes it.
	 */
	@Test
	public void editOwnProfileTakenEmailAndChangePassword() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		// group is called here for its side effect of logging both users in on the server; the
		// group id is not needed.
		group(ann, bob);
		Intent home = TestSupport.login(ann);
		EditProfileActivity edit = editProfile(home, ann);
		assertEquals(ann, text(edit, R.id.regist_login_name));
		((EditText) edit.findViewById(R.id.regist_user_name)).setText("Ann Lee");
		((EditText) edit.findViewById(R.id.regist_email_address)).setText("lee" + ann + "@example.com");
		edit.findViewById(R.id.calendar).performClick();
		// The calendar button shows a DatePickerDialog whose month is zero-based, so
		// updateDate(1985, 2, 7) is 7 March: the field shows 1985-3-7 while the server stores
		// 1985-03-07.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1985, 2, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button click posted before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1985-3-7", text(edit, R.id.birthday));
		((RadioButton) edit.findViewById(R.id.male)).setChecked(true);
		((RadioButton) edit.findViewById(R.id.datingYes)).setChecked(true);
		((RadioButton) edit.findViewById(R.id.emailYes)).setChecked(true);
		((EditText) edit.findViewById(R.id.self_desc)).setText("I hike.");
		edit.findViewById(R.id.save).performClick();
		waitForToast(edit.getString(R.string.prompt_modification));
		JSONObject saved = new JSONObject(TestSupport.http("GET", "/UserResources/profile?user-id=" + ids.get(ann), cookies.get(ann), null));
		assertEquals("Ann Lee", saved.getString("name"));
		assertEquals("lee" + ann + "@example.com", saved.getString("email"));
		// startsWith allows the stored birthday to carry a time part after the date.
		assertTrue(saved.getString("birthday"), saved.getString("birthday").startsWith("1985-03-07"));
		assertEquals("Male", saved.getString("gender"));
		assertEquals("I hike.", saved.getString("selfDesc"));
		assertTrue(saved.getBoolean("datingable") && saved.getBoolean("emailable"));
		// A fresh EditProfileActivity, built without extras, must show the saved name, so the
		// values outlive the first screen.
		EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		assertEquals("Ann Lee", text(again, R.id.regist_user_name));
		assertEquals(ann, text(again, R.id.regist_login_name));

		((EditText) again.findViewById(R.id.regist_email_address)).setText(bob + "@example.com");
		again.findViewById(R.id.save).performClick();
		// An email already used by another user is refused with email_error.
		waitForToast(again.getString(R.string.email_error));
		// a server error or no connection is no success, for the profile and the password
		GlobalData.SERVER_URL = TestSupport.serverUrl() + "/none";
		again.findViewById(R.id.save).performClick();
		waitForToast(again.getString(R.string.server_no_respond));
		((EditText) again.findViewById(R.id.old_password)).setText(TestSupport.PASSWORD);
		((EditText) again.findViewById(R.id.new_password)).setText("newer");
		((EditText) again.findViewById(R.id.repassword)).setText("newer");
		// Clearing the recorded toasts means the earlier toast with the same text is no longer
		// there when the next wait runs.
		ShadowToast.reset();
		again.findViewById(R.id.passwd_save).performClick();
		waitForToast(again.getString(R.string.server_no_respond));
		// An unreachable port makes the connection itself fail, the second failure case named
		// above.
		GlobalData.SERVER_URL = "http://localhost:1/ws";
		ShadowToast.reset();
		again.findViewById(R.id.save).performClick();
		waitForToast(again.getString(R.string.server_no_respond));
		ShadowToast.reset();
		again.findViewById(R.id.passwd_save).performClick();
		waitForToast(again.getString(R.string.server_no_respond));
		// the passwords go as a form
		List<String> types = TestSupport.blankServer();
		again.findViewById(R.id.passwd_save).performClick();
		waitForToast(again.getString(R.string.prompt_change_pwd));
		assertTrue(types.get(0), types.get(0).startsWith("application/x-www-form-urlencoded"));
		// Puts the normal server back for the rest of the test.
		TestSupport.serverUrl();

		((EditText) again.findViewById(R.id.old_password)).setText("wrong");
		((EditText) again.findViewById(R.id.new_password)).setText("newer");
		((EditText) again.findViewById(R.id.repassword)).setText("newer");
		again.findViewById(R.id.passwd_save).performClick();
		// A wrong old password is refused by the server and the app shows pwd_error.
		waitForToast(again.getString(R.string.pwd_error));
		((EditText) again.findViewById(R.id.old_password)).setText(TestSupport.PASSWORD);
		again.findViewById(R.id.passwd_save).performClick();
		waitForToast(again.getString(R.string.prompt_change_pwd));
		// Logging in directly with the new password proves the change reached the server.
		String login = TestSupport.http("POST", "/UserResources/login", null, "{\"username\":\"" + ann + "\",\"password\":\"newer\"}");
		assertTrue(login, login.contains("\"passwordValid\":true"));
	}

	@Test
	public void todayListsCoinEntriesWithTotalOrNoActivity() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String gid = group(ann, bob);
		// A post in the group's forum topic, the "__GROUP_" prefix plus the group id, counts as a
		// coin activity for its author.
		TestSupport.http("POST", "/forum/create", cookies.get(ann), "{\"topic\":\"__GROUP_" + gid + "\",\"title\":\"Hi\",\"content\":\"Hello\"}");
		TestSupport.login(bob);
		// bob views ann's day: one entry per earning in order, and the summary adds them, 1 + 1 =
		// 2.
		TodayActivity today = today(ann, ids.get(ann));
		waitRows(today.getListView(), 2);
		assertEquals("Activities of " + ann, text(today, R.id.userName));
		assertEquals("Daily login: +1 coins", today.getListView().getAdapter().getItem(0));
		assertEquals("Forum post: +1 coins", today.getListView().getAdapter().getItem(1));
		assertEquals("Coins earned today: 2", text(today, R.id.summary));

		String cat = TestSupport.newUser("cat");
		// cat has never logged in, so no id was stored; id finds it by searching as ann. With no
		// earnings the adapter holds a single no-activity string rather than being empty.
		TodayActivity none = today(cat, id(cat, cookies.get(ann)));
		waitRows(none.getListView(), 1);
		assertEquals(none.getString(R.string.no_activity), none.getListView().getAdapter().getItem(0));
	}

	@Test
	public void postsTabPagesNewPostAndReplyJoinsThread() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String gid = group(ann, bob);
		// Sixteen posts T1 to T16 are created in that order, so T16 is the newest.
		for (int i = 1; i <= 16; i++) {
			TestSupport.http("POST", "/forum/create", cookies.get(ann), "{\"topic\":\"__GROUP_" + gid + "\",\"title\":\"T" + i + "\",\"content\":\"C" + i + "\"}");
		}
		TestSupport.login(bob);
		Intent tab = new Intent().putExtra("group_id", gid).putExtra("group_name", "Hikers");
		PostsListActivity posts = Robolectric.buildActivity(PostsListActivity.class, tab).setup().get();
		ListView list = posts.getListView();
		// Row 1 of each page holds that page's first post, newest first: the first page starts
		// with T16 and the second page's row 1 is T1, the oldest.
		waitRows(list, 16);
		assertEquals("Posts in Hikers", text(posts, R.id.group_name));
		assertEquals("T16", text(row(list, 1), R.id.title));
		assertEquals(ann, text(row(list, 1), R.id.sender));
		assertEquals(View.VISIBLE, posts.findViewById(R.id.next).getVisibility());
		posts.findViewById(R.id.next).performClick();
		waitRows(list, 2);
		assertEquals("T1", text(row(list, 1), R.id.title));

		// Built from the same tab intent, CreatePostActivity posts to the group and stays on the
		// compose screen with the same header after sending.
		CreatePostActivity compose = Robolectric.buildActivity(CreatePostActivity.class, tab).setup().get();
		assertEquals("Post to Hikers", text(compose, R.id.post));
		((EditText) compose.findViewById(R.id.title)).setText("Trip");
		((EditText) compose.findViewById(R.id.content)).setText("Sunday at nine");
		compose.findViewById(R.id.create).performClick();
		waitForToast(compose.getString(R.string.send_post_success));
		assertEquals("Post to Hikers", text(compose, R.id.post));

		// A new list activity reloads the posts, so Trip, now the newest, is in row 1.
		posts = Robolectric.buildActivity(PostsListActivity.class, tab).setup().get();
		list = posts.getListView();
		waitRows(list, 16);
		assertEquals("Trip", text(row(list, 1), R.id.title));
		// Selecting Trip and pressing reply starts a compose screen pre-filled with "Re: " plus
		// the title and the reply header.
		row(list, 1).findViewById(R.id.selected).performClick();
		posts.findViewById(R.id.reply).performClick();
		CreatePostActivity reply = Robolectric.buildActivity(CreatePostActivity.class, TestSupport.nextStarted(posts)).setup().get();
		assertEquals("Re: Trip", text(reply, R.id.title));
		assertEquals(reply.getString(R.string.reply), text(reply, R.id.post));
		((EditText) reply.findViewById(R.id.content)).setText("I'm in");
		// Cleared so the earlier send toast with the same text cannot end the next wait.
		ShadowToast.reset();
		reply.findViewById(R.id.create).performClick();
		waitForToast(reply.getString(R.string.send_post_success));
		// The server lists newest first, so the reply is entry 0 and Trip entry 1; the reply's
		// parent must equal Trip's guid.
		JSONArray all = new JSONObject(TestSupport.http("GET", "/forum/list?topic=__GROUP_" + gid, cookies.get(ann), null)).getJSONArray("list");
		assertEquals("Re: Trip", all.getJSONObject(0).getString("title"));
		assertEquals(all.getJSONObject(1).getLong("guid"), all.getJSONObject(0).getLong("parent"));
	}

	@Test
	public void memberPhotoShowsFullSize() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String gid = group(ann, bob);
		TestSupport.login(ann);
		GroupMembersActivity members = members(gid, "Club", 2, false);
		waitRows(members.getListView(), 2);
		// The photo control in bob's row starts ShowImageActivity with bob's id inside inputJson.
		row(members.getListView(), 1).findViewById(R.id.photo1).performClick();
		Intent show = TestSupport.nextStarted(members);
		assertEquals(ids.get(bob), new JSONObject(show.getStringExtra("inputJson")).getString("userId"));
		ActivityController<ShowImageActivity> image = Robolectric.buildActivity(ShowImageActivity.class, show).setup();
		final ImageView view = (ImageView) image.get().findViewById(R.id.ProfileImage);
		// The placeholder bitmap from resources is compared by reference, so the wait ends once
		// the view shows any other bitmap, the loaded photo.
		final Bitmap placeholder = ((BitmapDrawable) image.get().getResources().getDrawable(R.drawable.no_picture96x96)).getBitmap();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) view.getDrawable()).getBitmap() != placeholder;
			}
		});
		Bitmap photo = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The loaded photo is 96 pixels wide.
		assertEquals(96, photo.getWidth());
		// leaving the screen and coming back keeps the picture
		image.pause().stop().restart().start().resume();
		// A recycled bitmap here would mean the screen released the photo while stopped.
		assertFalse(photo.isRecycled());
	}

	@Test
	public void photoFromPeopleSearchPageReturnsToThePage() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		// bob only needs a server id for the input JSON; session stores it without logging bob
		// into the app.
		session(bob);
		TestSupport.login(ann);
		// The page URL carries the app's current user id, which TestSupport.login set.
		Intent page = new Intent().putExtra("url", "/KISS/UserResources/advancedSearch/content.jsp.oo?userId="
				+ SocialraysLbsApplication.userId);
		ActivityController<GenericWebActivity> search = Robolectric.buildActivity(GenericWebActivity.class, page).setup();
		WebView web = (WebView) search.get().findViewById(R.id.generalWebViewId);
		String input = "{\"userId\":\"" + ids.get(bob) + "\"}";
		// what the page's Photo link calls
		((GenericWebActivity.SocialRaysJavascriptInterface) shadowOf(web).getJavascriptInterface("Device"))
				.startActivity(ShowImageActivity.class.getName(), input, "done");
		// The bridge starts the activity for a result, so it appears as a for-result intent with
		// the given input passed on unchanged.
		ShadowActivity.IntentForResult show = shadowOf(search.get()).getNextStartedActivityForResult();
		assertEquals(input, show.intent.getStringExtra("inputJson"));
		// Pausing and stopping mimic leaving for the photo screen; the search screen must not
		// finish meanwhile.
		search.pause().stop();
		assertFalse(search.get().isFinishing());
		// Delivering a cancelled result and then resuming makes the activity call the page's
		// "done" callback with the original input as its first argument; later arguments are not
		// checked.
		shadowOf(search.get()).receiveResult(show.intent, Activity.RESULT_CANCELED, null);
		search.restart().start().resume();
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:done('" + input + "',"));
	}

	// ---- helpers

	/** Logs in straight on the server, as another client would; keeps the user's cookie and id. */
	private static String session(String name) throws Exception {
		String cookie = TestSupport.session(name);
		ids.put(name, TestSupport.idOf(name));
		cookies.put(name, cookie);
		return cookie;
	}

	/** A public group the owner creates and the others join. */
	private static String group(String owner, String... others) throws Exception {
		// System.nanoTime makes each group name distinct across tests sharing one server. Each
		// other user sends a join request with a fresh session, and the tests count them as
		// members right after.
		String reply = TestSupport.http("POST", "/group/create", session(owner), "{\"name\":\"g" + System.nanoTime() + "\",\"groupType\":\"PUBLIC\"}");
		String gid = new JSONObject(reply).getString("guid");
		for (String other : others) {
			TestSupport.http("POST", "/group/request/" + gid, session(other), null);
		}
		return gid;
	}

	/** The id of a user who has never logged in, found as another user. */
	private static String id(String name, String cookie) throws Exception {
		// Takes the first hit of a prefix search, so it relies on the named user being the first
		// result for that prefix.
		JSONArray found = new JSONObject(TestSupport.http("GET", "/UserResources/search?prefix=" + name, cookie, null))
				.getJSONArray("list");
		return found.getJSONObject(0).getString("guid");
	}

	/** The members tab as the group screen builds it. */
	private static GroupMembersActivity members(String gid, String name, int size, boolean owned) {
		// The extras mirror what the group screen sends: size is the member count shown in the
		// header, and owned is true only in the test where the owner removes a member.
		Intent tab = new Intent().putExtra("group_id", gid).putExtra("group_name", name).putExtra("size", size)
				.putExtra("groupType", "PUBLIC").putExtra("group_owned", owned);
		return Robolectric.buildActivity(GroupMembersActivity.class, tab).setup().get();
	}

	private static ProfileActivity profile(Intent open, final String shown) throws Exception {
		// The profile loads asynchronously; the wait ends only when the name field equals shown,
		// so callers must pass the expected user's name.
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.equals(text(profile, R.id.ProfileName));
			}
		});
		return profile;
	}

	/** The Profile cell of the home screen. */
	private static Intent ownProfile(Intent home) throws Exception {
		// Grid position 1 is the Profile cell; clicking it with a null view still reaches the
		// grid's item listener, and the intent it starts is returned for building the profile.
		HomeActivity hub = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		GridView grid = (GridView) hub.findViewById(R.id.home_grid);
		grid.performItemClick(null, 1, 1);
		return TestSupport.nextStarted(hub);
	}

	private static EditProfileActivity editProfile(Intent home, String name) throws Exception {
		// Reaches the edit screen the way a user does: home, own profile, then the edit button.
		ProfileActivity own = profile(ownProfile(home), name);
		own.findViewById(R.id.editProfile).performClick();
		return Robolectric.buildActivity(EditProfileActivity.class, TestSupport.nextStarted(own)).setup().get();
	}

	private static TodayActivity today(String name, String guid) {
		// TodayActivity takes the user's name for its heading and the server id under guid.
		Intent open = new Intent().putExtra("username", name).putExtra("guid", guid);
		return Robolectric.buildActivity(TodayActivity.class, open).setup().get();
	}

	/**
	 * Polls until the adapter exists and holds exactly n items, so a page still showing a
	 * different count keeps it waiting.
	 */
	private static void waitRows(final ListView list, final int n) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		});
	}

	/** The row view at a position, laid out as the list shows it. */
	private static View row(ListView list, int position) {
		// Measuring and laying out the list here makes it create row views for the current data;
		// the 4000-pixel height leaves room for every row these tests read, and child indexes
		// start at the first visible position, hence the subtraction.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Both overloads cast to TextView, so the id must name a TextView or subclass; a missing id
	 * throws NullPointerException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
