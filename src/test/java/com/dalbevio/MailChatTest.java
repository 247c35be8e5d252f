/*
 * Drives the app's mail, chat, chat-room and album screens under Robolectric as two or more users
 * would, with accounts, sessions and server-side messages made over HTTP through TestSupport. Each
 * test builds activities, clicks their views, and then waits with TestSupport.waitFor for
 * background work to fill lists, which waitForRows reads back as the '|'-joined visible texts of
 * each row. Background polling comes from DalbeVioService, started by pollMail or pollChat and
 * held in the service field so that stopService can destroy it after each test. The static
 * SocialraysLbsApplication.conversations list is shared by screens and tests, so login and
 * stopService both clear it. Tab children are built standalone with tab(), so each call yields a
 * fresh screen that shows only stored or server state.
 */
package com.dalbevio;

import static com.dalbevio.TestSupport.idOf;
import static com.dalbevio.TestSupport.session;
import static com.dalbevio.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.chat.activity.ChatScreenActivity;
import com.dalbevio.chat.activity.ChatTabHostActivity;
import com.dalbevio.chat.activity.ShowPicActivity;
import com.dalbevio.chat.activity.ThreadActivity;
import com.dalbevio.groups.entity.User;
import com.dalbevio.message.activity.InBoxActivity;
import com.dalbevio.message.activity.MessageActivity;
import com.dalbevio.message.activity.MessageTabHostActivity;
import com.dalbevio.message.activity.SearchUsersActivity;
import com.dalbevio.message.activity.SentBoxActivity;
import com.dalbevio.service.DalbeVioService;
import com.dalbevio.share.picture.SharePictureGallery;

