package com.dalbevio.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URIs for the messages table. HTML, FLAG and GUID have no entry in
 * MessageProvider's projection map, so query cannot return them.
 */
public final class Message {
	
	public static final String AUTHORITY = "com.dalbevio.provider.DalbeVio";

	private Message() {}
	
	//tables
	public static final class MessageModel implements BaseColumns 
	{
		private MessageModel() {}
		@SuppressWarnings("unused")
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dalbevio.message"; // A mime type for a set of messages
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dalbevio.message"; // the mime type of a single message
		/**
		 * Used by query when the caller passes no sort order: highest _id first.
		 */
		public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " DESC";
		public static final String TITLE = "title";  //fields in tables
		public static final String CONTENT = "content";    
		public static final String CREATE_TIME = "create_time"; //milliseconds since jan.1,1970
		public static final String IS_READ = "is_read";
		public static final String HTML = "html";
		public static final String FLAG = "flag"; //reserved // might be an enum     
		public static final String RECEIPT_ID = "receipt_id";  //receipt id should be one of ur groups, group id or friend id    
		public static final String SENDER_ID = "sender_id";   //sender id should always be a account id 
		public static final String RECEIPT = "receipt";  //receipt username   
		public static final String SENDER = "sender";  //sender username 
		public static final String GUID = "guid";  //unique id for server
	}
}
