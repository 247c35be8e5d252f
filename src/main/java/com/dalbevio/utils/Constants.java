/*
 * Holds app-wide compile-time constants: HTTP settings, server path fragments, JSON field names,
 * display text pieces and flag values. Every member is a static final int or String, so the
 * compiler copies each value into its users and changing one means recompiling them.
 */
package com.dalbevio.utils;

/**
 * constants class, defined all the static string , url used in the app
 */
public final class Constants {
	
	/**
	 * Status code of a successful HTTP response.
	 */
	public final static int HTTP200 = 200;
	public final static int TIMEOUT = 10;
	
		// HEADER
	
	public final static String COOKIE="Cookie";
	/**
	 * Header names, with the JSON content types below as their values; APP_JSON_CHARSET adds the
	 * charset, APP_JSON does not.
	 */
	public final static String ACCEPT="Accept";
	public final static String SET_COOKIE="Set-Cookie";
	public final static String APP_JSON_CHARSET="application/json;charset=utf-8";
	public final static String APP_JSON="application/json";
	
	// LOGIN
	public final static String API_USER_LOGIN = "/UserResources/login?JSESSIONID=";
	public final static String API_USER_LOGIN1 = "/UserResources/login1?JSESSIONID=";
	public final static String API_USER_LOGINBYFB = "/UserResources/loginByFB?JSESSIONID=";
	
	public final static String API_REPLACE_PHOTO ="/UserResources/replacePhoto?JSESSIONID=";
	/**
	 * Ends in "user-id=" rather than a session parameter, so a user id is what gets appended.
	 */
	public final static String API_USER_PHOTO ="/UserResources/photo?user-id=";
	public final static String API_FORBID_UPLOAD ="/UserResources/reportPic?JSESSIONID=";
	
	public final static String API_RESET_PWD ="/UserResources/request-reset-pwd?JSESSIONID=";
	
	public final static String API_REPORT_LOCATION = "/UserResources/report-location?JSESSIONID=";
	
	// GROUP
	public final static String API_MY_GROUPS = "/group/mygroupsv2?status=active&JSESSIONID=";
	
	
	// MAIL
	public final static String API_MAIL_IN_BOX = "/mail-message/inbox?unread=true&mark=true&JSESSIONID=";
		
	/**
	 * Ends in a slash with no query, so whatever is appended becomes a path segment.
	 */
	public final static String API_MAIL_SET_READ = "/mail-message/set-as-read/";

	public final static String API_SEND_MAIL="/mail-message/sendMail?JSESSIONID=";
	
	public final static String API_MAIL_CREATE = "/mail-message/create?JSESSIONID=";

	public final static String API_MSG_CREATE = "/chat-message/create?JSESSIONID=";
	
	// CHAT
	public final static String API_CHAT_IN_BOX = "/chat-message/inbox?unread=true&JSESSIONID=";

	public final static String API_MSG_SET_READ = "/chat-message/set-as-reads/";
	
	//FORUM
	
	public final static String API_FORUM_CREATE = "/forum/create?JSESSIONID=";

	/**
	 * Shares the "/forum/create" prefix with API_FORUM_CREATE but ends in a slash instead of a
	 * query.
	 */
	public final static String API_FORUM_REPLY = "/forum/create/";

	public final static String API_FORUM_LIST = "/forum/list?topic=";
	// JSON DATA STRING USED.
	public final static String PIC_ID="pic_id";
	
	public final static String BIRTHDAY = "birthday";

	public final static String OWNER = "owner";
	
	public final static String EMAIL_ABLE = "emailable";
	
	public final static String COUNTRY = "country";
	
	/**
	 * Punctuation pieces for building display text: SEPERATOR2 and SEPERATOR3 joined around a
	 * number give text like " (120m)".
	 */
	public final static String SEPERATOR = ": ";
	public final static String SEPERATOR1 = "/";
	public final static String SEPERATOR2 = " (";
	public final static String SEPERATOR3 = "m)";
	public final static String SEPERATOR31 = "'";
	public final static String SEPERATOR4 = ",";
	public final static String SEPERATOR5 = ")";
	public final static String SEPERATOR6 = ": +";
	public final static String SEPERATOR7 = ";";
	public final static String SEPERATOR8 ="";
	public final static String SPACE1=" ";
	public final static String SPACE2=", ";
	public final static String MILES=" miles";
	public final static String FLAG10="N/A";
	/**
	 * Has a trailing space; getRealAddress puts it first, and its five characters figure in that
	 * method's length check.
	 */
	public final static String NEAR="Near ";
	public final static String LOCATION_HIDDEN="Location Hidden";
	public final static String DOT=".";
	/**
	 * The four-letter text "null", not a null reference; equals against it matches only that text.
	 */
	public final static String NULL="null";
	public final static String JPG = ".jpg";
	
