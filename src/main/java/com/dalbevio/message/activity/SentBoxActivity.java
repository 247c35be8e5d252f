/*
 * Lists the current user's sent messages and deletes them. On each resume it queries the intent's
 * content URI for rows where sender_id is the current user and flag is 0, converts each row to a
 * Message in the inherited messages list, and rebuilds the sectioned adapter. The delete button,
 * the delete-all button and the context-menu item all delete rows by appending the message id to
 * that URI, drop them from the cached list, and then rebuild the adapters. The inherited checked
 * list carries selected messages into onDelete, which clears it afterwards.
 */
package com.dalbevio.message.activity;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.groups.widget.SeparatedListAdapter;
import com.dalbevio.message.widget.MessageListItem;
import com.dalbevio.message.widget.MessagesAdapter;

import java.util.Iterator;

public class SentBoxActivity extends BaseActivity {

	private static final String[] PROJECTION = new String[] { "_id",
		"content", "create_time",
		"receipt", "title" };
	private SeparatedListAdapter mListAdapter;
	
	private MessagesAdapter messagesAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		
		vTitle.setText(getString(R.string.title_sent_box));
		homeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDelete();
			}
		});
		bDeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteAll();
			}
		});
		application = (SocialraysLbsApplication) getApplication();
	}
	
	/**
	 * Must run before setAdapters, which calls removeObserver on the existing mListAdapter.
	 * Returning false from the long-click listener leaves the event unconsumed, so the registered
	 * context menu can still open.
	 */
	private void initListViewAdapter() {
		mListAdapter = new SeparatedListAdapter(this);		
		ListView listView = getListView();
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(mListAdapter);
		this.registerForContextMenu(listView);
		listView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				return false;
			}
		});
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		showMultiPanel(false);
		
		// Both lists are cleared first because the query below refills them from scratch on every
		// resume.
		messages.clear();
		checked.clear();

		String where = "sender_id=" + application.getCurrentUserId() + " and flag = 0";
		// managedQuery ties the cursor's lifecycle to the activity. Ordering by _id descending
		// puts the highest ids first.
		Cursor cursor = managedQuery(getIntent().getData(), PROJECTION, where,
				null, "_id DESC");

		// An empty result skips the loop, so messages stays empty and the empty view is shown
		// below.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {

				int idxId = cursor.getColumnIndexOrThrow("_id");
				int idxTitle = cursor.getColumnIndexOrThrow("title");
				int idxContent = cursor.getColumnIndexOrThrow("content");				
				int idxCreateTime = cursor.getColumnIndexOrThrow("create_time");
				int idxReceipt = cursor.getColumnIndexOrThrow("receipt");
						
				Message message = new Message();				
				// A null column leaves that Message field unset. The numeric _id is stored as a
				// string guid, so 42 becomes "42", and onDelete parses it back to append /42 to
				// the URI.
				if(!cursor.isNull(idxId))
					message.setGuid(String.valueOf(cursor.getLong(idxId)));
				if(!cursor.isNull(idxTitle))
					message.setTitle(cursor.getString(idxTitle));
				if(!cursor.isNull(idxContent))
					message.setContent(cursor.getString(idxContent));				
				if(!cursor.isNull(idxCreateTime))
					message.setCreatedTime(cursor.getString(idxCreateTime));
				if(!cursor.isNull(idxReceipt))
					message.setReceiptName(cursor.getString(idxReceipt));
				
				messages.add(message);
				
			} while (cursor.moveToNext());
		}

		initListViewAdapter();
		
		if (messages.size() == 0) {
			setEmptyView(getString(R.string.no_sent_message), false);
		}

		setAdapters();

	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		// The cast holds because MessagesAdapter inflates every row as a MessageListItem.
		MessageListItem mli = (MessageListItem) info.targetView;

		switch (aItem.getItemId()) {
		case R.id.closeOrQuit:
			// The long-pressed message is added to any already-checked ones, so onDelete removes
			// all of them together.
			checked.add(mli.message);
			onDelete();
			break;
		}

		return super.onContextItemSelected(aItem);
	}

	private void onDelete() {
		// With nothing checked, no rows are deleted; the panel is still hidden and the list
		// rebuilt.
		if (checked.size() > 0) {
			for (Message e : checked) {
				Uri noteUri = ContentUris.withAppendedId(getIntent().getData(),
						Long.parseLong(e.getGuid()));
				getContentResolver().delete(noteUri, null, null);
				// remove cached messages
				for (Iterator<Message> iterator = messages.iterator(); iterator
						.hasNext();) {
					Message temp = iterator.next();
					// This relies on Message.equals, and the break removes only the first matching
					// cached entry.
					if (temp.equals(e)) {
						iterator.remove();
						break;
					}

				}
			}
			// Clearing prevents the same messages from being deleted again on the next call.
			checked.clear();
		}

		showMultiPanel(false);
		if (messages.size() == 0) {
			setEmptyView(getString(R.string.no_sent_message), false);
			setAdapters();
		} else {
			setAdapters();
		}

	}

	private void onDeleteAll() {
		if (messages.size() > 0) {
			for (Message e : messages) {
				Uri noteUri = ContentUris.withAppendedId(getIntent().getData(),
						Long.parseLong(e.getGuid()));
				getContentResolver().delete(noteUri, null, null);
			}
			// The list is cleared only after the loop, because removing items while the for-each
			// iterates would throw ConcurrentModificationException.
			messages.clear();
			
			showMultiPanel(false);
			setEmptyView(getString(R.string.no_sent_message), false);
			setAdapters();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Builds a new SeparatedListAdapter on each call. For 3 messages, the section header is the
	 * send_message string followed by "3)". Passing false for isInbox means no photo loading
	 * starts and rows show the recipient name.
	 */
	public void setAdapters() {
		mListAdapter.removeObserver();
		mListAdapter.clear();
		mListAdapter = new SeparatedListAdapter(this);

		if (messages.size() > 0) {
			messagesAdapter = new MessagesAdapter( mSelectedIconOn, this, checked, messages, false);
			mListAdapter.addSection(
					getString(R.string.send_message)
							+ messages.size() + ")",
					messagesAdapter);
		}
		getListView().setAdapter(mListAdapter);

	}
}
