/*
 * Robolectric tests that drive the group screens against a test server reached through
 * TestSupport, and against throwaway local servers that return a fixed body. Each test makes fresh
 * users with TestSupport.newUser, sets up groups directly on the server with serverGroup, then
 * opens screens with open and works them through clicks. Screens load their data on AsyncTasks, so
 * every step that sends a request is followed by settle or toastAfter, which wait for the serial
 * task queue and the main looper before any assertion reads the views. A test that points
 * GlobalData.SERVER_URL elsewhere calls TestSupport.serverUrl before it talks to the real server
 * again.
 */
package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.CreateGroupActivity;
import com.dalbevio.groups.activity.GroupDetailActivity;
import com.dalbevio.groups.activity.GroupSettingActivity;
import com.dalbevio.groups.activity.GroupsActivity;
import com.dalbevio.groups.activity.InviteActivity;
import com.dalbevio.groups.activity.JoinGroupActivity;
import com.dalbevio.groups.activity.MyGroupsActivity;
import com.dalbevio.groups.activity.SearchGroupsActivity;
import com.dalbevio.groups.entity.Group;
import com.dalbevio.groups.entity.Invitation;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.widget.GroupsAdapter;
import com.dalbevio.groups.widget.InvitationsAdapter;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	/** A server address where nothing listens. */
	private static final String CLOSED = "http://localhost:1/ws";

	@Test
	public void createGroupPrivateOrPublicWithInviteesAndRefuseEmptyOrTakenName() throws Exception {
		// The returned name is appended to every group name, which ties each group to this test's
		// users.
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		TestSupport.login(ann);
		CreateGroupActivity create = open(CreateGroupActivity.class, new Intent());
		// With an empty name, Create answers with a dialog carrying the no-name message.
		create.findViewById(R.id.create).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(create.getString(R.string.create_group_activity_error_no_group_name),
				shadowOf(dialog).getMessage());

		// A private group with bob invited; createGroup returns the text of the toast that
		// follows.
		assertEquals(create.getString(R.string.create_group_success), createGroup(create, "Club" + ann, false, bob));
		assertEquals(create.getString(R.string.create_group_success), createGroup(create, "Open" + ann, true, ""));
		// A successful create clears the name field.
		assertEquals("", text(create, R.id.group_groupname));
		// The uniqueness check ignores case, so club<ann> clashes with Club<ann>.
		assertEquals("That group name is already taken.", createGroup(create, "club" + ann, false, ""));
		// a screen left with Public ticked does not change what a new Create screen sends
		create.findViewById(R.id.group_public).performClick();
		CreateGroupActivity next = open(CreateGroupActivity.class, new Intent());
		assertTrue(checked(next, R.id.group_private));
		((EditText) next.findViewById(R.id.group_groupname)).setText("Next" + ann);
		// The outcome is checked later in My groups, where Next<ann> must appear as PRIVATE.
		toastAfter(() -> next.findViewById(R.id.create).performClick());
		// the invitee names make the whole last path segment; the session goes in the query
		List<String> asked = new CopyOnWriteArrayList<String>();
		// The canned reply makes the create return guid 5, so the follow-up invite carries 5 in
		// its path. asked.get(1) is the second request, the invite that follows the create.
		HttpServer canned = canned("{\"guid\":5,\"name\":\"Solo\"}", asked);
		createGroup(create, "Solo" + ann, false, bob);
		canned.stop(0);
		// The real server is restored before the next screen loads from it.
		TestSupport.serverUrl();
		assertEquals("/ws/group/invite-by-user-name/5/" + bob, asked.get(1));

		MyGroupsActivity mine = open(MyGroupsActivity.class, new Intent());
		// Three groups: Club, Open and Next. Solo was sent only to the canned server.
		assertEquals("My groups (3)", text(mine, R.id.group_name));
		// A row reads as name (members) | type |, ending with an empty part for the empty text
		// view, as texts joins them.
		assertTrue(rows(mine.getListView()).contains("Next" + ann + " (1) | PRIVATE | "));
		assertTrue(rows(mine.getListView()).contains("Club" + ann + " (1) | PRIVATE | "));
		assertTrue(rows(mine.getListView()).contains("Open" + ann + " (1) | PUBLIC | "));

		TestSupport.login(bob);
		JoinGroupActivity invitations = open(JoinGroupActivity.class, new Intent());
		// Bob sees ann's invitation to Club<ann>, which came from the invitee list given when the
		// group was created.
		assertTrue(row(invitations.getListView(), "Group: Club" + ann).startsWith("From: " + ann));
	}

	@Test
	public void myGroupsListsOwnedAndJoinedOpensGroupDetailAndRefreshes() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String annCookie = cookieOf(ann);
		String pub = serverGroup(annCookie, "Hikers" + ann, "PUBLIC");
		String bobCookie = cookieOf(bob);
		serverGroup(bobCookie, "Chess" + bob, "PRIVATE");
		// Bob asks to join ann's public group; the rows below show Hikers with two members in his
		// Joined section.
		TestSupport.http("POST", "/group/request/" + pub, bobCookie, null);

		// cookieOf(bob) ran last, so the app is logged in as bob for the screens below.
		HomeActivity home = open(HomeActivity.class, new Intent());
		GridView grid = (GridView) home.findViewById(R.id.home_grid);
		// The first tile of the home grid starts GroupsActivity.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent hub = shadowOf(home).getNextStartedActivity();
		assertEquals(GroupsActivity.class.getName(), hub.getComponent().getClassName());
		GroupsActivity groups = open(GroupsActivity.class, hub);
		TabHost tabs = groups.getTabHost();
		// Each tab's content is an intent that names its activity; tabIntent reads the class name
		// from it.
		assertEquals(MyGroupsActivity.class.getName(), tabIntent(tabs, groups.getString(R.string.tab_my_groups)));
		assertEquals(JoinGroupActivity.class.getName(), tabIntent(tabs, groups.getString(R.string.tab_invitation)));
		assertEquals(SearchGroupsActivity.class.getName(), tabIntent(tabs, groups.getString(R.string.tab_public_group)));
		assertEquals(CreateGroupActivity.class.getName(), tabIntent(tabs, groups.getString(R.string.create_action)));

		MyGroupsActivity mine = open(MyGroupsActivity.class, new Intent());
		assertEquals("My groups (2)", text(mine, R.id.group_name));
		List<String> rows = rows(mine.getListView());
		// Section headers come before their groups: Owned, its group, Joined, then its group,
		// which puts Hikers at position 3.
		assertEquals("Owned (1)", rows.get(0));
		assertEquals("Chess" + bob + " (1) | PRIVATE | ", rows.get(1));
		assertEquals("Joined (1)", rows.get(2));
		assertEquals("Hikers" + ann + " (2) | Owner: " + ann + " | PUBLIC | ", rows.get(3));

		ListView list = mine.getListView();
		// Position 3 is Hikers, a joined group, so group_owned is false and size carries its two
		// members.
		list.performItemClick(null, 3, 0);
		Intent detail = shadowOf(mine).getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(pub, detail.getStringExtra("group_id"));
		assertEquals(2, detail.getIntExtra("size", 0));
		assertFalse(detail.getBooleanExtra("group_owned", true));
		GroupDetailActivity tabsOfGroup = open(GroupDetailActivity.class, detail);
		TabHost.TabSpec invite = shadowOf(tabsOfGroup.getTabHost()).getSpecByTag(tabsOfGroup.getString(R.string.tab_invite));
		// The Invite tab receives the same group id as the detail screen.
		assertEquals(pub, shadowOf(invite).getContentAsIntent().getStringExtra("group_id"));
		assertEquals(GroupSettingActivity.class.getName(), tabIntent(tabsOfGroup.getTabHost(),
				tabsOfGroup.getString(R.string.tab_setting)));

		// Made on the server after the screen loaded, so only a reload can show it.
		serverGroup(bobCookie, "Poker" + bob, "PUBLIC");
		RoboMenu menu = new RoboMenu(mine);
		mine.onCreateOptionsMenu(menu);
		// Menu item 0 triggers the reload that brings the count to three.
		mine.onOptionsItemSelected(menu.getItem(0));
		settle();
		assertEquals("My groups (3)", text(mine, R.id.group_name));
		assertEquals("Owned (2)", rows(mine.getListView()).get(0));
		// a section's adapter drops the row it is asked to
		SocialRaysList<Group> owned = new SocialRaysList<Group>();
		owned.addAll(SocialraysLbsApplication.ownedGroups);
		GroupsAdapter section = new GroupsAdapter(MyGroupsActivity.sectionOwned, null, mine, new SocialRaysList<Group>(), owned);
		section.removeItem(0);
		// Two owned groups, minus the row that was removed.
		assertEquals(1, section.getCount());

		// a group that comes without an owner id is listed as joined
		HttpServer canned = canned("{\"list\":[{\"guid\":\"7\",\"name\":\"Loose\"}]}", new ArrayList<String>());
		MyGroupsActivity loose = open(MyGroupsActivity.class, new Intent());
		canned.stop(0);
		TestSupport.serverUrl();
		// Position 0 is the Owned header with no groups, 1 is Joined (1) and 2 is the Loose row.
		assertEquals("Joined (1)", rows(loose.getListView()).get(1));
		loose.getListView().performItemClick(null, 2, 0);
		// Loose has no owner id, so it opens as a group that is not owned.
		assertFalse(shadowOf(loose).getNextStartedActivity().getBooleanExtra("group_owned", true));
	}

	@Test
	public void closeOwnedAndQuitJoinedGroupsAfterConfirming() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String bobCookie = cookieOf(bob);
		// cookieOf(ann) runs last, so the app is logged in as ann for the screens that follow.
		String annCookie = cookieOf(ann);
		String kept = serverGroup(annCookie, "Kept" + ann, "PUBLIC");
		serverGroup(annCookie, "Gone" + ann, "PUBLIC");
		TestSupport.http("POST", "/group/request/" + kept, bobCookie, null);

		MyGroupsActivity mine = open(MyGroupsActivity.class, new Intent());
		ListView list = mine.getListView();
		tick(list, "Kept" + ann);
		// Ticking an owned group shows the header bar, whose accept button asks before closing.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.header_organize).getVisibility());
		mine.findViewById(R.id.accept).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mine.getString(R.string.alert_title_close_group), shadowOf(confirm).getTitle());
		// Answering no leaves Kept untouched, which the server check below confirms.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// A close from the row's long-press menu also asks first; confirming closes Gone.
		longPressAndChoose(mine, list, "Gone" + ann, mine.getString(R.string.button_close));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mine.getString(R.string.remove_group_success),
				toastAfter(() -> again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		// One group is left and the server still lists Kept, so the cancelled close sent nothing.
		assertEquals("My groups (1)", text(mine, R.id.group_name));
		assertEquals("Owned (1)", rows(list).get(0));
		assertTrue(TestSupport.http("GET", "/group/mygroupsv2", annCookie, null).contains("Kept" + ann));

		TestSupport.login(bob);
		MyGroupsActivity joined = open(MyGroupsActivity.class, new Intent());
		tick(joined.getListView(), "Kept" + ann);
		// For a joined group the footer bar appears instead, and its cancel button quits the
		// group.
		assertEquals(View.VISIBLE, joined.findViewById(R.id.footer_organize).getVisibility());
		joined.findViewById(R.id.cancel).performClick();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(joined.getString(R.string.alert_title_quit_group), shadowOf(quit).getTitle());
		assertEquals(joined.getString(R.string.quit_group_success),
				toastAfter(() -> quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		assertEquals("My groups (0)", text(joined, R.id.group_name));
		// After quitting, bob's groups on the server no longer include Kept.
		assertFalse(TestSupport.http("GET", "/group/mygroupsv2", bobCookie, null).contains("Kept" + ann));
	}

	@Test
	public void invitationsAreAcceptedRejectedOrWithdrawnAndNoneShowsEmptyView() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String carl = TestSupport.newUser("carl");
		String annCookie = cookieOf(ann);
		String yes = serverGroup(annCookie, "Yes" + ann, "PRIVATE");
		String no = serverGroup(annCookie, "No" + ann, "PRIVATE");
		// Names are joined with commas into one path segment: yes goes to bob and carl, no only to
		// bob.
		TestSupport.http("POST", "/group/invite-by-user-name/" + yes + "/" + bob + "," + carl, annCookie, null);
		TestSupport.http("POST", "/group/invite-by-user-name/" + no + "/" + bob, annCookie, null);

		// cookieOf(bob) leaves the app logged in as bob for the Join screen.
		String bobCookie = cookieOf(bob);
		JoinGroupActivity join = open(JoinGroupActivity.class, new Intent());
		ListView list = join.getListView();
		assertEquals("Received (2)", rows(list).get(0));
		tick(list, "Group: Yes" + ann);
		// refused or failed answers keep the invitations
		assertEquals(join.getString(R.string.accept_invite_fail),
				refused(bob, () -> join.findViewById(R.id.accept).performClick()));
		assertEquals(join.getString(R.string.deny_invite_fail),
				refused(bob, () -> join.findViewById(R.id.ignore).performClick()));
		GlobalData.SERVER_URL = "server.example/ws"; // a server setting typed without http://
		// A URL with no scheme also makes accept fail, with the same message.
		assertEquals(join.getString(R.string.accept_invite_fail),
				toastAfter(() -> join.findViewById(R.id.accept).performClick()));
		TestSupport.serverUrl();
		// None of the failures above removed an invitation.
		assertEquals("Received (2)", rows(list).get(0));
		// a section's adapter drops the row it is asked to
		SocialRaysList<Invitation> shown = new SocialRaysList<Invitation>();
		// Position 1 is the first invitation under the Received header.
		shown.add((Invitation) list.getAdapter().getItem(1));
		InvitationsAdapter section = new InvitationsAdapter(JoinGroupActivity.sectionReceived, null, join,
				new SocialRaysList<Invitation>(), shown);
		section.removeItem(0);
		assertEquals(0, section.getCount());
		// Yes is still ticked from before, so this accept now succeeds and bob joins it.
		assertEquals(join.getString(R.string.accept_invite_success),
				toastAfter(() -> join.findViewById(R.id.accept).performClick()));
		assertEquals("Received (1)", rows(list).get(0));
		tick(list, "Group: No" + ann);
		// No is ticked now and is rejected.
		assertEquals(join.getString(R.string.deny_invite_success),
				toastAfter(() -> join.findViewById(R.id.ignore).performClick()));
		assertEquals("Received (0)", rows(list).get(0));
		String bobs = TestSupport.http("GET", "/group/mygroupsv2", bobCookie, null);
		// Only the accepted group reached bob's list.
		assertTrue(bobs.contains("Yes" + ann) && !bobs.contains("No" + ann));

		TestSupport.login(ann);
		JoinGroupActivity sent = open(JoinGroupActivity.class, new Intent());
		list = sent.getListView();
		// Ann has received nothing, so the Received header at 0 is followed by Sent at 1.
		assertEquals("Sent (1)", rows(list).get(1));
		// Bob answered both of his invitations, so only carl's invitation to Yes is still pending.
		assertTrue(row(list, "To: " + carl).contains("Group: Yes" + ann));
		tick(list, "To: " + carl);
		assertEquals(sent.getString(R.string.cancel_invite_fail),
				refused(ann, () -> sent.findViewById(R.id.cancel).performClick()));
		assertEquals(sent.getString(R.string.cancel_invite_success),
				toastAfter(() -> sent.findViewById(R.id.cancel).performClick()));
		assertEquals("Sent (0)", rows(list).get(1));

		TestSupport.login(carl);
		JoinGroupActivity none = open(JoinGroupActivity.class, new Intent());
		// Carl's only invitation was withdrawn, so the count is 0 and the empty view shows its
		// message.
		assertEquals("Invitations (0)", text(none, R.id.group_name));
		assertEquals(none.getString(R.string.no_invitations), text(none, R.id.noGroups));
		assertTrue(none.findViewById(R.id.noGroups).isShown());

		GlobalData.SERVER_URL = CLOSED;
		JoinGroupActivity offline = open(JoinGroupActivity.class, new Intent());
		TestSupport.serverUrl();
		// When nothing is listening, the empty view shows the no-response text instead.
		assertEquals(offline.getString(R.string.server_no_respond), text(offline, R.id.noGroups));
	}

	@Test
	public void publicGroupsPageSearchAndAskToJoinWithPromptsForOwnOrJoined() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String annCookie = cookieOf(ann);
		// At least 23 public groups in all, so the first page is full at 20 and next is shown.
		for (int i = 0; i < 21; i++) {
			serverGroup(annCookie, "Page" + i + ann, "PUBLIC");
		}
		serverGroup(annCookie, "Findme" + ann, "PUBLIC");
		String bobCookie = cookieOf(bob);
		serverGroup(bobCookie, "Mine" + bob, "PUBLIC");
		open(MyGroupsActivity.class, new Intent());

		SearchGroupsActivity search = open(SearchGroupsActivity.class, new Intent());
		ListView list = search.getListView();
		assertEquals(20, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.next).getVisibility());
		// Prev is hidden on the first page.
		assertEquals(View.GONE, search.findViewById(R.id.prev).getVisibility());
		String first = rows(list).get(0);
		search.findViewById(R.id.next).performClick();
		settle();
		assertEquals(View.VISIBLE, search.findViewById(R.id.prev).getVisibility());
		// The second page repeats none of the first page's rows, and prev brings the first row
		// back.
		assertFalse(rows(list).contains(first));
		search.findViewById(R.id.prev).performClick();
		settle();
		assertEquals(first, rows(list).get(0));

		// with the server out of reach neither a page nor a search shows the groups from before
		GlobalData.SERVER_URL = CLOSED;
		assertEquals(search.getString(R.string.no_group), toastAfter(() -> search.findViewById(R.id.next).performClick()));
		// The failed page load leaves the list empty and shows the no_group toast.
		assertTrue(rows(list).isEmpty());
		((EditText) search.findViewById(R.id.searchEdit)).setText("Page1" + ann);
		assertEquals(search.getString(R.string.no_group), toastAfter(() -> search.findViewById(R.id.search).performClick()));
		assertTrue(rows(list).isEmpty());
		TestSupport.serverUrl();

		// Search ignores case, so findme finds Findme.
		searchFor(search, "findme" + ann);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Findme" + ann + " (1) | Owner: " + ann + " | PUBLIC | ", rows(list).get(0));
		list.performItemClick(null, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.prompt_join_group), shadowOf(ask).getMessage());
		assertEquals(search.getString(R.string.join_group_success),
				toastAfter(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		// Joining a public group takes effect at once: the server lists it for bob.
		assertTrue(TestSupport.http("GET", "/group/mygroupsv2", bobCookie, null).contains("Findme" + ann));

		searchFor(search, "Findme" + ann);
		// A click on a group bob has already joined, or one he owns, shows a toast with the
		// matching prompt.
		assertEquals(search.getString(R.string.prompt_joined_group), toastAfter(() -> list.performItemClick(null, 0, 0)));
		searchFor(search, "Mine" + bob);
		assertEquals(search.getString(R.string.prompt_own_group), toastAfter(() -> list.performItemClick(null, 0, 0)));

		// a group closed after it was listed can't be joined
		String gone = serverGroup(annCookie, "Gone" + ann, "PUBLIC");
		searchFor(search, "Gone" + ann);
		// Closed on the server after the search listed it, so its row is still on screen.
		TestSupport.http("POST", "/group/close/" + gone, annCookie, null);
		list.performItemClick(null, 0, 0);
		AlertDialog late = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog still asks first, and confirming fails because the group is gone.
		assertEquals(search.getString(R.string.join_group_fail),
				toastAfter(() -> late.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		GlobalData.SERVER_URL = "server.example/ws";
		list.performItemClick(null, 0, 0);
		assertEquals(search.getString(R.string.join_group_fail),
				toastAfter(() -> late.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		TestSupport.serverUrl();
	}

	@Test
	public void inviteUsersByLoginNameFoundThroughUserSearch() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String bobCookie = cookieOf(bob);
		String group = serverGroup(cookieOf(ann), "Band" + ann, "PRIVATE");

		// The group_name extra is shown as the screen's title.
		InviteActivity invite = open(InviteActivity.class, inviteIntent(group, "Band" + ann));
		assertEquals("Band" + ann, text(invite, R.id.group_name));
		((EditText) invite.findViewById(R.id.username)).setText(bob);
		invite.findViewById(R.id.searchByName).performClick();
		// The user search lists matches as Name | Login rows.
		settle();
		ListView users = (ListView) invite.findViewById(R.id.userListView);
		assertEquals("Name: " + bob + " | Login: " + bob, rows(users).get(0));
		users.performItemClick(null, 0, 0);
		// Picking a user puts the login name into the names field and enables the invite button.
		assertEquals(bob, text(invite, R.id.user_names));
		assertTrue(invite.findViewById(R.id.inviteByUserNames).isEnabled());
		assertEquals(invite.getString(R.string.invite_success),
				toastAfter(() -> invite.findViewById(R.id.inviteByUserNames).performClick()));
		assertTrue(TestSupport.http("GET", "/group/my-invitations", bobCookie, null).contains("Band" + ann));

		((EditText) invite.findViewById(R.id.user_names)).setText("nobody" + ann);
		// An unknown login name is named in the toast.
		assertEquals("No user nobody" + ann,
				toastAfter(() -> invite.findViewById(R.id.inviteByUserNames).performClick()));

		// the names or addresses make the whole last path segment
		List<String> asked = new CopyOnWriteArrayList<String>();
		// Any JSON reply is enough here, since only the request paths are checked.
		HttpServer canned = canned("[{\"guid\":1}]", asked);
		((EditText) invite.findViewById(R.id.user_names)).setText(bob);
		toastAfter(() -> invite.findViewById(R.id.inviteByUserNames).performClick());
		((EditText) invite.findViewById(R.id.emails)).setText(bob + "@example.com");
		toastAfter(() -> invite.findViewById(R.id.inviteByEmails).performClick());
		canned.stop(0);
		TestSupport.serverUrl();
		// The raw paths show each invite's target text as the last segment, with the @ sent as is.
		assertEquals(Arrays.asList("/ws/group/invite-by-user-name/" + group + "/" + bob,
				"/ws/group/invite-by-user-email/" + group + "/" + bob + "@example.com"), asked);
	}

	@Test
	public void inviteByEmailSendsTheInvitationAndAnUnknownAddressFails() throws Exception {
		String ann = TestSupport.newUser("ann");
		String carl = TestSupport.newUser("carl");
		String carlCookie = cookieOf(carl);
		String group = serverGroup(cookieOf(ann), "Mail" + ann, "PRIVATE");

		InviteActivity invite = open(InviteActivity.class, inviteIntent(group, "Mail" + ann));
		((EditText) invite.findViewById(R.id.emails)).setText(carl + "@example.com");
		assertEquals(invite.getString(R.string.invite_success),
				toastAfter(() -> invite.findViewById(R.id.inviteByEmails).performClick()));
		// The invitation reaches carl's invitation list on the server.
		assertTrue(TestSupport.http("GET", "/group/my-invitations", carlCookie, null).contains("Mail" + ann));
		((EditText) invite.findViewById(R.id.emails)).setText("nobody" + ann + "@example.com");
		// An address that belongs to no user fails with invite_fail, while an unknown login name
		// is reported by name.
		assertEquals(invite.getString(R.string.invite_fail),
				toastAfter(() -> invite.findViewById(R.id.inviteByEmails).performClick()));
	}

	@Test
	public void groupSettingsLoadAndSaveLocationReporting() throws Exception {
		String ann = TestSupport.newUser("ann");
		String group = serverGroup(cookieOf(ann), "Walk" + ann, "PRIVATE");
		Intent intent = new Intent().putExtra("group_id", group).putExtra("group_name", "Walk" + ann);

		GroupSettingActivity setting = open(GroupSettingActivity.class, intent);
		assertEquals("Walk" + ann, text(setting, R.id.group_name));
		// A new group's stored settings start with reporting on and low accuracy.
		assertTrue(checked(setting, R.id.reportLocation_yes) && checked(setting, R.id.accuracyLow));
		setting.findViewById(R.id.accuracyHigh).performClick();
		assertEquals(setting.getString(R.string.save_setting_success),
				toastAfter(() -> setting.findViewById(R.id.save).performClick()));

		GroupSettingActivity again = open(GroupSettingActivity.class, intent);
		// Reopening loads what was saved, so high accuracy is now chosen.
		assertTrue(checked(again, R.id.reportLocation_yes) && checked(again, R.id.accuracyHigh));
		assertFalse(checked(again, R.id.accuracyLow));
		again.findViewById(R.id.reportLocation_no).performClick();
		assertEquals(again.getString(R.string.save_setting_success),
				toastAfter(() -> again.findViewById(R.id.save).performClick()));

		GroupSettingActivity third = open(GroupSettingActivity.class, intent);
		assertTrue(checked(third, R.id.reportLocation_no));
		// With reporting off, the accuracy choice is disabled and unchecked.
		assertFalse(third.findViewById(R.id.accuracyHigh).isEnabled() || checked(third, R.id.accuracyHigh));

		// Save waits for the stored settings, and stays off when they can't be read
		CountDownLatch hold = new CountDownLatch(1);
		// Blocks the serial AsyncTask queue, so the settings load that the new screen queues must
		// wait behind this task.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		GroupSettingActivity loading = Robolectric.buildActivity(GroupSettingActivity.class, intent).setup().get();
		// Save stays disabled while the load has not finished.
		assertFalse(loading.findViewById(R.id.save).isEnabled());
		// Releasing the latch lets the load run; settle then waits for it to finish.
		hold.countDown();
		settle();
		assertTrue(loading.findViewById(R.id.save).isEnabled() && checked(loading, R.id.reportLocation_no));
		// Logged off, the server refuses the load.
		TestSupport.logOff();
		GroupSettingActivity refused = open(GroupSettingActivity.class, intent);
		refused.findViewById(R.id.accuracyHigh).performClick();
		// Clicking an option does not enable save when the settings never loaded.
		assertFalse(refused.findViewById(R.id.save).isEnabled() || checked(refused, R.id.reportLocation_yes));
	}

	@Test
	public void cancelledOrRefreshedTicksAreNotClosedLater() throws Exception {
		String ann = TestSupport.newUser("ann");
		String annCookie = cookieOf(ann);
		serverGroup(annCookie, "Stay" + ann, "PRIVATE");
		serverGroup(annCookie, "Also" + ann, "PRIVATE");
		serverGroup(annCookie, "Shut" + ann, "PRIVATE");

		MyGroupsActivity mine = open(MyGroupsActivity.class, new Intent());
		ListView list = mine.getListView();
		// Also is ticked and then the list is refreshed; the refresh must clear the tick, or Also
		// would be closed together with Shut below.
		tick(list, "Also" + ann);
		RoboMenu menu = new RoboMenu(mine);
		mine.onCreateOptionsMenu(menu);
		mine.onOptionsItemSelected(menu.getItem(0));
		settle();
		longPressAndChoose(mine, list, "Stay" + ann, mine.getString(R.string.button_close));
		// Cancelling the dialog rather than pressing a button must also forget Stay.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		tick(list, "Shut" + ann);
		// Only Shut is ticked now.
		mine.findViewById(R.id.accept).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mine.getString(R.string.remove_group_success),
				toastAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		String left = TestSupport.http("GET", "/group/mygroupsv2", annCookie, null);
		// Also and Stay both survive, so neither the refreshed tick nor the cancelled long-press
		// was added to the close.
		assertTrue(left.contains("Also" + ann) && left.contains("Stay" + ann) && !left.contains("Shut" + ann));
		assertEquals("My groups (2)", text(mine, R.id.group_name));
		// a ticked group closed from its own menu is sent once
		tick(list, "Also" + ann);
		// Also is both ticked and chosen from its own menu, and a single success toast follows.
		longPressAndChoose(mine, list, "Also" + ann, mine.getString(R.string.button_close));
		AlertDialog once = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mine.getString(R.string.remove_group_success),
				toastAfter(() -> once.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
	}

	// ---- helpers

	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		// setup creates, starts and resumes the activity and makes it visible; settle then lets
		// its first loads finish.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** Waits until every AsyncTask queued so far has run, then runs what they posted. */
	private static void settle() throws Exception {
		// Three rounds, because a result posted to the main thread can queue another task, which
		// needs a round of its own.
		for (int i = 0; i < 3; i++) {
			final AtomicBoolean done = new AtomicBoolean();
			// The serial executor runs tasks in order, so this marker runs only after every task
			// queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			TestSupport.waitFor(() -> done.get());
			// Runs onPostExecute and anything else waiting on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String toastAfter(Runnable action) throws Exception {
		// Counting toasts before the action separates a new toast from one left by an earlier
		// step.
		int before = ShadowToast.shownToastCount();
		action.run();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > before);
		// Settles before returning, so the screen shows the result by the caller's next assertion.
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the action once the user has logged off, so the server refuses it; logs in again. */
	private static String refused(String name, Runnable action) throws Exception {
		TestSupport.logOff();
		String toast = toastAfter(action);
		TestSupport.login(name);
		return toast;
	}

	/** Points the app at a server that answers every call with the body; it notes the paths asked. */
	private static HttpServer canned(String body, List<String> asked) throws Exception {
		// Port 0 asks the system for a free port; the actual port is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The raw path is kept undecoded, which is the form the path assertions compare.
			asked.add(exchange.getRequestURI().getRawPath());
			byte[] bytes = body.getBytes("UTF-8");
			// The body's length is known in advance, so the reply is sent with a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		GlobalData.SERVER_URL = "http://localhost:" + server.getAddress().getPort() + "/ws";
		return server;
	}

	private static String cookieOf(String name) throws Exception {
		TestSupport.login(name);
		// login has just set the app's cookie for this user, so tests can call the server as that
		// user even after the app logs in as someone else.
		return ((SocialraysLbsApplication) RuntimeEnvironment.getApplication()).getCookie();
	}

	/** Creates a group straight on the server, as another client would; returns its id. */
	private static String serverGroup(String cookie, String name, String type) throws Exception {
		String reply = TestSupport.http("POST", "/group/create", cookie,
				"{\"name\":\"" + name + "\",\"description\":\"\",\"groupType\":\"" + type + "\"}");
		// guid is read as a string, the same form the screens pass as group_id.
		return new JSONObject(reply).getString("guid");
	}

	private static String createGroup(CreateGroupActivity create, String name, boolean open, String invitees)
			throws Exception {
		((EditText) create.findViewById(R.id.group_groupname)).setText(name);
		((EditText) create.findViewById(R.id.group_invite)).setText(invitees);
		// The radio button is clicked on every call, so the type never carries over from the
		// previous call.
		create.findViewById(open ? R.id.group_public : R.id.group_private).performClick();
		return toastAfter(() -> create.findViewById(R.id.create).performClick());
	}

	private static Intent inviteIntent(String group, String name) {
		return new Intent().putExtra("group_id", group).putExtra("group_name", name);
	}

	private static void searchFor(SearchGroupsActivity search, String keyword) throws Exception {
		((EditText) search.findViewById(R.id.searchEdit)).setText(keyword);
		search.findViewById(R.id.search).performClick();
		settle();
	}

	private static String tabIntent(TabHost tabs, String tag) {
		return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity activity, int id) {
		return ((RadioButton) activity.findViewById(id)).isChecked();
	}

	/** The texts of each list row, as the user reads them. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list. getView(i, null, list) builds a new row for each
		// position, so rows scrolled off screen are read too.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	private static String row(ListView list, String part) {
		for (String row : rows(list)) {
			if (row.contains(part)) {
				return row;
			}
		}
		// fail throws, so the return below is never reached.
		fail("no row with " + part + " in " + rows(list));
		return null;
	}

	private static String texts(View view) {
		// Hidden views give null and are left out, while an empty but visible TextView still adds
		// an empty part. For example, a row with name X (1), type PUBLIC and an empty text gives X
		// (1) | PUBLIC | .
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String part = texts(((ViewGroup) view).getChildAt(i));
				if (part != null) {
					// The separator goes only between parts, so a row with a single part has none.
					all.append(all.length() > 0 ? " | " : "").append(part);
				}
			}
		}
		// A visible view with no text children gives an empty string rather than null, so its
		// parent still adds a part for it.
		return all.toString();
	}

	/** The row on screen that shows the text. */
	private static View shownRow(ListView list, String part) throws Exception {
		// Settles first so the list has laid out its children. Unlike rows, this searches only
		// views on screen, whose check marks can be clicked.
		settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			String texts = texts(list.getChildAt(i));
			if (texts != null && texts.contains(part)) {
				return list.getChildAt(i);
			}
		}
		fail("no row on screen with " + part + " in " + rows(list));
		return null;
	}

	/** Ticks the row's check mark. */
	private static void tick(ListView list, String part) throws Exception {
		// Clicks the real view, so the row's own listener reports the selection to the activity.
		shownRow(list, part).findViewById(R.id.selected).performClick();
	}

	private static void longPressAndChoose(Activity activity, ListView list, String part, String choice) throws Exception {
		View row = shownRow(list, part);
		// Returns false when no context menu is made for the row.
		assertTrue(list.showContextMenuForChild(row));
		settle();
		// Robolectric shows the context menu as an alert dialog whose adapter holds the MenuItems.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their title text, not by id.
			if (choice.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return;
			}
		}
		fail("no context menu item " + choice);
	}
}
