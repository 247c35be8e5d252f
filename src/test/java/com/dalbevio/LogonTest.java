package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