/** Mail, chat, chat rooms and the picture album, tried by two users against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MailChatTest {
	/**
	 * The service a test or poll helper started; a test that destroys it itself sets this to null
	 * so stopService does not destroy it a second time.
	 */
	private ServiceController<DalbeVioService> service;

	/**
	 * Runs after every test, so no poller from one test can add conversations or notifications
	 * into the next, and the next test starts with an empty conversations list.
	 */
	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
		SocialraysLbsApplication.conversations.clear();
	}

	@Test
	public void messageToFoundUserShowsInSentBoxAndAfterPollInRecipientInbox() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		// Gives Bob a display name, which the search row shows as "Name: Bob Smith" next to his
		// login.
		TestSupport.http("POST", "/UserResources/updateUser", session(bob), "{\"name\":\"Bob Smith\"}");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, login(ann)).setup().get();
		// Home grid position 2 opens the mail host; the started intent is then built into that
		// host.
		Intent open = clickRow(home.findViewById(R.id.home_grid), 2, home);
		ActivityController<MessageTabHostActivity> hostController = Robolectric.buildActivity(MessageTabHostActivity.class, open).setup();
		MessageTabHostActivity host = hostController.get();
		// Opened from home, the mail host starts on tab 3, the user search.
		assertEquals(3, host.getTabHost().getCurrentTab());

		SearchUsersActivity search = tab(host, SearchUsersActivity.class);
		((EditText) search.findViewById(R.id.searchEdit)).setText(bob);
		search.findViewById(R.id.search).performClick();
		List<String> found = waitForRows(search.getListView(), 1);
		assertEquals("Name: Bob Smith|Login: " + bob + "|", found.get(0));
		clickRow(search.getListView(), 0, null);
		// Tapping a found user moves the host to tab 2, compose.
		assertEquals(2, host.getTabHost().getCurrentTab());
		// Afterwards, the later requests need the server reachable again.
		searchUnreachable(search, bob);
		// Home and back: still composing to Bob.
		hostController.pause().stop().restart().resume();
		assertEquals(2, host.getTabHost().getCurrentTab());

		MessageActivity compose = tab(host, MessageActivity.class);
		assertEquals("To: " + bob, text(compose, R.id.sendTo));
		((EditText) compose.findViewById(R.id.title)).setText("Hello");
		((EditText) compose.findViewById(R.id.content)).setText("How are you?");
		compose.findViewById(R.id.create).performClick();
		// Leaving the mail screen before the answer is shown still keeps the sent copy.
		for (int i = 0; i < 500 && !TestSupport.http("GET", "/mail-message/inbox?unread=true", session(bob), null).contains("How are you?"); i++) {
			Thread.sleep(20);
		}
		host.finish();
		hostController.pause().stop().destroy();
		// The success toast must still appear although the host was destroyed first.
		waitForToast(compose.getString(R.string.send_message_success));

		// Built after the host is gone, so the sent box can only be filled from stored data.
		SentBoxActivity sent = tab(host, SentBoxActivity.class);
		List<String> rows = waitForRows(sent.getListView(), 2);
		// The header row counts the sent messages.
		assertEquals("Sent (1)|", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith(bob + "|") && rows.get(1).endsWith("|Hello|How are you?|"));

		// login clears conversations and cancels notifications, so any notification with id 2 that
		// shows up next comes from Bob's own poll.
		login(bob);
		pollMail();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 2 is the one pollMail waits for; chat notifications use id 1 (see pollChat).
		Notification note = shadowOf(nm).getNotification(2);
		assertEquals("1 new message", shadowOf(note).getContentText());
		// The intent kept inside the notification's PendingIntent, as tapping it would start.
		Intent tapped = shadowOf(note.contentIntent).getSavedIntent();
		MessageTabHostActivity inboxHost = Robolectric.buildActivity(MessageTabHostActivity.class, tapped).setup().get();
		// Tapping the mail notification opens tab 0, the inbox.
		assertEquals(0, inboxHost.getTabHost().getCurrentTab());
		InBoxActivity inbox = tab(inboxHost, InBoxActivity.class);
		rows = waitForRows(inbox.getListView(), 2);
		assertEquals("Received (1)|", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith(ann + "|") && rows.get(1).endsWith("|Hello|How are you?|"));
		TextView title = (TextView) inbox.getListView().getChildAt(1).findViewById(R.id.title);
		// An unread message shows its title in bold.
		assertSame(Typeface.DEFAULT_BOLD, title.getTypeface());
	}

	@Test
	public void replyToReceivedMessageThenDeleteSelectedByLongPressAndAll() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String annCookie = session(ann);
		// The receiver's id, needed as "receipt" when mail is posted straight to the server.
		String bobId = idOf(bob);
		for (String title : new String[] { "One", "Two", "Three" }) {
			// Three unread mails from Ann to Bob, posted in the order One, Two, Three, so Three is
			// the newest.
			TestSupport.http("POST", "/mail-message/create", annCookie, "{\"title\":\"" + title
					+ "\",\"content\":\"Text " + title + "\",\"read\":\"false\",\"receipt\":\"" + bobId + "\"}");
		}
		login(bob);
		pollMail();
		// openedBy 0 makes the host start on the inbox tab.
		MessageTabHostActivity host = Robolectric.buildActivity(MessageTabHostActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageTabHostActivity.class).putExtra("openedBy", 0))
				.setup().get();
		InBoxActivity inbox = tab(host, InBoxActivity.class);
		ListView list = inbox.getListView();
		// Waits for the header plus three message rows.
		assertEquals("Received (3)|", waitForRows(list, 4).get(0));

		// Reply to the newest (row 1): tick it, then Reply fills Compose with its sender and subject.
		list.getChildAt(1).findViewById(R.id.selected).performClick();
		// Ticking any row shows the organize footer.
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.footer_organize).getVisibility());
		assertTrue(inbox.findViewById(R.id.reply).isEnabled());
		inbox.findViewById(R.id.reply).performClick();
		assertEquals(2, host.getTabHost().getCurrentTab());
		MessageActivity compose = tab(host, MessageActivity.class);
		assertEquals("To: " + ann, text(compose, R.id.sendTo));
		assertEquals("Three", text(compose, R.id.title));
		((EditText) compose.findViewById(R.id.content)).setText("Fine, thanks");
		compose.findViewById(R.id.create).performClick();
		waitForToast(compose.getString(R.string.send_message_success));
		// Checks on the server that Ann received the reply with Bob as sender.
		String annInbox = TestSupport.http("GET", "/mail-message/inbox?unread=true", annCookie, null);
		assertTrue(annInbox, annInbox.contains("\"userName\":\"" + bob + "\"") && annInbox.contains("Fine, thanks"));

		// Delete the ticked row.
		inbox.findViewById(R.id.cancel).performClick();
		// waitForRows waits for at least n rows, so the exact size check proves the ticked row is
		// gone.
		List<String> rows = waitForRows(list, 3);
		assertEquals(3, rows.size());
		assertEquals("Received (2)|", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).endsWith("|Two|Text Two|"));

		// Long-press a row: its menu offers Delete.
		list.getChildAt(1).performLongClick();
		// The long-press menu is the latest dialog; its first item is Delete.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(inbox.getString(R.string.delete), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		rows = waitForRows(list, 2);
		assertEquals(2, rows.size());
		assertTrue(rows.get(1), rows.get(1).endsWith("|One|Text One|"));

		// Delete all: shown in the footer once a row is ticked.
		list.getChildAt(1).findViewById(R.id.selected).performClick();
		// selectAllS deletes every message once the footer is shown.
		inbox.findViewById(R.id.selectAllS).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(inbox.getString(R.string.no_msg), text(inbox, R.id.noGroups));
		// A fresh inbox still shows no messages, so the delete reached storage and not only the
		// adapter.
		inbox = tab(host, InBoxActivity.class);
		assertEquals(inbox.getString(R.string.no_msg), text(inbox, R.id.noGroups));
	}

	@Test
	public void chatBothWaysListsConversationsByUnreadAndDeletesOneAndAll() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String cat = TestSupport.newUser("cat");
		String bobId = idOf(bob);
		TestSupport.http("POST", "/UserResources/updateUser", session(bob), "{\"name\":\"Bob Smith\"}");
		// Grid position 3 opens the chat host.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, login(ann)).setup().get();
		ActivityController<ChatTabHostActivity> hostController = Robolectric.buildActivity(ChatTabHostActivity.class,
				clickRow(home.findViewById(R.id.home_grid), 3, home)).setup();
		ChatTabHostActivity host = hostController.get();
		com.dalbevio.chat.activity.SearchUsersActivity search = tab(host, com.dalbevio.chat.activity.SearchUsersActivity.class);
		((EditText) search.findViewById(R.id.searchEdit)).setText(bob);
		search.findViewById(R.id.search).performClick();
		assertEquals("Name: Bob Smith|Login: " + bob + "|", waitForRows(search.getListView(), 1).get(0));
		clickRow(search.getListView(), 0, null);
		// Picking a user moves the chat host to tab 1, the chat screen.
		assertEquals(1, host.getTabHost().getCurrentTab());
		searchUnreachable(search, bob);
		ChatScreenActivity chat = tab(host, ChatScreenActivity.class);
		assertEquals(bob, text(chat, R.id.group_name));
		say(chat, "Hi Bob");
		// A chat row reads sender, a middle text, then content.
		assertTrue(waitForRows((ListView) chat.findViewById(android.R.id.list), 1).get(0).matches(ann + "\\|.+\\|Hi Bob\\|"));
		hostController.pause().stop();
		String catCookie = session(cat);
		// Cat writes twice to Bob straight on the server, so Cat ends with more unread messages
		// than Ann.
		for (String text : new String[] { "Meow", "Meow again" }) {
			TestSupport.http("POST", "/chat-message/create", catCookie, "{\"content\":\"" + text + "\",\"receipt\":\"" + bobId + "\"}");
		}

		// Bob: the poll brings both partners; the notification opens the conversations, most unread first.
		login(bob);
		// Waits until the poll has made two conversations, Ann and Cat.
		Intent tapped = pollChat(2);
		host = Robolectric.buildActivity(ChatTabHostActivity.class, tapped).setup().get();
		assertEquals(0, host.getTabHost().getCurrentTab());
		ThreadActivity threads = tab(host, ThreadActivity.class);
		List<String> rows = waitForRows(threads.getListView(), 2);
		// Rows show the unread count and then the partner; Cat with 2 unread sorts above Ann with
		// 1.
		assertEquals("2|" + cat + "|", rows.get(0));
		assertEquals("1|" + ann + "|", rows.get(1));
		clickRow(threads.getListView(), 1, null);
		assertEquals(1, host.getTabHost().getCurrentTab());
		chat = tab(host, ChatScreenActivity.class);
		assertEquals(ann, text(chat, R.id.group_name));
		assertTrue(waitForRows((ListView) chat.findViewById(android.R.id.list), 1).get(0).endsWith("|Hi Bob|"));
		say(chat, "Hi Ann");
		waitForRows((ListView) chat.findViewById(android.R.id.list), 2);
		// Opening Ann's chat marks her message read on the server; the loop waits until it is no
		// longer in Bob's unread inbox.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TestSupport.http("GET", "/chat-message/inbox?unread=true", session(bob), null).indexOf("Hi Bob") < 0;
			}
		});
		// Stops polling so the conversation list below changes only through the deletes.
		service.destroy();
		service = null;

		// Back on the conversations: the read one can be deleted, then all of them.
		threads = tab(host, ThreadActivity.class);
		rows = waitForRows(threads.getListView(), 2);
		// Once read, Ann's row shows no unread count.
		assertEquals(ann + "|", rows.get(1));
		threads.getListView().getChildAt(1).findViewById(R.id.clear).performClick();
		confirm(threads.getString(R.string.prompt_del_chat));
		rows = waitForRows(threads.getListView(), 1);
		assertEquals(1, rows.size());
		assertEquals("2|" + cat + "|", rows.get(0));
		// The screen-level clear button deletes every conversation, after its own prompt.
		threads.findViewById(R.id.clear).performClick();
		confirm(threads.getString(R.string.prompt_del_all_chat));
		assertEquals(0, threads.getListView().getAdapter().getCount());
		login(bob);
		assertEquals(0, SocialraysLbsApplication.conversations.size());

		// Ann (on this same device, so her stored history went with Bob's "delete all"): the
		// notification opens her chat with Bob's reply; while it is open, the restarted service
		// broadcasts the next message into it.
		login(ann);
		// With one partner, the notification opens the host straight on the chat screen, tab 1,
		// while with two partners it opened tab 0.
		host = Robolectric.buildActivity(ChatTabHostActivity.class, pollChat(1)).setup().get();
		// The poller is stopped so Bob's next message is delivered only by the service restarted
		// below.
		service.destroy();
		service = null;
		assertEquals(1, host.getTabHost().getCurrentTab());
		chat = tab(host, ChatScreenActivity.class);
		assertEquals(bob, text(chat, R.id.group_name));
		ListView annChat = (ListView) chat.findViewById(android.R.id.list);
		rows = waitForRows(annChat, 1);
		assertTrue(rows.get(0), rows.get(0).startsWith(bob + "|") && rows.get(0).endsWith("|Hi Ann|"));
		// Posted while no service runs.
		TestSupport.http("POST", "/chat-message/create", session(bob), "{\"content\":\"Still there?\",\"receipt\":\"" + idOf(ann) + "\"}");
		// Kept in the field so stopService destroys this service too.
		service = Robolectric.buildService(DalbeVioService.class).create();
		assertTrue(waitForRows(annChat, 2).get(1).endsWith("|Still there?|"));
	}

	@Test
	public void receivedChatPictureOpensFullSizeAndCanBeDeletedAlsoFromHistory() throws Exception {
		String ann = TestSupport.newUser("ann");
		String bob = TestSupport.newUser("bob");
		String annId = idOf(ann);
		// A chat message carrying a picture guid, which becomes pic_id when the row is tapped.
		TestSupport.http("POST", "/chat-message/create", session(ann), "{\"content\":\"Look\",\"picGuid\":\"4711\",\"receipt\":\""
				+ idOf(bob) + "\"}");
		// External storage reads as mounted; the picture is later found cached under PIC_DIR.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device keeps a version-2 database, whose chat table lacks the picture columns.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("dalbevio.db", 0, null);
		old.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, title TEXT, content TEXT, create_time INTEGER, is_read INTEGER,"
				+ " html INTEGER, flag INTEGER, receipt_id INTEGER, sender_id INTEGER, sender TEXT, receipt TEXT, guid INTEGER)");
		old.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, content TEXT, create_time INTEGER, is_read INTEGER, receipt_id INTEGER,"
				+ " sender_id INTEGER, sender TEXT, receipt TEXT, guid INTEGER)");
		// Set as version 2 and closed, so the app opens this existing file rather than creating a
		// new database.
		old.setVersion(2);
		old.close();
		login(bob);
		ChatTabHostActivity host = Robolectric.buildActivity(ChatTabHostActivity.class, pollChat(1)).setup().get();
		assertEquals(1, host.getTabHost().getCurrentTab());
		ChatScreenActivity chat = tab(host, ChatScreenActivity.class);
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		assertTrue(waitForRows(list, 1).get(0).endsWith("|Look|"));
		// A row with a picture shows its prompt view.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.prompt).getVisibility());
		// Tapping the picture row starts ShowPicActivity with the sender's id and the picture
		// guid.
		final Intent open = clickRow(list, 0, chat);
		assertEquals(ShowPicActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(annId, open.getStringExtra("userId"));
		assertEquals("4711", open.getStringExtra("pic_id"));
		ActivityController<ShowPicActivity> picScreen = Robolectric.buildActivity(ShowPicActivity.class, open).setup();
		final ShowPicActivity pic = picScreen.get();
		// Waits until the downloaded picture is shown.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pic.findViewById(R.id.pic).getVisibility() == View.VISIBLE;
			}
		});
		// leaving and coming back draws the same picture again
		picScreen.pause().stop().restart().resume();
		ImageView shown = (ImageView) pic.findViewById(R.id.pic);
		// After stop and restart the drawn bitmap must not be recycled.
		assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
		// The picture is cached under its guid with a .jpg suffix.
		File cached = new File(SocialraysLbsApplication.PIC_DIR, "4711.jpg");
		assertTrue(cached.exists());
		// Stops polling so the next session can only show the message from stored history.
		service.destroy();
		service = null;

		// Next session: the message comes from the stored history; deleting the picture drops it.
		login(bob);
		// A host started from a plain intent, not from a notification.
		host = Robolectric.buildActivity(ChatTabHostActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatTabHostActivity.class).putExtra("openedBy", 3)).setup().get();
		chat = tab(host, ChatScreenActivity.class);
		list = (ListView) chat.findViewById(android.R.id.list);
		waitForRows(list, 1);
		Intent again = clickRow(list, 0, chat);
		// The same chat_id proves the stored row is the message first received.
		assertEquals(open.getStringExtra("chat_id"), again.getStringExtra("chat_id"));
		final ShowPicActivity cachedPic = Robolectric.buildActivity(ShowPicActivity.class, again).setup().get();
		assertEquals(View.VISIBLE, cachedPic.findViewById(R.id.pic).getVisibility());
		// The replace button on this screen deletes the picture, as the toast, the removed file
		// and the emptied conversation show.
		cachedPic.findViewById(R.id.replace).performClick();
		waitForToast(pic.getString(R.string.del_prompt));
		assertFalse(cached.exists());
		assertEquals(0, SocialraysLbsApplication.conversations.get(0).getMessages().size());
		// A new login empties the shared list again.
		login(bob);
		assertEquals(0, SocialraysLbsApplication.conversations.size());
	}

	@Test
	public void chatRoomsOpenRoomAndAdvancedSearchAndPagedPeopleSearchLeadsToProfileChatAndMail() throws Exception {
		// A keyword unlikely to match users left on the server by earlier runs.
		String key = "kw" + System.nanoTime() % 100000 + "x";
		String ann = TestSupport.newUser(key);
		// Ann plus 18 more users share the keyword: 19 matches, a full page of 18 and one on the
		// next page.
		for (int i = 0; i < 18; i++) {
			TestSupport.newUser(key);
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, login(ann)).setup().get();
		ChatRoomsActivity rooms = Robolectric.buildActivity(ChatRoomsActivity.class,
				clickRow(home.findViewById(R.id.home_grid), 4, home)).setup().get();
		// Posts to the global room so its page has content to check.
		TestSupport.http("POST", "/forum/after?topic=__global__", session(ann), "content=Hello+room");

		Intent room = clickRow(rooms.findViewById(R.id.home_grid), 0, rooms);
		String url = room.getStringExtra("url");
		// Room 0's URL names the global topic and carries the session id.
		assertTrue(url, url.startsWith("/forum/after?topic=__global__&sp=3&JSESSIONID="));
		GenericWebActivity web = Robolectric.buildActivity(GenericWebActivity.class, room).setup().get();
		// The web view loads the server address followed by that path.
		assertEquals(TestSupport.serverUrl() + url, shadowOf((WebView) web.findViewById(R.id.generalWebViewId)).getLastLoadedUrl());
		String page = TestSupport.http("GET", url, null, null);
		assertTrue(page, page.contains("<form") && page.contains("Hello room"));

		rooms.findViewById(R.id.advanced_search).performClick();
		Intent advanced = shadowOf(rooms).getNextStartedActivity();
		url = advanced.getStringExtra("url");
		assertEquals("/KISS/UserResources/advancedSearch/content.jsp.oo?userId=" + SocialraysLbsApplication.userId, url);
		page = TestSupport.http("GET", url + "&key=" + key, null, null);
		// The search page for the keyword must not list Ann herself, the user given by userId.
		assertTrue(page, page.contains("Search people") && page.contains("ChatTabHostActivity") && !page.contains("(" + ann + ")"));

		// A blank keyword starts nothing; a keyword opens the results, 18 a page.
		((EditText) rooms.findViewById(R.id.PlaceSearchEdit)).setText("   ");
		rooms.findViewById(R.id.PlaceSearch).performClick();
		assertNull(shadowOf(rooms).getNextStartedActivity());
		((EditText) rooms.findViewById(R.id.PlaceSearchEdit)).setText(" " + key + " ");
		rooms.findViewById(R.id.PlaceSearch).performClick();
		Intent results = shadowOf(rooms).getNextStartedActivity();
		assertEquals(key, results.getStringExtra("keyword"));
		com.dalbevio.groups.activity.SearchUsersActivity people = Robolectric.buildActivity(
				com.dalbevio.groups.activity.SearchUsersActivity.class, results).setup().get();
		ListView list = people.getListView();
		waitForRows(list, 1);
		// First page: 18 of the 19 matches.
		assertEquals(18, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, people.findViewById(R.id.next).getVisibility());
		people.findViewById(R.id.next).performClick();
		// Second page: the one remaining user, and Next is hidden.
		assertEquals(1, waitForRows(list, 1).size());
		assertEquals(View.GONE, people.findViewById(R.id.next).getVisibility());
		people.findViewById(R.id.prev).performClick();
		// Waits until Prev has reloaded more than one row before counting the page.
		waitForRows(list, 2);
		assertEquals(18, list.getAdapter().getCount());
		// a keyword with '&' or '%' is sent whole, and no one's name holds it
		ShadowToast.reset();
		com.dalbevio.groups.activity.SearchUsersActivity odd = Robolectric.buildActivity(
				com.dalbevio.groups.activity.SearchUsersActivity.class, new Intent().putExtra("keyword", key + " & 100%")).setup().get();
		waitForToast(odd.getString(R.string.no_resulst));

		// Chooses a row that is not Ann: row 1 if row 0 shows her, else row 0.
		int row = text(list.getChildAt(0), R.id.memberName).equals(ann) ? 1 : 0;
		User other = (User) list.getAdapter().getItem(row);
		Intent profile = clickRow(list, row, people);
		assertEquals("com.dalbevio.groups.activity.ProfileActivity", profile.getComponent().getClassName());
		// The profile screen gets the user's id in the "user" extra.
		assertEquals(other.getId(), profile.getStringExtra("user"));
		list.getChildAt(row).findViewById(R.id.chat).performClick();
		Intent chat = shadowOf(people).getNextStartedActivity();
		assertEquals(ChatTabHostActivity.class.getName(), chat.getComponent().getClassName());
		// The chat button puts the chosen user into conversations at ChatTabHostActivity.position
		// before the host opens.
		assertEquals(other.getUserName(), SocialraysLbsApplication.conversations.get(ChatTabHostActivity.position).getUserName());
		ChatTabHostActivity chatHost = Robolectric.buildActivity(ChatTabHostActivity.class, chat).setup().get();
		assertEquals(1, chatHost.getTabHost().getCurrentTab());
		assertEquals(other.getUserName(), text(tab(chatHost, ChatScreenActivity.class), R.id.group_name));
		// The mail button opens the mail host on compose, addressed to the chosen user.
		list.getChildAt(row).findViewById(R.id.message).performClick();
		Intent mail = shadowOf(people).getNextStartedActivity();
		MessageTabHostActivity mailHost = Robolectric.buildActivity(MessageTabHostActivity.class, mail).setup().get();
		assertEquals(2, mailHost.getTabHost().getCurrentTab());
		assertEquals("To: " + other.getUserName(), text(tab(mailHost, MessageActivity.class), R.id.sendTo));

		// After log out both searches only ask to log in.
		TestSupport.logOff();
		rooms.findViewById(R.id.PlaceSearch).performClick();
		assertEquals(rooms.getString(R.string.login_prompt), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		rooms.findViewById(R.id.advanced_search).performClick();
		assertEquals(rooms.getString(R.string.login_prompt), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(rooms).getNextStartedActivity());
	}

	@Test
	public void albumKeepsTenPicturesImportReplaceDelete() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, login(TestSupport.newUser("ann"))).setup().get();
		// Grid position 5 opens the picture album.
		Intent open = clickRow(home.findViewById(R.id.home_grid), 5, home);
		Robolectric.buildContentProvider(Pictures.class).create("media");
		SharePictureGallery album = Robolectric.buildActivity(SharePictureGallery.class, open).setup().get();
		Gallery slots = (Gallery) album.findViewById(R.id.gallery);
		View importButton = album.findViewById(R.id.bimport);
		// The album always offers 10 slots.
		assertEquals(10, slots.getAdapter().getCount());

		// Slot 0 twice, then slots 1 to 8: one slot is still free.
		pick(album, R.id.bimport, 0, 100);
		// A second import into slot 0 replaces its picture and fills no second slot.
		pick(album, R.id.bimport, 0, 101);
		for (int slot = 1; slot < 9; slot++) {
			pick(album, R.id.bimport, slot, 100 + slot);
		}
		assertTrue(importButton.isEnabled());
		pick(album, R.id.bimport, 9, 109);
		// Import is disabled only once all ten slots hold a picture.
		assertFalse(importButton.isEnabled());

		pick(album, R.id.replace, 3, 120);
		assertEquals(120, width(slots.getSelectedView()));
		assertEquals(120, width(album.findViewById(R.id.main)));
		// The slot's picture path is kept in preferences under "pic" plus the slot number.
		assertEquals(Pictures.path(120), prefs().getString("pic3", null));

		// Deleting slot 5 frees it; deleting it again frees nothing more.
		select(slots, 5);
		album.findViewById(R.id.delete).performClick();
		album.findViewById(R.id.delete).performClick();
		// Deleting the slot removes its key; the second delete has nothing left to remove.
		assertFalse(prefs().contains("pic5"));
		assertEquals(96, width(slots.getSelectedView()));
		assertTrue(importButton.isEnabled());
		// Filling slot 5 again disables import.
		pick(album, R.id.bimport, 5, 105);
		assertFalse(importButton.isEnabled());

		// A new album screen from the same intent reads the stored slots: all full, and the main
		// view shows slot 0's second picture, 101 wide.
		album = Robolectric.buildActivity(SharePictureGallery.class, open).setup().get();
		assertFalse(album.findViewById(R.id.bimport).isEnabled());
		assertEquals(101, width(album.findViewById(R.id.main)));
		slots = (Gallery) album.findViewById(R.id.gallery);
		select(slots, 3);
		// Selecting slot 3 shows its replacement, 120 wide.
		assertEquals(120, width(album.findViewById(R.id.main)));
	}

	// ---- helpers

	/** The phone's picture store, as the picker's result is read back: content://media/.../n. */
	public static class Pictures extends ContentProvider {
		/**
		 * Maps a picture number to its file; pick writes this file and query returns the same
		 * path, e.g. 120 gives album-120.png in the temp directory.
		 */
		static String path(int n) {
			return new File(System.getProperty("java.io.tmpdir"), "album-" + n + ".png").getPath();
		}

		/**
		 * Ignores selection and order and returns one row holding the path for the number in the
		 * URI's last segment; the projection must have exactly one column, or addRow throws, and a
		 * non-numeric segment throws NumberFormatException.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path(Integer.parseInt(uri.getLastPathSegment())) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Selects the slot, taps the button and picks picture n (n pixels wide) in the picker. */
	private static void pick(SharePictureGallery album, int button, int slot, int n) throws Exception {
		// The picture is n pixels wide and 100 high, so width() tells which picture a view shows.
		BufferedImage image = new BufferedImage(n, 100, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", new File(Pictures.path(n)));
		select((Gallery) album.findViewById(R.id.gallery), slot);
		album.findViewById(button).performClick();
		// The button must have started an activity for result: a pick from the external images
		// store.
		ShadowActivity.IntentForResult picker = shadowOf(album).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
		// Answers RESULT_OK with a URI ending in n, which Pictures.query turns back into the file
		// written above.
		shadowOf(album).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/" + n)));
	}

	/** Searches again with the server out of reach: no user is found, and the last results are not shown. */
	private static void searchUnreachable(ListActivity search, String name) throws Exception {
		// Points the app at an address the search cannot reach.
		GlobalData.SERVER_URL = "http://localhost:1/ws";
		((EditText) search.findViewById(R.id.searchEdit)).setText(name);
		search.findViewById(R.id.search).performClick();
		waitForToast(search.getString(R.string.no_user));
		// A failed search leaves the list with no adapter, so the earlier results are gone.
		assertNull(search.getListView().getAdapter());
		TestSupport.serverUrl();
	}

	private static void select(Gallery slots, int slot) {
		// Runs queued main-looper work so the gallery's selection handling is done before the next
		// tap.
		slots.setSelection(slot);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int width(View image) {
		// Works only on an ImageView showing a BitmapDrawable; anything else throws
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	private static SharedPreferences prefs() {
		// The album's slot paths live in the default preferences.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void say(ChatScreenActivity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.inputText)).setText(text);
		// The input box being emptied is taken as the sign that the send was handled.
		chat.findViewById(R.id.send).performClick();
		final EditText input = (EditText) chat.findViewById(R.id.inputText);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return input.getText().length() == 0;
			}
		});
	}

	private static void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the prompt text, presses the positive button, and idles so its handler runs
		// before the caller reads the list.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service with chat notifications on, waits for n partners; returns the tapped notification. */
	private Intent pollChat(final int n) throws Exception {
		// Must be set before the service is created, since the service reads it on start.
		SocialraysLbsApplication.serviceFlag = 0;
		service = Robolectric.buildService(DalbeVioService.class).create();
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits both for n conversations and for the chat notification, id 1.
				return SocialraysLbsApplication.conversations.size() == n && shadowOf(nm).getNotification(1) != null;
			}
		});
		// The intent a tap on the chat notification would start.
		return shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
	}

	/** Starts the service as login does and waits for its first mail poll to notify. */
	private void pollMail() throws Exception {
		// Holds the service in the field for stopService; login must run first so that only a
		// fresh mail notification, id 2, ends the wait.
		service = Robolectric.buildService(DalbeVioService.class).create();
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(2) != null;
			}
		});
	}

	/** The session cookie of a user logged in by another client. */
	/** Logs in as a user does after logging the previous one off (HomeActivity clears the chats). */
	private static Intent login(String name) throws Exception {
		// Empties the shared conversations and cancels every notification, so the waits in
		// pollChat and pollMail can end only on results of the new session.
		SocialraysLbsApplication.conversations.clear();
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		return TestSupport.login(name);
	}

	/** The child screen a tab would show, built with the intent its TabSpec carries. */
	private static <T extends Activity> T tab(Activity host, Class<T> screen) {
		// A new instance on each call, not the one inside the host, so it shows stored or server
		// state only.
		return Robolectric.buildActivity(screen, new Intent().setClass(host, screen)).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps row position of a list or grid; returns the screen this started, if any. */
	private static Intent clickRow(View view, int position, Activity starter) {
		AdapterView<?> list = (AdapterView<?>) view;
		// Runs posted layout and adapter work so the rows exist before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Children exist only for visible rows, so the position is shifted by the first visible
		// one: position 5 with first visible 3 is child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Returns the next activity started by starter, or null when no starter is given.
		return starter == null ? null : shadowOf(starter).getNextStartedActivity();
	}

	/** Waits until the list shows at least n rows; returns each row's texts joined by '|'. */
	private static List<String> waitForRows(final ListView list, final int n) throws Exception {
		// Waits for an adapter and at least n laid-out rows; more rows may be returned than asked
		// for.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getChildCount() >= n;
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder b = new StringBuilder();
			texts(list.getChildAt(i), b);
			rows.add(b.toString());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder b) {
		// Hidden views and everything under them add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Depth first, each visible TextView adds its text and a '|': a row with sender ann, a
			// time and "Hi Bob" reads ann|time|Hi Bob|.
			b.append(((TextView) view).getText()).append('|');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}
}
