/*
 * Groups the ten ranks of UserRankEnum into three levels, each with a user limit; getLevel finds a
 * rank's level by asking each level, in declaration order, whether its rank list contains that
 * rank.
 */
package com.dalbevio.citywar;

public enum UserLevelEnum{
	
	/**
	 * Integer.MAX_VALUE leaves the Soldier level effectively without a user limit.
	 */
	Soldier( Integer.MAX_VALUE, UserRankEnum.Private, UserRankEnum.Corporal, UserRankEnum.Sergeant),
	Officer(6, UserRankEnum.Lieutenant, UserRankEnum.Captain, UserRankEnum.Major, UserRankEnum.Colonel),
	General(3, UserRankEnum.MajorGeneral, UserRankEnum.LieutenantGeneral, UserRankEnum.General);
	
	private int maxNumOfUsers;
	private UserRankEnum[] ranks;

	UserLevelEnum(int maxNumOfUsers, UserRankEnum... ranks){
		this.maxNumOfUsers = maxNumOfUsers;
		this.ranks = ranks;
	}


	/**
	 * @return the ranks 
	 */
	public UserRankEnum[] getRanks() {
		return ranks;
	}

	/**
	 * @return the maxNumOfUsers 
	 */
	public int getMaxNumOfUsers() {
		return maxNumOfUsers;
	}

	public boolean hasRank(UserRankEnum rank) {
		for (UserRankEnum r : ranks) {
			if (r.equals(rank)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every rank appears in exactly one level, so this returns null only for a null rank; for
	 * example, Captain yields Officer.
	 */
	public static UserLevelEnum getLevel(UserRankEnum rank) {
		for (UserLevelEnum level : UserLevelEnum.class.getEnumConstants()) {
			if (level.hasRank(rank)) {
				return level;
			}
		}
		return null;
	}
}
