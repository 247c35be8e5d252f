package com.dalbevio.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URIs for the chat table served by MessageProvider.
 */
public final class Chat {
	
	/**
	 * Must match the authority that MessageProvider's UriMatcher registers.
	 */
	public static final String AUTHORITY = "com.dalbevio.provider.DalbeVio";

	private Chat() {}
	
	//tables
	public static final class ChatModel implements BaseColumns 
	{
		private ChatModel() {}
		@SuppressWarnings("unused")
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chat");
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dalbevio.chat"; // A mime type for a set of chat messages
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dalbevio.chat"; // the mime type of a single chat message
		/**
		 * This is appended after ORDER BY, so a default query returns the first 200 rows by
		 * ascending _id. A caller-supplied sort order drops the limit.
		 */
		public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " limit 200";
		public static final String CONTENT = "content";  //fields in tables   
		public static final String CREATE_TIME = "create_time"; //milliseconds since jan.1,1970    
		public static final String IS_READ = "is_read";  //[0-unread] [1-read]    
		public static final String RECEIPT_ID = "receipt_id";  //receipt id should be one of ur groups, group id or friend id    
		public static final String SENDER_ID = "sender_id";   //sender id should always be a account id 
		public static final String RECEIPT = "receipt";  //receipt username   
		public static final String SENDER = "sender";  //sender username
		public static final String PIC_PATH = "pic_path";  //pic path
		public static final String PIC_GUID = "pic_guid";  //pic guid on server
		public static final String GUID = "guid";  //unique id for server
	}
	
}
