/*
 * Contract for turning a restaurant's name, position and optional contact data into its business
 * reviews.
 */
package com.dalbevio.android.yelp;

import com.dalbevio.android.yelp.domain.RestaurantParameter;
import com.dalbevio.android.yelp.domain.YelpBusiness;

/**
 * Looks a restaurant up on Yelp. Returns null when nothing is found.
 */
public interface IYelpReviewFetcher {
    public YelpBusiness fetchRestaurants(RestaurantParameter p);
}
