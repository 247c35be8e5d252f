package com.dalbevio;

/**
 * Indexes 0 to 8 hold the ranked badges in order; index 9 holds badge_unknown.
 */
public class BadgeImage {
	public static int[] BadgeOfRank = new int[10];

	static {

		BadgeOfRank[0] = R.drawable.first;
		BadgeOfRank[1] = R.drawable.second;
		BadgeOfRank[2] = R.drawable.third;
		BadgeOfRank[3] = R.drawable.forth;
		BadgeOfRank[4] = R.drawable.fifth;
		BadgeOfRank[5] = R.drawable.sixth;
		BadgeOfRank[6] = R.drawable.seventh;
		BadgeOfRank[7] = R.drawable.eighth;
		BadgeOfRank[8] = R.drawable.ninth;
		BadgeOfRank[9] = R.drawable.badge_unknown;
		

	}
	
}
