package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dalbevio.service.DalbeVioService;

@RunWith(RobolectricTestRunner.class)
public class LogonTest {
	@Test
	public void appStartsOnLoginScreenAndLoginNeedsUserAndPassword() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalbevio");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		assertEquals(LogonActivity.class.getName(), launcher.activityInfo.name);

		LogonActivity logon = Robolectric.buildActivity(LogonActivity.class, main).setup().get();
		Button login = (Button) logon.findViewById(R.id.LoginBtn);
		assertFalse(login.isEnabled());
		((EditText) logon.findViewById(R.id.UserName)).setText("alice");
		assertFalse(login.isEnabled());
		((EditText) logon.findViewById(R.id.Password)).setText("secret");
		assertTrue(login.isEnabled());
	}

	@Test
	public void loginWithGoodPasswordOpensHomeAndStartsService() throws Exception {
		String name = TestSupport.newUser("ann");
		Intent next = TestSupport.login(name);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DalbeVioService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsErrorAndStaysOnLogin() throws Exception {
		String name = TestSupport.newUser("bob");
		TestSupport.serverUrl();
		final LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
		((EditText) logon.findViewById(R.id.UserName)).setText(name);
		((EditText) logon.findViewById(R.id.Password)).setText("wrong");
		((Button) logon.findViewById(R.id.LoginBtn)).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(logon.getString(R.string.invalidPw), ShadowToast.getTextOfLatestToast());
		assertFalse(logon.isFinishing());
	}
}
