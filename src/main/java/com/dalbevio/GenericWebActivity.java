/*
 * Shows a server page in a WebView and gives its script a "Device" object for location, screen
 * size, toasts and starting other screens. Links back to the server load in the same view; other
 * links go to the system. When the page starts a screen, the callback name and input json are kept
 * in fields, and onActivityResult sends both back to the page. The reloading flag is shared by the
 * menu key and the web client, and onStop keeps the activity alive only while a callback is still
 * waiting.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalbevio.application.SocialraysLbsApplication;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class GenericWebActivity extends Activity {

  private WebView web = null;
  /**
   * Set by the menu key, read by onPageStarted and cleared by onPageFinished, so only user reloads
   * show a progress dialog.
   */
  private boolean reloading = false;
  private LocationManager lm;
  /**
   * Only one call is tracked at a time, so a second startActivity call replaces the first. A
   * non-null value also stops onStop from finishing the activity.
   */
  private String javascriptCallback = null;
  private String inputJson = null;
  /** The screens that read a page's inputJson; a page may start no other. */
  private static final List<String> PAGE_SCREENS = Arrays.asList("com.dalbevio.ShowImageActivity",
      "com.dalbevio.chat.activity.ChatTabHostActivity", "com.dalbevio.message.activity.MessageTabHostActivity",
      "com.dalbevio.message.activity.MessageActivity", "com.dalbevio.groups.activity.FriendsActivity");

  private SocialraysLbsApplication application;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setContentView(R.layout.webview_layout);
    web = (WebView) findViewById(R.id.generalWebViewId);
    // The page's script reaches the bridge methods below through the global name "Device".
    web.addJavascriptInterface(new SocialRaysJavascriptInterface(this), "Device");
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new DalbeVioGenericWebViewClient());
    web.getSettings().setJavaScriptEnabled(true);

    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    application = (SocialraysLbsApplication)this.getApplication();

    // createInstance must run before any CookieSyncManager.getInstance call, which throws if there
    // is no instance yet.
    CookieSyncManager.createInstance(this);
    CookieSyncManager.getInstance().startSync();

    String url = GlobalData.getFullUrl(getIntent().getStringExtra("url"));
    CookieManager cookieManager = CookieManager.getInstance();
    String cookie = application.getCookieWithoutJsessionId();
    // Example: with no stored cookie the value becomes "timezone=Europe/Rome"; "a=1" becomes
    // "a=1;timezone=Europe/Rome"; a cookie that already contains "timezone" anywhere is left
    // unchanged.
    if (cookie == null) {
      cookie = "timezone=" + TimeZone.getDefault().getID();
    } else {
      if (cookie.indexOf("timezone") == -1) {
        cookie += ";timezone=" + TimeZone.getDefault().getID();
      }
    }

    // The cookie is set before loadUrl so the first request already carries it.
    cookieManager.setCookie(url, cookie);
    web.loadUrl(url);
  }

  public class DalbeVioGenericWebViewClient extends WebViewClient {

    /**
     * Non-null only while a page started by a menu-key reload is loading.
     */
    private ProgressDialog  progressDialog          = null;

     @Override
     public void onPageStarted(WebView view, String url, Bitmap favicon) {
         super.onPageStarted(view, url, favicon);
         if(reloading){
           progressDialog = ProgressDialog.show(GenericWebActivity.this, "Please Wait", "Loading content from " + url + " ... ");
         }
     }

     @Override
     public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);

         if(null!=progressDialog){
           progressDialog.dismiss();
         }
         // Clearing reloading here means later link navigation loads without a dialog.
         progressDialog = null;
         reloading = false;
     }

     /**
      * Returning true always stops the WebView's own handling. Server links are loaded again by
      * hand in this view, other links go to an external viewer, and if no app can open the link it
      * is dropped and the page stays where it is.
      */
     public boolean shouldOverrideUrlLoading(WebView view, String url){
        if (GlobalData.isServerUrl(url)) {
          view.loadUrl(url);
        } else {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } catch (ActivityNotFoundException e) {
            // no application can handle this link
          }
        }
        return true;
     }

  }

  public class SocialRaysJavascriptInterface {
      Context mContext;

      SocialRaysJavascriptInterface(Context c) {
          mContext = c;
      }

      public boolean isAndroid() {
        return true;
      }

      public boolean supportRate() {
        return true;
      }

      /** Show a toast from the web page */
      public void showToast(String toast) {
          Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
      }

      public boolean supportChatRooms() {
        return true;
      }

      /**
       * Returns null when there is no best provider or that provider has no last known fix.
       * getLongitude reads the fix again on its own.
       */
      public Double getLatitude() {
        Double tmplat = null;
        if (application.getBestLocationProvider() != null) {
          Location logLocation = lm.getLastKnownLocation(application.getBestLocationProvider());
          if (logLocation != null) {
            tmplat = logLocation.getLatitude();
          }
        }
        return tmplat;
      }

      public Double getLongitude() {
        Double tmplong = null;
        if (application.getBestLocationProvider() != null) {
          Location logLocation = lm.getLastKnownLocation(application.getBestLocationProvider());
          if (logLocation != null) {
            tmplong = logLocation.getLongitude();
          }
        }
        return tmplong;
      }

      /**
       * The WebView's own size in pixels, which can be smaller than the display size given by
       * getDeviceWidth and getDeviceHeight.
       */
      public int getViewWidth() {
        return web.getWidth();
      }

      public int getViewHeight() {
        return web.getHeight();
      }

      public int getDeviceWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        return width;
      }

      public int getDeviceHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        return height;
      }

      /**
       * Start one of PAGE_SCREENS from this web view, passing in a json string so that the
       * called activity can decide what action to trigger.
       * When the activity is finished, the callback function is called in the web view
       * with the input json string and the returned json string.
       * 
       * @param activityName
       * @param jsonString
       * @param onFinishCallbackjs
       */
      public void startActivity(String activityName, String jsonString, String onFinishCallbackjs) {
        try {
          // "market" opens the store listing only when the user's admin value is above -1. No
          // callback is stored, so the page is never called back.
          if (activityName.equals("market")) {
            if (SocialraysLbsApplication.user.admin > -1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalbevio"));
              startActivityForResult(intent,0);
            }
          } else if (PAGE_SCREENS.contains(activityName)) {
              Intent intent = new Intent(GenericWebActivity.this, Class.forName(activityName));
              // Both fields are stored before the screen starts so that onActivityResult can read
              // them.
              inputJson = jsonString;
              intent.putExtra("inputJson", jsonString);
              javascriptCallback = onFinishCallbackjs;
              startActivityForResult(intent,0);
          } else {
              // Names not on the list are thrown into the same catch as real failures, so they get
              // the same error dialog.
              throw new ClassNotFoundException(activityName);
          }
        } catch (Exception e) {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(GenericWebActivity.this).create();
            alertDialog.setMessage("System error. Please report the bug.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
                }
            });
            alertDialog.show();
        }
      }

      /**
       * Closes the whole activity, not just the page.
       */
      public void exit() {
        GenericWebActivity.this.finish();
      }

      public String getMyPhoneNumber() {
        return application.getMyPhoneNumber();
      }

      public void setTitle(String title) {
    	  GenericWebActivity.this.setTitle(title);
      }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (javascriptCallback != null) {
      String outputJson = "null";
      if (data != null ) {
        outputJson = data.getStringExtra("outputJson");
      }

      // escape so the json stays inside the single-quoted javascript string
      if (outputJson != null) {
        // Backslashes are escaped first so the backslashes added before quotes are not doubled
        // again.
        outputJson = "'" + outputJson.replace("\\", "\\\\").replace("'", "\\'") + "'";
      }

      String inputParam = inputJson;
      if (inputParam != null) {
        inputParam = "'" + inputParam.replace("\\", "\\\\").replace("'", "\\'") + "'";
      }

      web.loadUrl("javascript:" + javascriptCallback + "(" + inputParam + "," +  outputJson + ")");
    }
    // Cleared in all cases so the next onStop can finish the activity.
    javascriptCallback = null;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret = false;
    // The menu key reloads instead of opening a menu. Setting reloading after reload() still
    // works, because onPageStarted runs later on this same UI thread.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      web.reload();
      reloading = true;
      ret = true;
    } else if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
      if (web.canGoBack()) {
        web.goBack();
        ret = true;
      }
    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  @Override
  protected void onStop(){
    super.onStop();
    System.out.println(" webview onstop ");
      // false clears only the in-memory cache and keeps the disk files.
      web.clearCache(false);
      // Leaving for a screen that will report back keeps the activity. Leaving any other way ends
      // it, including to the store or an external link.
      if (javascriptCallback == null) {
        finish();
      }
      System.out.println(" webview onstop  222 ");
  }

}
