/*
 * Builds a query string from the RestaurantParameter, sends one GET to Yelp's search URL and reads
 * the JSON with JacksonUtil. Only the first business in the reply is used. Each of its reviews is
 * copied into a Review with user name, excerpt, rating and date. The returned YelpBusiness holds
 * just that review list; all its other fields stay unset for the caller to fill.
 */
package com.dalbevio.android.yelp;

import android.util.Log;

import com.dalbevio.android.yelp.domain.RestaurantParameter;
import com.dalbevio.android.yelp.domain.YelpBusiness;
import com.dalbevio.beans.Review;
import com.dalbevio.utils.Utils;

import common.util.JacksonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Finds the nearest business matching the name (within a mile) with Yelp's review search and
 * returns its review excerpts. Any failure, or no business, gives null.
 */
public class YelpReviewFetcher implements IYelpReviewFetcher {

    private static final String TAG = "YelpReviewFetcher";

    private static final String SEARCH_URL = "http://api.yelp.com/business_review_search";

    public YelpBusiness fetchRestaurants(RestaurantParameter p) {
        try {
            // Name and address are URL-encoded, while the coordinates go in as plain double text,
            // e.g. term=Cafe+Rose&lat=37.5&long=-122.1. limit=1 asks for at most one business.
            String url = SEARCH_URL
                + "?term=" + URLEncoder.encode(p.getName(), "UTF-8")
                + "&lat=" + p.getLatitude()
                + "&long=" + p.getLongtitude()
                + "&radius=1&limit=1";
            if (p.getPhone() != null) {
                // Only the digits are sent, e.g. "(415) 555-0100" becomes 4155550100. A phone with
                // no digits adds no parameter.
                String digits = p.getPhone().replaceAll("[^0-9]", "");
                if (!Utils.isEmpty(digits)) {
                    url += "&phone=" + digits;
                }
            }
            if (!Utils.isEmpty(p.getAddress())) {
                url += "&location=" + URLEncoder.encode(p.getAddress(), "UTF-8");
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(url));
            String json = EntityUtils.toString(response.getEntity(), "UTF-8");
            // A non-200 reply gives null, the same result as no business.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.w(TAG, "Yelp search failed: " + response.getStatusLine());
                return null;
            }

            HashMap<String, Object> result = JacksonUtil.fromJson(json, JacksonUtil.getTypeRef());
            List<Object> businesses = JacksonUtil.getList(result, "businesses");
            if (businesses == null || businesses.isEmpty()) {
                return null;
            }

            List<Review> reviews = new ArrayList<Review>();
            // A business without a reviews list gives an empty review list, not null.
            List<Object> yelpReviews = JacksonUtil.getList(businesses.get(0), "reviews");
            if (yelpReviews != null) {
                for (Object o : yelpReviews) {
                    Review review = new Review();
                    review.setUserName(JacksonUtil.getString(o, "user_name"));
                    review.setTextExcerpt(JacksonUtil.getString(o, "text_excerpt"));
                    review.setRating(JacksonUtil.getDouble(o, null, "rating"));
                    review.setDate(JacksonUtil.getDate(o, "yyyy-MM-dd", "date"));
                    reviews.add(review);
                }
            }

            YelpBusiness business = new YelpBusiness();
            business.setReviews(reviews);
            return business;
        } catch (Exception e) {
            // Any exception from encoding, the network or parsing ends here and is logged as a
            // warning; callers only ever see null.
            Log.w(TAG, "Yelp search failed", e);
            return null;
        }
    }
}
