/*
 * A list screen base that requests an indeterminate progress feature, loads its layout and shows a
 * loading message until a subclass provides content. setEmptyView replaces the holder's contents
 * with an empty-state layout, whose buttons switch tabs or are hidden. The AnimationListener
 * methods and updateSelected do nothing here, leaving subclasses to override them.
 */
package com.dalbevio.groups.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalbevio.R;

/**
 * Base list activity that shows a loading view until its content arrives,
 * and can replace the list with an empty view.
 */
public class LoadableListActivityWithView extends ListActivity implements AnimationListener {

    // UI Components
    private ProgressBar mEmptyProgress;
    private TextView mEmptyText;
    private ViewGroup mLayoutEmpty;    
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.loadable_list_activity_with_view);

		// find views
        mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        
		// setup loading view
		setLoadingView();		
	}
	
    /**
     * If there are no results, we will show a helpful message.
     */
	public void setEmptyView(String message, boolean isMe){
		
		LayoutInflater inflater = LayoutInflater.from(LoadableListActivityWithView.this);
		
		// Inflated anew on each call and attached below with FILL_PARENT in both directions.
		mLayoutEmpty = (ScrollView) inflater.inflate(
		        R.layout.groups_empty, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mLayoutEmpty.setLayoutParams(params);
	    // A null message keeps the text from the layout.
	    if(message != null){
	    	TextView noGroups = (TextView)mLayoutEmpty.findViewById(R.id.noGroups);
	    	noGroups.setText(message);
	    }
	    
	    Button bJoinGroup = (Button)mLayoutEmpty.findViewById(R.id.joinGroup);
	    Button bCreateGroup = (Button)mLayoutEmpty.findViewById(R.id.createGroup);
	    
	    if(isMe){
	    	bCreateGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tab index 3 is used for creating a group and index 2 for joining one.
					GroupsActivity.tabHost.setCurrentTab(3);
				}				
			});
	    	bJoinGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupsActivity.tabHost.setCurrentTab(2);
				}				
			});
	    }else{
	    	// INVISIBLE hides the buttons but keeps their space in the layout.
	    	bCreateGroup.setVisibility(View.INVISIBLE);
	    	bJoinGroup.setVisibility(View.INVISIBLE);
	    }
	    
	    LinearLayout loadableListHolder = (LinearLayout) findViewById(R.id.loadableListHolder);
	    // Removes whatever the holder contained, so only the empty layout remains.
	    loadableListHolder.removeAllViews();
		loadableListHolder.addView(mLayoutEmpty);
	}

    /**
     * Show a "loading" view (usually a progress spinner)
     */
    public void setLoadingView() {
        mEmptyProgress.setVisibility(View.VISIBLE);
        mEmptyText.setText(R.string.loading);
    }

    public int getNoSearchResultsStringId() {
        return R.string.no_search_results;
    }
    
    /**
     * Does nothing here; JoinGroupActivity uses its own three-argument overload.
     */
    public void updateSelected(RelativeLayout view, boolean newSelected) {
	    
	}
    
    @Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {}
				
}
