/*
 * Drives the app's logon flow end to end under Robolectric: launcher resolution, enabling of the
 * login button, login against the test server, sign-up with its terms page, password reset, the
 * logon options menu (server settings, log viewer, log mail, about), and the home screen's grid
 * and menu. Each test builds and sets up activities directly, clicks their buttons, then reads
 * back the shadows' records of started activities, services and toasts. Results of network-bound
 * clicks arrive later, so tests poll with TestSupport.waitFor until a toast appears.
 * GlobalData.SERVER_URL and SRLog.LogPath are static state shared between tests, so a test that
 * points one elsewhere ends by calling TestSupport.serverUrl() or by restoring a saved value.
 */
package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dalbevio.activities.SocialraysPreferenceActivity;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.service.DalbeVioService;

/**
 * The Robolectric runner supplies shadowed Android classes, so activities, the package manager and
 * the location manager run in-process and their shadows can be queried.
 */
@RunWith(RobolectricTestRunner.class)
public class LogonTest {
	@Test
	public void appStartsOnLoginScreenAndLoginNeedsUserAndPassword() {
		// The query is limited to this package, so get(0) is the app's own launcher entry; an
		// empty result throws IndexOutOfBoundsException instead of failing the assert.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalbevio");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		assertEquals(LogonActivity.class.getName(), launcher.activityInfo.name);

		// The launcher intent is passed in so the activity receives what a tap on the home screen
		// would deliver.
		LogonActivity logon = Robolectric.buildActivity(LogonActivity.class, main).setup().get();
		Button login = (Button) logon.findViewById(R.id.LoginBtn);
		// The three asserts check the order: disabled with both fields empty, still disabled with
		// only the name, enabled once both fields hold text.
		assertFalse(login.isEnabled());
		((EditText) logon.findViewById(R.id.UserName)).setText("alice");
		assertFalse(login.isEnabled());
		((EditText) logon.findViewById(R.id.Password)).setText("secret");
		assertTrue(login.isEnabled());
	}

