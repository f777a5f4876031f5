/*
 * Holds one leaderboard entry, with position and points kept as display strings and badge counts
 * kept as ints.
 */
package com.obtatec.obtatec.adapters;

import java.util.Locale;

public class RankingData
{
	public String position;
	public String name;
	public String level;
	public String points;
	public String countryCode;
	public boolean me;
	public int bronze;
	public int silver;
	public int golden;

	/**
	 * Leaves countryCode null and all badge counts at zero, so getFlagImageName needs the longer
	 * constructor.
	 */
	public RankingData(String position, String level, String points, String name, boolean me)
	{
		this.position = position;
		this.level = level;
		this.points = points;
		this.name = name;
		this.me = me;
	}

	public RankingData(String position, String level, String points, String name, boolean me, String cCode, int nBronze, int nSilver, int nGolden)
	{
		this.position = position;
		this.level = level;
		this.points = points;
		this.name = name;
		this.me = me;
		this.countryCode = cCode;
		this.bronze = nBronze;
		this.silver = nSilver;
		this.golden = nGolden;
	}

	public String getFlagImageName() {
		String res = "flag_";

		// Locale.US keeps lowercasing independent of the device locale; "EN-US" becomes
		// flag_en_us.
		res += this.countryCode.toLowerCase(Locale.US).replace("-", "_");

		return res;
	}
}
