/*
 * Maps a check-in count to a rank through half-open ranges, and a name to a rank by exact,
 * case-sensitive match, returning null instead of throwing when nothing fits.
 */
package com.dalbevio.citywar;

public enum UserRankEnum{
	
	Private (1 , 3),
	Corporal (3, 5),
	Sergeant( 5, 7),
	Lieutenant(7,9),
	Captain(9,11),
	Major(11,13),
	Colonel(13,15),
	MajorGeneral(15,17),
	LieutenantGeneral(17,19),
	General(19, Integer.MAX_VALUE);
	
	private int minCheckins;
	private int maxCheckins;

	UserRankEnum(int minCheckins, int maxCheckins){
		this.minCheckins = minCheckins;
		this.maxCheckins = maxCheckins;
	}


	public int getMinCheckins(){
		return minCheckins;
	}
	public int getMaxCheckins(){
		return maxCheckins;
	}

	/**
	 * Ranges are [min, max) and adjoin, so 3 visits gives Corporal, not Private; counts below 1,
	 * and Integer.MAX_VALUE itself, give null.
	 */
	public static UserRankEnum getRank(int visits){
		for (UserRankEnum rank:UserRankEnum.class.getEnumConstants()){
			if (visits>=rank.getMinCheckins() && visits < rank.getMaxCheckins()){
				return rank;
			}
		}
		return null;
	}
	
	public static UserRankEnum getRank(String name) {
		for (UserRankEnum rank : UserRankEnum.class.getEnumConstants()) {
			if (rank.name().equals(name)) {
				return rank;
			}
		}
		return null;
	}

}
