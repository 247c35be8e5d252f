package com.dalbevio.chat.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.ProfileActivity;
import com.dalbevio.groups.entity.Conversation;
import com.dalbevio.groups.widget.ObservableAdapter;
import com.dalbevio.provider.Chat;
import com.dalbevio.utils.RemoteResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ThreadActivity extends ListActivity {

	private static final int DIALOG_CLEAR_ALL = 1;
	private static final int DIALOG_CLEAR_SINGLE = 2;

	static LayoutInflater inflater;
	private ListView listView;
	private TextView vTitle;
	private ImageView navigator;
	private ImageView clearAll;
	private ThreadAdaptor adaptor;
	private Conversation current = null; // current conversation 

	private BroadcastReceiver messagesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int index = -1;

			for (Conversation conversation : adaptor.holder) {

				index++;

				if (conversation.newMsg > 0) {

					ConversationItem conversationElement = (ConversationItem) getListView()
							.getChildAt(index - getListView().getFirstVisiblePosition());

					if (conversationElement != null) {

						TextView countHint = (TextView) conversationElement
								.findViewById(R.id.msgNumber);

						ImageView clearSingle = (ImageView) conversationElement
								.findViewById(R.id.clear);
						
						if(clearSingle.isShown()) {
							
							clearSingle.setVisibility(View.GONE);
							clearSingle.invalidate();
						}
						
						if(!countHint.isShown()) {
							
							countHint.setVisibility(View.VISIBLE);
						}
						
						countHint.setText(String.valueOf(conversation.newMsg));
						countHint.invalidate();
					}
				}
			}
		}
	};

	/*
	 * onCreate(Bundle savedInstanceState) (non-Javadoc)
	 * 
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.thread);

		listView = getListView();

		inflater = LayoutInflater.from(this);

		vTitle = (TextView) findViewById(R.id.group_name);
		navigator = (ImageView) findViewById(R.id.home);
		clearAll = (ImageView) findViewById(R.id.clear);

		vTitle.setText(getString(R.string.conversations));

		/**
		 * back to HOME UI
		 */
		navigator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(ThreadActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});

		/**
		 * ask to clear all the conversations
		 */
		clearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				showDialog(DIALOG_CLEAR_ALL);
			}
		});

		/**
		 * chat with selected user
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ChatTabHostActivity.position = position;
				ChatTabHostActivity.tabHost.setCurrentTab(1);
			}
		});
	}

	/*
	 * onResume() (non-Javadoc)
	 * 
	 * @see android.app.ListActivity#onResume()
	 */
	protected void onResume() {

		super.onResume();

		if (adaptor != null) {
			adaptor.removeObserver();
			adaptor = null;
		}

		/**
		 * reset type to default
		 */
		ChatTabHostActivity.openType = 0;

		/**
		 * sort by count of new messages in descending order  
		 */
		Collections.sort(SocialraysLbsApplication.conversations,
				new Comparator<Conversation>() {

					@Override
					public int compare(Conversation arg0, Conversation arg1) {

						return new Integer(arg1.newMsg)
								.compareTo(arg0.newMsg);
					}
				});

		adaptor = new ThreadAdaptor(SocialraysLbsApplication.conversations);
		getListView().setAdapter(adaptor);
		
		registerReceiver(messagesReceiver, new IntentFilter("com.socialrays.intent.action.MESSAGES"));
	}

	/*
	 * onCreateDialog(int id) (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		/**
		 * building a dialog for clearing all the conversations
		 */
		case DIALOG_CLEAR_ALL:
			dialog = new AlertDialog.Builder(ThreadActivity.this)
    		.setIcon(R.drawable.alert_dialog_icon)
    		.setTitle(getString(R.string.title_confirm))
			.setMessage(getString(R.string.prompt_del_all_chat))
	         .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
	             public void onClick(DialogInterface dialog, int whichButton){
	            	 deleteAllConversations();
	             }})
	
	         .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int whichButton){
	            
	            }})
            		.create();
			break;
		/**
		 * building a dialog for clearing corresponding conversation
		 */
		case DIALOG_CLEAR_SINGLE:
			dialog = new AlertDialog.Builder(ThreadActivity.this)
    		.setIcon(R.drawable.alert_dialog_icon)
    		.setTitle(getString(R.string.title_confirm))
			.setMessage(getString(R.string.prompt_del_chat))
	         .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
	             public void onClick(DialogInterface dialog, int whichButton){
	            	 deleteConversation();
	             }})
	
	         .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int whichButton){
	            
	            }})
            		.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	protected void onPause() {

		super.onPause();
		unregisterReceiver(messagesReceiver);
	}

	protected void onDestroy() {

		super.onDestroy();
		if (adaptor != null) {
			adaptor.removeObserver();
		}
	}

	/**
	 * delete all the conversations
	 */
	private void deleteAllConversations() {
		
		getContentResolver().delete(Chat.ChatModel.CONTENT_URI, null, null);
		SocialraysLbsApplication.conversations.clear();

		if (adaptor != null) {
			adaptor.removeObserver();
			adaptor = null;
		}

		adaptor = new ThreadAdaptor(SocialraysLbsApplication.conversations);
		getListView().setAdapter(adaptor);
		
		/**
		 * delete the stored pictures
		 */
		SocialraysLbsApplication.clear(SocialraysLbsApplication.PIC_DIR);
	}

	/**
	 * delete corresponding conversation
	 */
	private void deleteConversation() {
		String where = "(sender_id = " + SocialraysLbsApplication.userId
		+ " and receipt_id = " + current.getUserId() + ") or "
		+ "(sender_id = " + current.getUserId() + " "
		+ "and receipt_id = " + SocialraysLbsApplication.userId + ")";
		
		String[] PROJECTION = new String[] { "pic_guid" };
		Cursor cursor = getContentResolver().query(
				Chat.ChatModel.CONTENT_URI, 
				PROJECTION, where, 
				null, "_id limit 200");

		if (cursor.getCount() > 0) {
			
			cursor.moveToFirst();
			
			do {
				int idxPicGuid = cursor
						.getColumnIndexOrThrow("pic_guid");
				
				if (!cursor.isNull(idxPicGuid)) {
					
					File rem = new File(SocialraysLbsApplication.PIC_DIR, cursor.getString(idxPicGuid) + ".jpg");
					if (rem.isFile()) {
						rem.delete();
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		getContentResolver().delete(Chat.ChatModel.CONTENT_URI, where, null);
		SocialraysLbsApplication.conversations.remove(current);

		if (adaptor != null) {
			adaptor.removeObserver();
			adaptor = null;
		}

		adaptor = new ThreadAdaptor(SocialraysLbsApplication.conversations);
		getListView().setAdapter(adaptor);
	}

	/**
	 *  display conversations in caches based on ListView
	 *  
	 */
	public class ThreadAdaptor extends BaseAdapter implements
			ObservableAdapter {
		
		public List<Conversation> holder = new ArrayList<Conversation>();
		private RemoteResourceManagerObserver mResourcesObserver;

		private Handler mHandler;
		// requests missing photos one by one, 150 ms apart
		private Runnable mRunnableLoadPhotos = new Runnable() {
			public void run() {

				if (mLoadedPhotoIndex < getCount()) {

					Conversation user = getItem(mLoadedPhotoIndex);
					mLoadedPhotoIndex++;

					if (!mRrm.exists(user.getUserId())) {
						mRrm.request(user.getUserId());
					}

					mHandler.postDelayed(mRunnableLoadPhotos, 150);
				}
			}
		};

		private RemoteResourceManager mRrm;
		private int mLoadedPhotoIndex;

		public ThreadAdaptor(List<Conversation> data) {
			
			holder.clear();
			
			for (Conversation conversation : data) {
				
				holder.add(conversation);
			}
			
			mHandler = new Handler();
			
			SocialraysLbsApplication app = (SocialraysLbsApplication) getApplication();
			mRrm = app.getRemoteResourceManager();
			
			mLoadedPhotoIndex = 0;

			mResourcesObserver = new RemoteResourceManagerObserver();
			mRrm.addObserver(mResourcesObserver);

			if (holder != null && holder.size() > 0) {
			
				mHandler.postDelayed(mRunnableLoadPhotos, 0);
			}
		}

		/**
		 * destroy the resources
		 */
		@Override
		public void removeObserver() {
			
			mHandler.removeCallbacks(mRunnableLoadPhotos);
			mRrm.deleteObserver(mResourcesObserver);
		}

		@Override
		public int getCount() {
			
			return holder.size();
		}

		@Override
		public Conversation getItem(int position) {
			
			return holder.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		/**
		 * display items based on ListView
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View itemView = inflater.inflate(R.layout.conversation_item, null);
			final ConversationItem rowView = (ConversationItem) itemView;

			Conversation conversation = holder.get(position);
			rowView.conversation = conversation;

			TextView nick = (TextView) itemView.findViewById(R.id.userName);
			nick.setText(conversation.getUserName());

			
			if (conversation.newMsg < 0) {
				conversation.newMsg = 0;
			}
			
			if (conversation.newMsg > 0) {
				ImageView clearSingle = (ImageView) itemView
						.findViewById(R.id.clear);
				
				if (clearSingle.isShown()) {
					
					clearSingle.setVisibility(View.GONE);
				}

				TextView countHint = (TextView) itemView
						.findViewById(R.id.msgNumber);
				countHint.setVisibility(View.VISIBLE);
				countHint.setText(String.valueOf(conversation.newMsg));
			} else {
				
				TextView countHint = (TextView) itemView
						.findViewById(R.id.msgNumber);
				
				if (countHint.isShown()) {
					
					countHint.setVisibility(View.GONE);
				}

				ImageView clearSingle = (ImageView) itemView
						.findViewById(R.id.clear);
				clearSingle.setVisibility(View.VISIBLE);
				
				clearSingle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						ConversationItem temp = (ConversationItem) v
								.getParent();
						current = temp.conversation;
						
						showDialog(DIALOG_CLEAR_SINGLE);
					}
				});
			}

			ImageView photo = (ImageView) itemView.findViewById(R.id.photo);

			InputStream is;
			try {
				is = mRrm.getInputStream(conversation.getUserId(), 0);

				if (is != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[16 * 1024];
					options.inSampleSize = 2;

					Bitmap image = BitmapFactory.decodeStream(is, null,
							options);
					is.close();
					photo.setImageBitmap(image);
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					ConversationItem temp = (ConversationItem) v.getParent();
					
					Intent intent = new Intent();
					intent.putExtra("user", temp.conversation.getUserId());
					intent.putExtra("groupType", "PRIVATE");
					intent.setClass(ThreadActivity.this, ProfileActivity.class);
					startActivity(intent);
				}
			});
			
			return itemView;
		}

		private class RemoteResourceManagerObserver implements Observer {
			@Override
			public void update(Observable observable, Object data) {
				mHandler.post(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	}
}
