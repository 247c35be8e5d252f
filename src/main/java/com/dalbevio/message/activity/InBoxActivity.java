/*
 * Shows the current user's received messages. On each resume it marks the previously shown
 * messages read, reloads rows from the message provider newest first, and rebuilds a sectioned
 * list adapter around them. Tapping a row or pressing reply puts the sender and subject into
 * static fields of MessageTabHostActivity and switches to its third tab. Delete, delete-all and
 * the context-menu delete remove provider rows by id, prune the in-memory messages list and
 * rebuild the adapters.
 */
package com.dalbevio.message.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.groups.entity.User;
import com.dalbevio.groups.widget.SeparatedListAdapter;
import com.dalbevio.message.widget.MessageListItem;
import com.dalbevio.message.widget.MessagesAdapter;

import java.util.Iterator;

public class InBoxActivity extends BaseActivity {
	
	/**
	 * These are the column names requested from the provider. Each one is later looked up with
	 * getColumnIndexOrThrow, so a name missing from the result throws IllegalArgumentException.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "content", "create_time", "sender", "title", "is_read", "sender_id"};
	
	private SeparatedListAdapter mListAdapter;
	
	private MessagesAdapter messagesAdapter;
	
	private Button bReply;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bReply = (Button) findViewById(R.id.reply);
		bReply.setVisibility(View.VISIBLE);
		vTitle.setText(getString(R.string.inbox));

		bReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onReply();
			}
		});

		bDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDelete();
			}
		});

		bDeleteAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDeleteAll();
			}
		});
	}

	private void initListViewAdapter() {
		mListAdapter = new SeparatedListAdapter(this);
		ListView listView = getListView();
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(mListAdapter);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message message = (Message) parent.getAdapter().getItem(position);
				// An unread row is flagged read both on the in-memory Message and in the provider
				// row whose id is the message's guid.
				if(message.isRead() == 0){
					ContentValues values = new ContentValues();
					message.setRead(1);
				    values.put("is_read", 1);
					Uri uri = ContentUris.withAppendedId(getIntent().getData(), Long.parseLong(message.getGuid()));	
					//更新当前记录
				    getContentResolver().update(uri, values, null, null);
				}
				User user = new User();
				user.setId(message.sender);
				user.setUserName(message.getSenderName());
				MessageTabHostActivity.subject = message.getTitle();
				MessageTabHostActivity.receipt = user;
				MessageTabHostActivity.tabHost.setCurrentTab(2);
				return;
			}
		});

		listView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {

				// Returning false leaves the long press unconsumed.
				return false;
			}

		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showMultiPanel(false);

		// messages is non-empty here only after an earlier setAdapters built messagesAdapter for
		// it, so this loop marks read whatever the last screen showed before the reload.
		if(messages != null && messages.size() > 0){
			for(Message msg : messagesAdapter.messages){
				if(msg.isRead() == 0){
					ContentValues values = new ContentValues();
				    values.put("is_read", 1);
					Uri uri = ContentUris.withAppendedId(getIntent().getData(), Long.parseLong(msg.getGuid()));	
					//更新当前记录
				    getContentResolver().update(uri, values, null, null);
				}
			}
		}
		
		messages.clear();
		checked.clear();
		
		// With userId 42 the selection becomes "receipt_id=42 and flag = 1", and rows come back in
		// descending _id order.
		String query = "receipt_id=" + SocialraysLbsApplication.userId + " and flag = 1";
		
		Cursor cursor = managedQuery(getIntent().getData(), PROJECTION,query,null, "_id DESC");
		
		if (cursor.getCount() >0) {
			cursor.moveToFirst();
			do {

				int  idColumn = cursor.getColumnIndexOrThrow("_id");
				int  titleColumn = cursor.getColumnIndexOrThrow("title");
				int  contentColumn = cursor.getColumnIndexOrThrow("content");
				int  createTimeColumn = cursor.getColumnIndexOrThrow("create_time");
				int senderColumn = cursor.getColumnIndexOrThrow("sender");//发件人用户名
				int senderIdColumn = cursor.getColumnIndexOrThrow("sender_id");//发件人用户id
				int isReadColumn = cursor.getColumnIndexOrThrow("is_read");
				
				Message message = new Message();
				// A null column leaves the matching Message field unset rather than failing; the
				// guid keeps the row's _id as text for later updates and deletes.
				if (!cursor.isNull(idColumn)) {
					message.setGuid(String.valueOf(cursor.getLong(idColumn)));
				}	
				
				if (!cursor.isNull(titleColumn)) {
					message.setTitle(cursor.getString(titleColumn));
				}
				
				if (!cursor.isNull(isReadColumn)) {
					message.setRead(cursor.getInt(isReadColumn));
				}
				
				if (!cursor.isNull(contentColumn)) {
					message.setContent(cursor.getString(contentColumn));
				}	
				
				if (!cursor.isNull(createTimeColumn)) {
					message.setCreatedTime(cursor.getString(createTimeColumn));
				}	
				
				if (!cursor.isNull(senderColumn)) {
					message.setSenderName(cursor.getString(senderColumn));
				}	
				
				if (!cursor.isNull(senderIdColumn)) {
					message.sender = cursor.getString(senderIdColumn);
				}

				messages.add(message);
			} while (cursor.moveToNext());

		}

		// initListViewAdapter must run before setAdapters, which removes the observer from the
		// existing mListAdapter and clears it.
		initListViewAdapter();

		if (messages.size() == 0) {
			setEmptyView(getString(R.string.no_msg), false);
		} 
	
		setAdapters();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(messagesAdapter != null){
			// Empties the adapter's senderPhotos cache when the screen stops.
			messagesAdapter.senderPhotos.clear();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		MessageListItem view = (MessageListItem) mInfo.targetView;
		switch (item.getItemId()) {
		case R.id.closeOrQuit:
			// The long-pressed message joins the checked list, and onDelete then removes every
			// checked message, including any ticked before the long press.
			checked.add(view.message);		
			onDelete();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	private void onReply() {
		// Only the first checked message is used; with nothing checked the method does nothing.
		if (checked.size() > 0) {
			User user = new User();
			user.setId(checked.get(0).sender);
			user.setUserName(checked.get(0).getSenderName());
			MessageTabHostActivity.subject = checked.get(0).getTitle();
			MessageTabHostActivity.receipt = user;
			MessageTabHostActivity.tabHost.setCurrentTab(2);
			return;
		}
	}

	private void onDelete() {

		if (checked.size() > 0) {
			for (Message message : checked) {
				Uri uri = ContentUris.withAppendedId(getIntent().getData(), Long.parseLong(message.getGuid()));	
				// 删除当前记录
				getContentResolver().delete(uri, null, null);
				// Removes only the first in-memory entry equal to the deleted message, as decided
				// by Message.equals.
				for (Iterator<Message> iterator = messages.iterator();iterator.hasNext();){
					Message ms = iterator.next();
					if(ms.equals(message)){
						iterator.remove();
						break;
					}
				}
			}
			checked.clear();
		}

		showMultiPanel(false);
		
		if (messages.size() == 0) {
			setEmptyView(getString(R.string.no_msg), false);
			setAdapters();
		} else {
			setAdapters();
		}
	}

	private void onDeleteAll() {
		// With no messages nothing happens, the footer included; otherwise each row is deleted
		// from the provider one by one before the list is cleared.
		if (messages.size() > 0) {
			for (Message message : messages) {
				Uri uri = ContentUris.withAppendedId(getIntent().getData(), Long.parseLong(message.getGuid()));
				// 删除当前记录
				getContentResolver().delete(uri, null, null);
			}
			messages.clear();
			showMultiPanel(false);
			setEmptyView(getString(R.string.no_msg), false);
			setAdapters();
		}
	}

	@Override
	public void showMultiPanel(boolean bShow) {
		super.showMultiPanel(bShow);
		if (bShow) {			
			// Reply is enabled at one checked message and disabled at exactly two. At three or
			// more it keeps its last state, so checking a, b and c in turn leaves it disabled.
			if (checked.size() == 2) {
				bReply.setEnabled(false);
			} else if(checked.size() == 1) {
				bReply.setEnabled(true);
			}
		} 
	}

	public void setAdapters() {
		mListAdapter.removeObserver();
		mListAdapter.clear();
		mListAdapter = new SeparatedListAdapter(this);
		if(messages.size() > 0){
			//收件
			messagesAdapter = new MessagesAdapter(mSelectedIconOn,this,checked,messages,true);
			// The section header is the received_msg string followed by the count and a closing
			// parenthesis, so five messages end in "5)".
			mListAdapter.addSection(getString(R.string.received_msg)+messages.size()+")", messagesAdapter);	
		}
		getListView().setAdapter(mListAdapter);
	}
}