	/**
	 * A number held as text, readable with Double.parseDouble.
	 */
	public final static String MAXDISTANCE = "999999.0";
	
  public final static String SUCCESS = "success";  
  public final static String DALBEVIO = "dalbevio";
  
  public final static String NEW_PWD = "newPwd";
  
  public final static String OLD_PWD = "oldPwd";
  
  /**
   * Boolean and zero values as text, for comparing with string fields.
   */
  public final static String FALSE = "false";
  
  public final static String TRUE = "true";
  
  public final static String ZERO = "0";
  
  public final static String MSG = "msg";
  
  public final static String CODE = "code";
  
  public final static String MESSAGES = "messages";

  public final static String USER = "user";

  public final static String ID = "id";
  
  public final static String USER_NAME = "username";

  public final static String PASSWORD = "password";
  
  public final static String EMAIL = "email";
  
  public final static String TERM = "term";
  
  public final static String USER_VALID = "userValid";
  
  public final static String POINTS = "points";
  
  public final static String RANK = "rank";
  
  public final static String GUID = "guid";
  
  public final static String GROUP_NAME = "group_name";
    
  public final static String GROUP_OWNED = "group_owned";
  
  /**
   * Text marker with leading and trailing double underscores.
   */
  public final static String GROUP_FLAG = "__GROUP_";
  
  public final static String CHAT_ID = "chat_id";
  
  public final static String USER_PLACES = "userPlaces";
  
  public final static String LAST_LOCATION = "lastReportedLocation";

  public final static String LAST_STREET_ADDR = "lastReportedStreetAddr";
  
  public final static String LIST = "list";
  
  public final static String INPUT_JSON = "inputJson";
  
  public final static String LATITUDE = "latitude";
  
  public final static String LONGITUDE = "longitude";
  
  public final static String CREATE_TIME="createTime";
  
  public final static String FRIEND = "friend";
  
  public final static String GENDER = "gender";
  
  
  public final static String DESC = "description";
  
  public final static String NAME = "name";
  
  public final static String USERS = "users";
  
  public final static String DATING_ABLE = "datingable";
  
  public final static String SELF_DESC = "selfDesc";
  
  public final static String ONLINE_NUMBER = "onlineNumber";
  
  public final static String GROUP_ID = "group_id";
  
  public final static String POST_ID = "post_id";
  
  public final static String SIZE = "size";

  public final static String POST_TITLE = "post_title";
  
  public final static String KEYWORD = "keyword";
  
  /**
   * The value "userId" differs from the constant name; the value is the key that counts.
   */
  public final static String SENDER_ID = "userId";
 
  public final static String SENDER_NAME = "userName";
  
  public final static String TITLE = "title";

  public final static String CONTENT = "content";
  
  public final static String URL = "url";
  
  public final static String READ = "read";
  
  public final static String RECEIPT = "receipt";
  
  public final static String CITY = "city";
  
  public final static String STATE = "state";
  
  public final static String ZIPCODE = "zipcode";
  
  public final static String OWNER_ID = "ownerId";
  
  public final static String OWNER_NAME = "ownerName";
  
  public final static String TOTAL_CHCKEINS = "totalCheckins";
  
  public final static String DATA = "data";
  
  public final static String DISTANCE = "distance";
  
  public final static String GROUP_TYPE = "groupType";
  
  public final static String CHECKIN_TIME = "checkinTime";
  
  public final static String ADDRESS = "address";
  
  /**
   * Spelled with three d's in the name; the value is "address2".
   */
  public final static String ADDDRESS2 = "address2";
    
  /**
   * Upper-case values, so equals comparisons are case-sensitive against them.
   */
  public final static String PRIVATE = "PRIVATE";
  
  public final static String PUBLIC = "PUBLIC";
  
  public final static String CITY_FLAG = "CITY";
  
  public final static String STREET = "STREET";
  
  /**
   * HTML font fragments: FONT2 or FONT3, then text, then FONT1 form a complete span.
   */
  public final static String FONT1 = "</font>";
  
  public final static String FONT2 = "<font color='#0000FF'>";
  
  public final static String FONT3 = "<font color='#800080'>";
  
  public final static String NO_SUBJECT = "No subject";
  
  /**
   * Reply prefix with a trailing space before the subject.
   */
  public final static String REPLY = "Re: ";
  
  public final static String ANTOSIGNCHK = "antosignchk";
  
  /**
   * Capitalized gender values.
   */
  public final static String MALE = "Male";
  
  public final static String FEMALE = "Female";
  
  public final static String OPENED_BY = "openedBy";
  
}
