// Stand-in for the app's billing Security class: only the public key handed to IabHelper, here a
// placeholder, since the stand-in store signs nothing.
package com.obtatec.obtatec.util;

public class Security {
	public static String getIabKey() {
		return "IAB_PUBLIC_KEY_PLACEHOLDER";
	}
}
