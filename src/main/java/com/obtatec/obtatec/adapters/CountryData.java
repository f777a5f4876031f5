package com.obtatec.obtatec.adapters;

import java.util.Locale;

// Custom structure for single country data
public class CountryData {

	// ISO code of the country
	public String countryCode;
	
	// english name of the country
	public String countryName;
	
	// intializes data
	public CountryData(String cCode, String cName) {
		countryCode = cCode;
		countryName = cName;
	}
	
	// returns the name of the flag image for the country
	public String getFlagImageName() {
		String res = "flag_";
		// Locale.US keeps lowercasing the same on every device locale. Hyphens become underscores
		// because resource names cannot contain them, so "EN-GB" gives "flag_en_gb".
		return res + countryCode.toLowerCase(Locale.US).replace("-","_");
	}
	
}
