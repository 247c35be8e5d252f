/*
 * Shows one user's check-in ranking for each place they have visited, as a total count above a
 * list with one row per place. preExecute sets the layout and stores the application object, and
 * backgroundLoad needs that object's cookie, so preExecute has to run before it. backgroundLoad
 * fetches the user's report map into userCheckinReport. postExecute then reads "totalCheckins"
 * from that map for the header and builds PlaceItemAdaptor. The adapter reads the same map's
 * "userPlaces" list to fill each row.
 */
package com.dalbevio.places;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevio.BadgeImage;
import com.dalbevio.R;
import com.dalbevio.SlowLoadingActivity;
import com.dalbevio.android.util.WebServiceUtil;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.citywar.UserRankEnum;
import com.dalbevio.utils.Utils;

import common.util.JacksonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class UserPlaceRankListActivity extends SlowLoadingActivity
{
    /**
     * Holds the seven child views of one row so that a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder
    {
        TextView lastCheckin;
        TextView level;
        TextView name;
        TextView offsites;
        TextView onsites;
        TextView rank;
        ImageView rankImage;
    }

    /**
     * Static, and set only in postExecute; getView uses it, so rows can only be built after
     * postExecute has run.
     */
    private static LayoutInflater inflater;
    private BaseAdapter dataAdaptor;
    /**
     * Null until backgroundLoad stores the server response, and left as it was if that request
     * throws.
     */
    private HashMap<String, Object> userCheckinReport = null;
    private SocialraysLbsApplication application;

    /**
     * Do heavy lifting in background thread.
     */
    @Override
    protected void backgroundLoad()
    {
        // The user id comes from the "guid" intent extra; if the extra is absent, string
        // concatenation puts the text "null" into the query.
        String userId = getIntent().getStringExtra("guid");
        // get request
        try
        {
            // If preExecute has not set application, the NullPointerException here is caught below
            // and the report keeps its earlier value.
            setUserCheckinReport(WebServiceUtil.get("/checkin/my-report?user-id=" + userId, application.getCookie()));
        }
        catch (Exception e)
        {
            // Failures are only logged, and postExecute still runs its rendering on whatever
            // report is stored.
            e.printStackTrace();
        }
    }

    @Override
    protected void preExecute()
    {
        setContentView(R.layout.user_place_rank_list);
        application = (SocialraysLbsApplication) getApplication();
    }

    @Override
    protected void postExecute()
    {
        inflater = LayoutInflater.from(this);
        TextView totalCheckins = (TextView) findViewById(R.id.UserPlaceRankTotalCheckins);
        Object checkins = JacksonUtil.get(this.userCheckinReport, new String[] {"totalCheckins"});
        // The count is shown only when it parses as a positive int: "12" gives "Total Check-Ins:
        // 12", while null or "0" gives 0; a non-numeric value throws NumberFormatException here.
        if (checkins != null && Integer.parseInt(checkins.toString()) > 0)
        {
            totalCheckins.setText("Total Check-Ins: " + checkins);
        }
        else
        {
            totalCheckins.setText("Total Check-Ins: 0");
        }

        ListView v = (ListView) findViewById(R.id.UserPlaceRankListView);
        // The adapter copies its list and total from the report once, in its constructor, so a
        // later setUserCheckinReport does not change the rows shown.
        dataAdaptor = new PlaceItemAdaptor(this);
        v.setAdapter(dataAdaptor);
        v.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });
    }

    public void setUserCheckinReport(HashMap<String, Object> userCheckinReport)
    {
        this.userCheckinReport = userCheckinReport;
    }

    public HashMap<String, Object> getUserCheckinReport()
    {
        return userCheckinReport;
    }


    /**
     * Each row holds one element of the report's "userPlaces" list, which is read as a map of
     * name, totalOnsites, totalCheckins, level, rank and lastCheckin.
     */
    class PlaceItemAdaptor extends BaseAdapter
    {
        private List<Object> places;
        private Object checkins;

        public PlaceItemAdaptor(UserPlaceRankListActivity parent)
        {
            HashMap<String, Object> temp = parent.getUserCheckinReport();
            places = JacksonUtil.getList(temp, "userPlaces");
            checkins = JacksonUtil.get(temp, new String[] {"totalCheckins"});
        }

        public int getCount()
        {
            // The list stays empty when the overall total is missing or not positive, even if
            // userPlaces has entries; otherwise every place is shown.
            if (checkins != null && Integer.parseInt(checkins.toString()) > 0)
            {
                return places.size();
            }
            return 0;
        }

        /**
         * Returns the position itself rather than the place entry, so callers must index places
         * themselves.
         */
        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A null convertView means a new row that needs inflating; otherwise the holder stored
            // in its tag is reused.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.user_place_rank_list_item, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.UPRPlaceName);
                holder.onsites = (TextView) convertView.findViewById(R.id.UPROnsites);
                holder.offsites = (TextView) convertView.findViewById(R.id.UPROffsites);
                holder.level = (TextView) convertView.findViewById(R.id.UPRLevel);
                holder.rank = (TextView) convertView.findViewById(R.id.UPRRank);
                holder.rankImage = (ImageView) convertView.findViewById(R.id.UPRImage);
                holder.lastCheckin = (TextView) convertView.findViewById(R.id.UPRLastCheckin);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }


            // place getItem(position) into the view
            Object report = places.get(position);
            holder.name.setText(JacksonUtil.getString(report, "name"));
            holder.onsites.setText(new StringBuilder().append(JacksonUtil.getString(report, "totalOnsites")).toString());
            // Off-site check-ins are derived as total minus on-site, for example 10 check-ins with
            // 4 on-site shows 6.
            holder.offsites.setText("" + (JacksonUtil.getLong(report, new String[] {"totalCheckins"}) - JacksonUtil
                    .getLong(report, new String[] {"totalOnsites"})));
            holder.level.setText(JacksonUtil.getString(report, "level") == null ? "N/A" : JacksonUtil.getString(report,
                    "level"));
            Object rankValue = JacksonUtil.get(report, "rank");
            holder.rank.setText(rankValue == null ? "N/A" : rankValue.toString());
            // The rank text is mapped through UserRankEnum.getRank, and that constant's ordinal
            // indexes BadgeImage.BadgeOfRank, so the array needs one drawable id per enum constant
            // in declaration order. Visibility is set in both branches because a recycled row may
            // still show the previous row's badge.
            if (rankValue != null)
            {
                holder.rankImage.setVisibility(View.VISIBLE);
                holder.rankImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    BadgeImage.BadgeOfRank[UserRankEnum.getRank(rankValue.toString()).ordinal()]));
            }
            else
            {
                holder.rankImage.setVisibility(View.INVISIBLE);
            }
            try
            {
                // lastCheckin is parsed as ISO 8601 and reformatted as abbreviated month, day,
                // year and 24-hour time; a missing value shows the space-padded "N/A".
                holder.lastCheckin.setText(JacksonUtil.getString(report, "lastCheckin") == null ? "N/A          "
                        : new SimpleDateFormat("MMM d, yyyy HH:mm:ss").format(Utils.parseISO8601String(JacksonUtil
                                .getString(report, "lastCheckin"))));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            return convertView;
        }

    }
}
