/*
 * A list row view that keeps the Conversation it shows in a public field, which whoever binds the
 * row fills in; the constructor only passes the inflation arguments on.
 */
package com.dalbevio.chat.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalbevio.groups.entity.Conversation;

/**
 * Row of conversation_item; it keeps the conversation it shows.
 */
public class ConversationItem extends RelativeLayout {

	public Conversation conversation;

	public ConversationItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
