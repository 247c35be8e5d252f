/*
 * Binds Message entries to message_list_item rows in one of two modes. In inbox mode it registers
 * an observer on the application's RemoteResourceManager and schedules a runnable that requests
 * each missing sender resource, one message every 150 ms. When the manager notifies,
 * notifyDataSetChanged is posted, so getView decodes the now-available photos into senderPhotos.
 * In sent mode the photo is hidden and the recipient name is shown. The checked list is shared
 * with the activity and marks selected rows, and removeObserver must be called before the adapter
 * is replaced so the runnable and observer stop.
 */
package com.dalbevio.message.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.ProfileActivity;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.widget.BaseListAdapter;
import com.dalbevio.groups.widget.ObservableAdapter;
import com.dalbevio.message.activity.BaseActivity;
import com.dalbevio.utils.RemoteResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class MessagesAdapter extends BaseListAdapter<Message> implements
		ObservableAdapter{

	private LayoutInflater mInflater;
	private int mLayoutToInflate;
	private BaseActivity activity;
	private int mLoadedPhotoIndex;
	private Handler mHandler;
	private RemoteResourceManager mRrm;
	private RemoteResourceManagerObserver mResourcesObserver;

	public SocialRaysList<com.dalbevio.groups.entity.Message> messages;
	public SocialRaysList<com.dalbevio.groups.entity.Message> mChecked;
	public HashMap<String, Bitmap> senderPhotos =new HashMap<String ,Bitmap>();
	private Drawable mSelectedIconOn;
	private boolean isInbox=true;

	public MessagesAdapter(Context context,
			SocialRaysList<com.dalbevio.groups.entity.Message> messages,int object) {
		super(context);
		setList(messages);
	}

	public MessagesAdapter(Context context, int layoutToInflate) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
		this.mLayoutToInflate = layoutToInflate;
	}

	/**
	 * The field initializer for mRunnableLoadPhotos runs before this body, so it is non-null when
	 * posted below.
	 */
	public MessagesAdapter(Drawable mSelectedIconOn,
			BaseActivity activity,SocialRaysList<com.dalbevio.groups.entity.Message> checked , 
			SocialRaysList<com.dalbevio.groups.entity.Message> messages,boolean isInbox) {
		super(activity);
		
		this.activity = activity;
		this.mInflater = LayoutInflater.from(activity);
		this.mLayoutToInflate = R.layout.message_list_item;
		this.messages = messages;
		this.mSelectedIconOn = mSelectedIconOn;
		this.mChecked=checked;
		this.isInbox=isInbox;
		
		if(isInbox){
			mHandler = new Handler();
			SocialraysLbsApplication app = (SocialraysLbsApplication) this.activity.getApplication();
			mRrm = app.getRemoteResourceManager();
			mLoadedPhotoIndex = 0;
			mResourcesObserver = new RemoteResourceManagerObserver();
			mRrm.addObserver(mResourcesObserver);
			
			// Loading starts on the next loop pass, and only when there is at least one message.
			if (messages != null && messages.size() > 0) {
				mHandler.postDelayed(mRunnableLoadPhotos, 0);
			}
		}
		
		
	}

	/**
	 * For sent-mode adapters both mHandler and mResourcesObserver are null, so this does nothing.
	 */
	public void removeObserver() {
		// the handler only exists for inbox adapters
		if (mHandler != null && mRunnableLoadPhotos != null) {
			mHandler.removeCallbacks(mRunnableLoadPhotos);
		}
		if (mResourcesObserver != null) {
			mRrm.deleteObserver(mResourcesObserver);
		}
	}

	private Runnable mRunnableLoadPhotos = new Runnable() {
		public void run() {
			// The count is re-read on each pass and the index only grows, so each position is
			// requested once. Ten messages take about 1.5 s to walk through.
			if (mLoadedPhotoIndex < MessagesAdapter.this.getCount()) {
				Message message = MessagesAdapter.this
						.getItem(mLoadedPhotoIndex++);

				// Resources that already exist are not requested again.
				if (!mRrm.exists(message.sender))
					mRrm.request(message.sender);
				mHandler.postDelayed(mRunnableLoadPhotos,
						150L);
			}
		}
	};

	public int getCount() {
		return ((messages != null) ? messages.size() : 0);
	}

	public Message getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		// The guid must be a decimal long, as SentBoxActivity stores from _id; otherwise
		// Long.parseLong throws NumberFormatException.
		return Long.parseLong(messages.get(position).getGuid());
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call; convertView is not reused.
		View view = mInflater.inflate(this.mLayoutToInflate, null);

		MessageListItem mli = (MessageListItem) view;

		mli.bindViewInit(activity, true);

		com.dalbevio.groups.entity.Message message = messages.get(position);
		mli.message = message;

		ImageView selected = (ImageView) mli.findViewById(R.id.selected);
		// Membership uses contains on the shared checked list. Unselected rows keep the layout's
		// default icon.
		mli.mSelected = this.mChecked.contains(message);

		if (mli.mSelected) {
			selected.setImageDrawable(mSelectedIconOn);
		}

		TextView sender = (TextView) view.findViewById(R.id.sender);
		if(isInbox){
			ImageView iv = (ImageView) mli.findViewById(R.id.photo);
			// The cache is keyed by sender. If the stream is still null, nothing is cached, so a
			// later getView triggered by the observer retries.
			if(senderPhotos.get(message.sender) == null){					// photo bitmap cache
				InputStream is;
				try {
					is = mRrm.getInputStream(message.sender, 0);
					if(is != null){
						BitmapFactory.Options options = new BitmapFactory.Options();
						// inSampleSize 2 decodes at half the width and height, about a quarter of
						// the pixels, using a 16 KB temporary buffer.
						options.inTempStorage = new byte[16*1024];
						options.inSampleSize=2;	
						Bitmap photo = BitmapFactory.decodeStream(is, null, options);
						is.close();
						senderPhotos.put(message.sender, photo);
						iv.setImageBitmap(photo);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				iv.setImageBitmap(senderPhotos.get(message.sender));
			}
			iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// This assumes the photo view's direct parent is the MessageListItem holding
					// the message.
					MessageListItem temp = (MessageListItem) v.getParent();
					Intent i = new Intent();
					i.putExtra("user", temp.message.sender);
					i.putExtra("groupType", "PRIVATE");
					i.setClass(MessagesAdapter.this.activity, ProfileActivity.class);
					MessagesAdapter.this.activity.startActivity(i);
				}
			});
			
			sender.setText(message.getSenderName());
		}else{
			ImageView iv = (ImageView) mli.findViewById(R.id.photo);
			iv.setVisibility(View.GONE);
			sender.setText(message.getReceiptName());
		}
		
		TextView content = (TextView) mli.findViewById(R.id.content);
		content.setText(message.getContent());
		
		TextView sendTime = (TextView) mli.findViewById(R.id.sendTime);
		// createdTime must be a millisecond count string; for example, "0" renders the epoch in
		// the local format.
		sendTime.setText(new Date(Long.parseLong(message.getCreatedTime())).toLocaleString());
		
		TextView title = (TextView) mli.findViewById(R.id.title);
		title.setText(message.getTitle());
		
		if(isInbox){
			sender.setText(message.getSenderName());
			// Unread messages, where isRead() is 0, get bold sender, time and title.
			if (message.isRead() == 0) {
				sender.setTypeface(Typeface.DEFAULT_BOLD);
				sendTime.setTypeface(Typeface.DEFAULT_BOLD);
				title.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}else{
			sender.setText(message.getReceiptName());
		}
		
		return view;
	}

	public void removeItem(int position) throws IndexOutOfBoundsException {
		messages.remove(position);
		// Invalidated rather than merely changed, after dropping the entry; an out-of-range
		// position throws IndexOutOfBoundsException.
		notifyDataSetInvalidated();
	}

	private class RemoteResourceManagerObserver implements Observer {
		public void update(Observable observable, Object data) {
			// update may arrive on whatever thread notifies the manager. Posting to mHandler runs
			// notifyDataSetChanged on the thread that built the adapter.
			mHandler.post(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}
}