	@Test
	public void loginWithGoodPasswordOpensHomeAndStartsService() throws Exception {
		// newUser takes a prefix and returns the name to use; later calls must pass the returned
		// name, not the prefix.
		String name = TestSupport.newUser("ann");
		Intent next = TestSupport.login(name);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// After a successful login the default preferences must not hold a "password" key.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("password"));
		// getNextStartedService returns the oldest recorded service start, so this is the first
		// service started since the test began.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DalbeVioService.class.getName(), service.getComponent().getClassName());

		// the service's location updates (by default on) end with it
		SocialraysLbsApplication.serviceFlag = 0;
		// Only create() runs, so the listener check covers what creation registers; destroy() must
		// then remove that same service instance from the location manager's listeners.
		ServiceController<DalbeVioService> running = Robolectric.buildService(DalbeVioService.class, service).create();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(running.get()));
		running.destroy();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(running.get()));
	}

	@Test
	public void wrongPasswordShowsErrorAndStaysOnLogin() throws Exception {
		String name = TestSupport.newUser("bob");
		TestSupport.serverUrl();
		final LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
		((EditText) logon.findViewById(R.id.UserName)).setText(name);
		((EditText) logon.findViewById(R.id.Password)).setText("wrong");
		((Button) logon.findViewById(R.id.LoginBtn)).performClick();
		// The click's outcome shows up later as a toast; waitFor polls until any toast exists, and
		// its text tells which branch the response took.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(logon.getString(R.string.invalidPw), ShadowToast.getTextOfLatestToast());
		// Not finishing means the activity stayed on the login screen instead of moving on.
		assertFalse(logon.isFinishing());

		// name and password go as a form
		List<String> types = TestSupport.blankServer();
		// Clearing the earlier invalid-password toast matters: without it the next waitFor would
		// return at once on the old toast.
		ShadowToast.reset();
		((Button) logon.findViewById(R.id.LoginBtn)).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// types.get(0) is the content type recorded for the first request; passing it as the
		// assert message makes a failure show what was actually sent.
		assertTrue(types.get(0), types.get(0).startsWith("application/x-www-form-urlencoded"));
		TestSupport.serverUrl();
	}

	@Test
	public void signUpOpensTermsThenNewUserLogsIn() throws Exception {
		TestSupport.serverUrl();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		((Button) signup.findViewById(R.id.term)).performClick();
		// The terms button must start DatingTermsActivity with a "term" extra; the page built from
		// that intent then loads SignupTerms.html from the server into its WebView.
		Intent terms = shadowOf(signup).getNextStartedActivity();
		assertEquals(DatingTermsActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(terms.hasExtra("term"));
		DatingTermsActivity termsPage = Robolectric.buildActivity(DatingTermsActivity.class, terms).setup().get();
		String termsUrl = shadowOf((WebView) termsPage.findViewById(R.id.datingViewId)).getLastLoadedUrl();
		assertEquals(TestSupport.serverUrl() + "/SignupTerms.html", termsUrl);
		// A direct GET checks that the page exists and is HTML, not only that its URL was
		// requested.
		assertTrue(TestSupport.http("GET", "/SignupTerms.html", null, null).contains("<html"));

		// nanoTime mod 1000000 gives a suffix of up to six digits, e.g. 123456789012 gives 789012,
		// so reruns against one server rarely reuse a name.
		String name = "carol" + System.nanoTime() % 1000000;
		Button signUp = fillSignup(signup, name, "pw1", "pw1");
		assertTrue(signUp.isEnabled());
		signUp.performClick();
		// Success shows as the prompt_signup toast followed by a start of LogonActivity.
		TestSupport.waitForToast(signup.getString(R.string.prompt_signup));
		assertEquals(LogonActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());

		// The two-argument login passes the password chosen at sign-up instead of the default one.
		Intent next = TestSupport.login(name, "pw1");
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signUpRefusesTakenNameAndMismatchedPasswords() throws Exception {
		// A name that newUser has already returned is reused here, so the server's refusal must
		// show as signup_error.
		String taken = TestSupport.newUser("dan");
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		fillSignup(signup, taken, "pw1", "pw1").performClick();
		TestSupport.waitForToast(signup.getString(R.string.signup_error));
		assertFalse(signup.isFinishing());

		// a server error or no connection is told, not taken for success
		String name = "erin" + System.nanoTime() % 1000000;
		// A path under the server ending in "/none" must yield server_no_respond, and localhost
		// port 1 must yield network_unavailable; each failure gets its own message and the
		// activity stays open.
		GlobalData.SERVER_URL = TestSupport.serverUrl() + "/none";
		fillSignup(signup, name, "pw1", "pw1").performClick();
		TestSupport.waitForToast(signup.getString(R.string.server_no_respond));
		GlobalData.SERVER_URL = "http://localhost:1/ws";
		// The form still holds the previous values, so only the button is clicked.
		signup.findViewById(R.id.regist_sign_up).performClick();
		TestSupport.waitForToast(signup.getString(R.string.network_unavailable));
		assertFalse(signup.isFinishing());
		TestSupport.serverUrl();

		// The mismatch is caught before any request: no_match is asserted at once, with no
		// waitFor.
		fillSignup(signup, name, "pw1", "pw2").performClick();
		assertEquals(signup.getString(R.string.no_match), ShadowToast.getTextOfLatestToast());
		assertFalse(signup.isFinishing());
	}

	private static Button fillSignup(SignupActivity signup, String name, String password, String again) {
		((EditText) signup.findViewById(R.id.regist_login_name)).setText(name);
		((EditText) signup.findViewById(R.id.regist_email_address)).setText(name + "@example.com");
		((EditText) signup.findViewById(R.id.regist_user_password)).setText(password);
		((EditText) signup.findViewById(R.id.repassword)).setText(again);
		return (Button) signup.findViewById(R.id.regist_sign_up);
	}

	@Test
	public void resetPasswordForKnownAndUnknownEmail() throws Exception {
		String name = TestSupport.newUser("fay");
		assertEquals(R.string.send_email, resetPassword(name + "@example.com"));
		// Prefixing "nobody" gives an address that matches no account, which must yield
		// invalid_email.
		assertEquals(R.string.invalid_email, resetPassword("nobody" + name + "@example.com"));

		// a server error is no mail sent; the e-mail goes as a form
		GlobalData.SERVER_URL = TestSupport.serverUrl() + "/none";
		assertEquals(R.string.send_email_fail, resetPassword(name + "@example.com"));
		List<String> types = TestSupport.blankServer();
		// An empty answer from blankServer must still count as a mail sent.
		assertEquals(R.string.send_email, resetPassword(name + "@example.com"));
		assertTrue(types.get(0), types.get(0).startsWith("application/x-www-form-urlencoded"));
		TestSupport.serverUrl();
	}

	/**
	 * Builds a fresh ResetPwdActivity per call so each check starts with empty fields, and maps
	 * the latest toast text back to its string id; any other text returns 0, so the caller's
	 * assertEquals fails.
	 */
	private static int resetPassword(String email) throws Exception {
		ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
		((EditText) reset.findViewById(R.id.email)).setText(email);
		// Clearing first makes waitFor wait for this click's toast rather than one left by an
		// earlier call.
		ShadowToast.reset();
		((Button) reset.findViewById(R.id.LoginBtn)).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		String toast = ShadowToast.getTextOfLatestToast();
		// Toasts hold resolved text, not ids, so each candidate is compared through getString.
		return toast.equals(reset.getString(R.string.send_email)) ? R.string.send_email
				: toast.equals(reset.getString(R.string.invalid_email)) ? R.string.invalid_email
				: toast.equals(reset.getString(R.string.send_email_fail)) ? R.string.send_email_fail : 0;
	}

	@Test
	public void loginOptionsMenuSettingsLogAndAbout() throws Exception {
		String name = TestSupport.newUser("gus");
		String goodUrl = TestSupport.serverUrl();
		LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
		// RoboMenu stands in for the menu the framework would supply; onCreateOptionsMenu fills it
		// so findItem returns the activity's real items.
		RoboMenu menu = new RoboMenu(logon);
		logon.onCreateOptionsMenu(menu);

		// server settings: the stored URL is the one the next call uses
		logon.onOptionsItemSelected(menu.findItem(R.id.menu_login_settings));
		Intent settings = shadowOf(logon).getNextStartedActivity();
		LogonSettingActivity settingsScreen = Robolectric.buildActivity(LogonSettingActivity.class, settings).setup().get();
		EditTextPreference url = (EditTextPreference) settingsScreen.getPreferenceScreen().findPreference("server_url_pref");
		// The settings screen must show the URL that serverUrl() returned.
		assertEquals(goodUrl, url.getText());
		setServerUrl(url, "http://localhost:1/ws");
		LogonActivity again = Robolectric.buildActivity(LogonActivity.class).setup().get();
		((EditText) again.findViewById(R.id.UserName)).setText(name);
		((EditText) again.findViewById(R.id.Password)).setText(TestSupport.PASSWORD);
		ShadowToast.reset();
		((Button) again.findViewById(R.id.LoginBtn)).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// A login against an unreachable URL must leave the activity open.
		assertFalse(again.isFinishing());
		setServerUrl(url, goodUrl);
		((Button) again.findViewById(R.id.LoginBtn)).performClick();
		assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(again).getComponent().getClassName());

		// view log: refresh, clear, go to end
		SRLog.i("LogonTest", "a line for the log");
		logon.onOptionsItemSelected(menu.findItem(R.id.menu_view_log));
		LogView log = Robolectric.buildActivity(LogView.class, shadowOf(logon).getNextStartedActivity()).setup().get();
		TextView logText = (TextView) log.findViewById(R.id.LogTextView);
		assertTrue(logText.getText().toString().contains("a line for the log"));
		RoboMenu logMenu = new RoboMenu(log);
		log.onCreateOptionsMenu(logMenu);
		log.onOptionsItemSelected(logMenu.findItem(R.id.logview_menu_refresh));
		assertEquals(log.getString(R.string.msg_log_file_refresh_success), ShadowToast.getTextOfLatestToast());
		log.onOptionsItemSelected(logMenu.findItem(R.id.logview_menu_goto_end));
		log.onOptionsItemSelected(logMenu.findItem(R.id.logview_menu_clear));
		assertEquals(log.getString(R.string.msg_log_file_clear_success), ShadowToast.getTextOfLatestToast());
		// After clear, the text view must be the empty string, not the old contents.
		assertEquals("", logText.getText().toString());
		String logPath = SRLog.LogPath;
		// With LogPath null, clear must report msg_log_file_not_existing; the saved path is put
		// back afterwards so later logging still has a file.
		SRLog.LogPath = null;
		log.onOptionsItemSelected(logMenu.findItem(R.id.logview_menu_clear));
		assertEquals(log.getString(R.string.msg_log_file_not_existing), ShadowToast.getTextOfLatestToast());
		SRLog.LogPath = logPath;

		// send log: a copy of the log goes out by mail
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logon.onOptionsItemSelected(menu.findItem(R.id.menu_send_log));
		// The mail intent arrives wrapped in a chooser; the ACTION_SEND intent is read from its
		// EXTRA_INTENT, and its stream URI must point to a file that exists.
		Intent chooser = shadowOf(logon).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

		// about
		logon.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(logon).getNextStartedActivity()).setup().get();
		// The about screen must show a non-empty build time.
		assertTrue(((TextView) about.findViewById(R.id.BuildTime)).getText().length() > 0);
	}

	/**
	 * setText runs only when the listener returns true, so a rejected URL leaves the stored value
	 * as it was; a preference with no listener would throw NullPointerException here.
	 */
	private static void setServerUrl(EditTextPreference pref, String url) {
		// what the preference's dialog does on OK
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, url)) {
			pref.setText(url);
		}
	}

	@Test
	public void homeScreenHelpDatingTermsPreferencesAndLogOff() throws Exception {
		TestSupport.login(TestSupport.newUser("hal"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// Cells are found by their label text, not by position, so reordering the grid does not
		// break the test.
		clickCell(home, R.string.home_label_help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.welcome_web)).getLastLoadedUrl());

		clickCell(home, R.string.home_label_dating);
		ShadowActivity.IntentForResult forTerms = shadowOf(home).getNextStartedActivityForResult();
		DatingTermsActivity terms = Robolectric.buildActivity(DatingTermsActivity.class, forTerms.intent).setup().get();
		((Button) terms.findViewById(R.id.reject)).performClick();
		// The result is delivered by hand through receiveResult so the home screen handles the
		// reject; afterwards the preferences must hold "2" under KEY_DATING_TERMS.
		shadowOf(home).receiveResult(forTerms.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		assertEquals("2", prefs.getString(GlobalData.KEY_DATING_TERMS, null));

		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findItem(R.id.preferencesmenuitem));
		Intent preferences = shadowOf(home).getNextStartedActivity();
		assertEquals(SocialraysPreferenceActivity.class.getName(), preferences.getComponent().getClassName());
		// The controller is kept so pause() can be driven later.
		ActivityController<SocialraysPreferenceActivity> prefScreen =
				Robolectric.buildActivity(SocialraysPreferenceActivity.class, preferences).setup();
		EditTextPreference url = (EditTextPreference) prefScreen.get().getPreferenceScreen()
				.findPreference(GlobalData.KEY_PREF_SERVER_URL);
		assertEquals(TestSupport.serverUrl(), url.getText());
		url.setText("http://localhost:1/ws");
		prefScreen.pause();
		assertEquals("http://localhost:1/ws/x", GlobalData.getFullUrl("/x"));
		TestSupport.serverUrl();

		home.onOptionsItemSelected(menu.findItem(R.id.logoutmenuitem));
		assertEquals(LogonActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Log off must both start LogonActivity and finish the home screen.
		assertTrue(home.isFinishing());
	}

	/**
	 * Asks the adapter for each cell's view and compares its label with the resolved string, then
	 * clicks the first match with position and id both set to i.
	 */
	private static void clickCell(HomeActivity home, int label) {
		GridView grid = (GridView) home.findViewById(R.id.home_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.home_icon_text)).getText().equals(home.getString(label))) {
				grid.performItemClick(cell, i, i);
				return;
			}
		}
		// A missing label fails the test here instead of the click silently doing nothing.
		throw new AssertionError("no cell " + home.getString(label));
	}
}
