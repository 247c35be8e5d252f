/*
 * Keeps the app's session state in static fields: the signed-in user, the raw cookie string, owned
 * and joined groups, and chat conversations. onCreate sets up logging, location, the server URL,
 * preferences, a broadcast receiver that restarts the background service, the download resource
 * manager and the storage directories. Location updates are reference-counted, so each
 * requestLocationUpdate call must be matched by one unregisterLocationUpdate call. The cookie
 * string stored by setCookie is parsed again by getCookieMap on every read, and getCookie rebuilds
 * a header from that map. getChatHistory groups stored chat rows into conversations, and admin
 * passes commands to registered modules by class name.
 */
package com.dalbevio.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalbevio.GlobalData;
import com.dalbevio.SRLocationListener;
import com.dalbevio.SRLog;
import com.dalbevio.chat.activity.ChatTabHostActivity;
import com.dalbevio.groups.entity.Conversation;
import com.dalbevio.groups.entity.Group;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.entity.User;
import com.dalbevio.provider.Chat;
import com.dalbevio.service.DalbeVioService;
import com.dalbevio.utils.NullDiskCache;
import com.dalbevio.utils.RemoteResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SocialraysLbsApplication extends Application 
{
    private static final String TAG = "SRApp";

    public static final String APP_NAME = "SocialraysLBS";

    public static boolean changedProfile = false;

    public static int loginType = 0; 
	
    public static int onlineNumber = 0;

    /**
     * Holds one of the four chat constants below; the only write in this class is in onCreate.
     */
    public static int serviceFlag = 0;
    
    public static final int REPORT_LONGCHAT = 0;
    public static final int NOREPORT_LONGCHAT = 1;
    public static final int NOREPORT_SHORTCHAT = 2;
    public static final int REPORT_SHORTCHAT = 3;

    public static final SocialRaysList<Group> ownedGroups = new SocialRaysList<Group>();

    public static final SocialRaysList<Group> joinedGroups = new SocialRaysList<Group>();

    /**
     * getChatHistory appends to this list and never clears it, so entries stay until onTerminate
     * clears it.
     */
    static public final List<Conversation> conversations = new ArrayList<Conversation>();

    public static File PHOTO_DIR;

    public static File PIC_DIR;

    /**
     * Replaced by loadResourceManagers in onCreate and whenever external storage is mounted or
     * unmounted.
     */
    private RemoteResourceManager mRemoteResourceManager;

    public static String userName;

    public static String userId;

    public static User user;

    /**
     * Raw cookie header text; every cookie accessor reparses it, so a new setCookie value is seen
     * at once.
     */
    private static String cookie;
    
    /**
     * Restarts DalbeVioService by stopping it and then starting it; registered in onCreate and
     * unregistered in onTerminate.
     */
    private BroadcastReceiver serviceReceiver = new  BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.socialrays.intent.action.RESTART_SERVICE")) {
				stopService(new Intent(SocialraysLbsApplication.this, DalbeVioService.class));
				startService(new Intent(SocialraysLbsApplication.this, DalbeVioService.class));
			}
			
		}
	};
    
    public static int[] selection = new int[]{ 18000, 19000, 20000, 21000 };

	private SharedPreferences prefs;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs first so that logging works in the steps below.
        SRLog.init(this);
        
        // Starts at zero so the first requestLocationUpdate registers the listener with the
        // provider.
        gpsRefCount = 0;
        locationListener = new SRLocationListener(this);
        locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        GlobalData.loadServerUrl(this);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String inputAddress = prefs.getString("inputAddress", null);
        // A stored input address sets NOREPORT_LONGCHAT, otherwise serviceFlag keeps its value.
        if (inputAddress != null) serviceFlag = NOREPORT_LONGCHAT;
        
        registerReceiver(serviceReceiver, new IntentFilter("com.socialrays.intent.action.RESTART_SERVICE"));
        
        loadResourceManagers();
        // Only builds the paths from the external storage root; the directories are not created
        // here.
        PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/dalbevio/members");
        PIC_DIR = new File(Environment.getExternalStorageDirectory() + "/dalbevio/pics");
        
        (new MediaCardStateBroadcastReceiver()).register();
    }
    
    /**
     * Rebuilds the resource manager when external storage goes away or comes back.
     */
    private class MediaCardStateBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            // A. If the media card is being unmounted
            if ( Intent.ACTION_MEDIA_UNMOUNTED.equals( intent.getAction() ) )
            {
                // The old manager is shut down before it is replaced; if building the new one
                // throws IllegalStateException, loadResourceManagers uses the NullDiskCache
                // fallback.
                getRemoteResourceManager().shutdown();
                loadResourceManagers(); //Re-initialize
            }
            // B. If the media card is being mounted
            else if ( Intent.ACTION_MEDIA_MOUNTED.equals( intent.getAction() ) )
            {
                // Builds a fresh manager on mount; the current manager is not shut down first.
                loadResourceManagers(); //Initialize
            }
        }

        /**
         * Register the broadcast receiver
         */
        public void register()
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( Intent.ACTION_MEDIA_UNMOUNTED );
            intentFilter.addAction( Intent.ACTION_MEDIA_MOUNTED );
            // Android sends media mount broadcasts with a file: data URI, so the filter needs this
            // scheme to match them.
            intentFilter.addDataScheme( "file" );
            registerReceiver( this, intentFilter );
        }
    }


    /**
     * getChatHistory finds columns by name, so the numbered positions in this list are not relied
     * on.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",                 // 0
        "content",             // 1
        "create_time",         // 2
        "sender",              // 3
        "is_read",             // 4
        "sender_id",           // 5
        "receipt",             // 6
        "receipt_id",          // 7
        "pic_path",            // 8
        "pic_guid",            // 9
        "guid"                 // 10
    };

    /**
     * Loads up to 200 stored chat rows in _id order into conversations, grouped by the other
     * party. The limit is appended to the sort-order argument. userId must already be set because
     * it is concatenated into the selection. Example: with userId "5", a row from 5 to 9 starts a
     * conversation with user 9 named from the receipt column, and a later row from 9 to 5 joins
     * that same conversation.
     */
    public void getChatHistory()
    {
    	Cursor cur = this.getContentResolver().query(Chat.ChatModel.CONTENT_URI, PROJECTION, 
    			"(sender_id = " + userId + " or receipt_Id = " + userId + ") and is_read = " + userId, null, "_id limit 200");
        Conversation temp = null;
    	
    	// An empty result skips the loop, and the cursor is still closed below.
    	if (cur.getCount() > 0) {
    		cur.moveToFirst();

            // Cache column indices.
            int idColumn = cur.getColumnIndexOrThrow("_id");
            int contentColumn = cur.getColumnIndexOrThrow("content");
            int createdTimeColumn = cur.getColumnIndexOrThrow("create_time");
            int senderColumn = cur.getColumnIndexOrThrow("sender");
            int senderIdColumn = cur.getColumnIndexOrThrow("sender_id");

            int picIdColumn = cur.getColumnIndexOrThrow("pic_guid");
            int receiptColumn = cur.getColumnIndexOrThrow("receipt");
            int titleColumn = cur.getColumnIndexOrThrow("pic_path");
            int receiptIdColumn = cur.getColumnIndexOrThrow("receipt_id");
            int guidColumn = cur.getColumnIndexOrThrow("guid");
            
            do {
            	Message message = new Message();
            
            	if (!cur.isNull(guidColumn)) {
            		// The guid is read as a long and then turned into its decimal text.
            		message.setGuid("" + cur.getLong(guidColumn));
            	}
            	
            	if (!cur.isNull(receiptIdColumn)) {
            		message.receipt = cur.getString(receiptIdColumn);
            	}
            	
            	if (!cur.isNull(receiptColumn)) {
            		message.receiptName = cur.getString(receiptColumn);
            	}
            	
            	if (!cur.isNull(titleColumn)) {
            		message.title = cur.getString(titleColumn);
            	}
            	
            	if (!cur.isNull(picIdColumn)) {
            		message.picGuid = cur.getString(picIdColumn);
            	}

            	if (!cur.isNull(contentColumn)) {
            		message.setContent(cur.getString(contentColumn));
            	}

            	if (!cur.isNull(createdTimeColumn)) {
            		message.setCreatedTime(cur.getString(createdTimeColumn));
            	}

            	if (!cur.isNull(senderColumn)) {
            		message.setSenderName(cur.getString(senderColumn));
            	}

            	if (!cur.isNull(senderIdColumn)) {
            		message.sender = cur.getString(senderIdColumn);
            	}
            	
            	// Rows loaded from history are marked as already seen.
            	message.newMsg = false;
            	
            	// Reset for each row. A row where neither sender nor receipt equals userId gets a
            	// new conversation keyed by its sender, without a lookup first.
            	temp = null;
            	if (message.sender.equals(userId)) {
            		temp = checkCoversation(message.receipt);
            	} else if (message.receipt.equals(userId)) {
            		temp = checkCoversation(message.sender);
            	}
            	
            	if (temp != null) {
            		temp.getMessages().add(message);
            	} else {
            		temp = new Conversation();
            		if (message.sender.equals(userId)) {
            			temp.setUserId(message.receipt);
            			temp.setUserName(message.receiptName);
            		} else {
            			temp.setUserId(message.sender);
            			temp.setUserName(message.senderName);
            		}
            		temp.setMessages(new ArrayList<Message>());
            		temp.getMessages().add(message);
            		conversations.add(temp);
            	}
            	
            } while (cur.moveToNext());
    	}
    	cur.close();
    }
    
    /**
     * Linear search that returns the first conversation whose userId matches, or null if none
     * does.
     */
    private Conversation checkCoversation(String senderId) {
    	for (Conversation temp : conversations) {
    		if (temp.getUserId().equals(senderId)) {
    			return temp;
    		}
    	}
		return null;
	}

	@Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * @return The remote resource manager to use for asynchronous downloads
     */
    public RemoteResourceManager getRemoteResourceManager()
    {
        return mRemoteResourceManager;
    }

	private void loadResourceManagers()
    {
        try
        {
            // Prefers a disk-backed cache; the catch below swaps in NullDiskCache when
            // construction throws IllegalStateException.
            mRemoteResourceManager = new RemoteResourceManager("members");
        }
        catch ( IllegalStateException e )
        {
            Log.d(TAG, "Falling back to NullDiskCache for RemoteResourceManager");
            mRemoteResourceManager = new RemoteResourceManager(new NullDiskCache());
        }   
    }
	
	@Override
	public void onTerminate() {
		// Stops the service and unregisters the restart receiver before the shared static lists
		// are emptied.
		ChatTabHostActivity.position = 0;
		stopService(new Intent(SocialraysLbsApplication.this, DalbeVioService.class));
		this.unregisterReceiver(serviceReceiver);
		conversations.clear();
		joinedGroups.clear();
		ownedGroups.clear();
		super.onTerminate();
	}

    private LocationManager locationManager;
    private SRLocationListener locationListener;
    private int gpsRefCount;

    /**
     * Asks for a fine-accuracy, low-power provider and allows cost. Because enabledOnly is true,
     * this returns null when no matching provider is enabled.
     */
    public String getBestLocationProvider()
    {
        Criteria criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_FINE );
        criteria.setAltitudeRequired( false );
        criteria.setBearingRequired( false );
        criteria.setCostAllowed( true );
        criteria.setPowerRequirement( Criteria.POWER_LOW );
        return locationManager.getBestProvider( criteria, true );
    }

    /**
     * Only the call that finds the count at zero registers the listener; later calls just raise
     * the count. If no provider is found, the count still rises, so registration is not retried
     * until the count is back at zero. Example: request, request, unregister leaves a count of 1
     * with updates still running.
     */
    public void requestLocationUpdate()
    {
        if ( gpsRefCount > 0 )
        {
            SRLog.d( TAG, "Increase GPS ref count only, new refCount:" + (gpsRefCount + 1) );
        }
        else
        {
            String provider = getBestLocationProvider();
            SRLog.d( TAG, "Request location update from : " + provider );
            if ( null != provider )
                locationManager.requestLocationUpdates( provider, 0, 0, locationListener );
            
        }

        gpsRefCount += 1;
    }

    public void unregisterLocationUpdate()
    {
        // Updates are removed only when the count lands exactly on zero, so an unmatched call
        // makes the count negative and no removal happens.
        gpsRefCount -= 1;
        if ( gpsRefCount == 0 )
        {
            SRLog.d( TAG, "Unregister location update" );
            if ( null != locationListener )
                locationManager.removeUpdates( locationListener );
        }
        else
            SRLog.d( TAG, "Decrease GPS ref count only, new refCount:" + gpsRefCount );
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        SocialraysLbsApplication.userName = userName;
    }

    public String getCurrentUserId()
    {
        return userId;
    }

    public void setUserId( String userId )
    {
        SocialraysLbsApplication.userId = userId;
    }
    
    public String getCookie()
    {
    	return getCookie( null );
    }
    
    /**
     * Rebuilds a header as "key=value;" pairs from getCookieMap with one key dropped; a null key
     * drops nothing. Example: cookie "JSESSIONID=abc;user=7;Path=/" with remove "JSESSIONID" gives
     * "user=7;timezone=<id>;", in HashMap iteration order, which is not fixed.
     */
    public String getCookie( String remove)
    {
    	HashMap<String,String> map = getCookieMap();
    	map.remove(remove);
    	StringBuilder sb = new StringBuilder();
    	for(Map.Entry<String,String> entry: map.entrySet())
    	{
    		sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");	
    	}
    	return sb.toString();
    }

    
	public String getCookieWithoutJsessionId()
    {
		return getCookie("JSESSIONID");
    }
    
    
    public static String getSessionId()
    {
    	// Returns the text before the first ';' (all of it without one), name included: cookie
    	// "JSESSIONID=abc;Path=/" gives "JSESSIONID=abc".
    	int end = cookie != null ? cookie.indexOf(";") : -1;
    	return cookie!= null?cookie.substring(0,end != -1 ? end : cookie.length()): null; 
    }


	/**
	 * Parse the current cookie string.
	 * Removes expiry data from the generated map
	 * Ensures that a timezone key is available in the map
	 * 
	 * @return A cookie map, with timezone added
	 */
	public HashMap<String,String> getCookieMap()
    {
		// Each segment splits at its first '=', so "a=b=c" maps a to "b=c". Segments with no '='
		// are dropped. Segments that contain "Expires" or "Path" anywhere, even in a value, are
		// dropped. A later duplicate key overwrites an earlier one. Leading spaces are kept in
		// keys.
		HashMap<String, String> map = new HashMap<String, String>();
		if (cookie != null) {
			String[] c = cookie.split(";");
			int pos;
			for( String cdata : c )
			{
				if (cdata == null || cdata.length() == 0) {
					continue;
				}
				pos = cdata.indexOf("=");
				if( pos != -1) {
					if (cdata.indexOf("Expires") == -1 && cdata.indexOf("Path") == -1) {
						map.put(cdata.substring(0,pos), cdata.substring(pos+1));
					}
				}
			}
		}
		// A timezone sent in the cookie takes priority; otherwise the device's default zone ID is
		// added.
		if( !map.containsKey("timezone") )
			map.put("timezone", TimeZone.getDefault().getID());
		return map;
    }

    
    public void setCookie( String cookie )
    {
        SocialraysLbsApplication.cookie = cookie;
    }

    /**
     * Deletes the direct entries of a directory but keeps ".nomedia". It does not recurse, and
     * File.delete fails on a non-empty subdirectory, so such a subdirectory is left in place.
     * Nothing happens if the path is missing or cannot be listed.
     */
    public static void clear( File path )
    {
        if ( path.exists() != true )
        {
            return;
        }
        else
        {
            String[] files = path.list();

            if ( files == null )
            {
                return;
            }
            else
            {
                File nomedia = new File(path, ".nomedia");
                for ( int i = 0; i < files.length; i++ )
                {
                    File fileToDelete = new File( path, files[i] );
                    
                    if(!fileToDelete.equals(nomedia))
                    	fileToDelete.delete();
                }

                return;
            }

        }
    }

    /**
     * Changes the given params in place and returns the same object: 10-second connect and read
     * timeouts, an 8 KB socket buffer, and stale-connection checks turned off.
     */
    public static final HttpParams createHttpParams( final HttpParams params )
    {
        HttpConnectionParams.setStaleCheckingEnabled( params, false );
        HttpConnectionParams.setConnectionTimeout( params, 10000 );
        HttpConnectionParams.setSoTimeout( params, 10000 );
        HttpConnectionParams.setSocketBufferSize( params, 8192 );
        return params;
    }

    /**
     * Modules are kept in the order they were registered; admin uses the first one whose simple
     * class name matches.
     */
    private List< ManageabeModule > manageableModuleList = new ArrayList< ManageabeModule >();

    public void addManageableModule( ManageabeModule manageableModule )
    {
        manageableModuleList.add( manageableModule );
    }

    /**
     * Perform administration function
     * 
     * @param adminopt The command/data to send to the target module
     */
    public void admin( String adminopt )
    {
        // adminopt must be non-null. Example: "Cache clear all" gives name "Cache" and command
        // "clear all", while "Cache" alone passes a null command. If no module matches, nothing
        // happens, and any exception from process is printed and not rethrown.
        int pos = adminopt.indexOf( " " );
        String name = null;
        String command = null;
        if ( pos == -1 )
            name = adminopt;
        else
        {
            name = adminopt.substring( 0, pos );
            command = adminopt.substring( pos ).trim();
        }

        for ( ManageabeModule item : manageableModuleList )
        {
            if ( item.getClass().getSimpleName().equals( name ) )
            {
                try
                {
                    item.process( command );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
                return;
            }
        }
    }
    
    public String getMyPhoneNumber(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
        String phoneNumber = mTelephonyMgr.getLine1Number();
        // Only a null line number is replaced with the fixed digit string; an empty string is
        // returned as it is.
        if(phoneNumber == null){
        	phoneNumber = "8888888888";
        }
        return phoneNumber;

    }
}
