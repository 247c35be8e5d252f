/*
 * Declares an empty Activity subclass with no behaviour of its own.
 */
package com.dalbevio;

import android.app.Activity;

public class PreferenceActivity extends Activity {
}
