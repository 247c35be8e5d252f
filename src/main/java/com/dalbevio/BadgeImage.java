/*
 * Maps a zero-based rank index to a badge drawable resource id, filled once in the static
 * initializer: indexes 0 to 8 hold numbered badges and index 9 the unknown badge.
 */
package com.dalbevio;

public class BadgeImage {
	public static int[] BadgeOfRank = new int[10];

	static {

		BadgeOfRank[0] = R.drawable.badge_1_96x96;
		BadgeOfRank[1] = R.drawable.badge_2_96x96;
		BadgeOfRank[2] = R.drawable.badge_3_96x96;
		BadgeOfRank[3] = R.drawable.badge_4_96x96;
		BadgeOfRank[4] = R.drawable.badge_5_96x96;
		BadgeOfRank[5] = R.drawable.badge_6_96x96;
		BadgeOfRank[6] = R.drawable.badge_7_96x96;
		BadgeOfRank[7] = R.drawable.badge_8_96x96;
		BadgeOfRank[8] = R.drawable.badge_9_96x96;
		BadgeOfRank[9] = R.drawable.badge_unknown;
		

	}
	
}
