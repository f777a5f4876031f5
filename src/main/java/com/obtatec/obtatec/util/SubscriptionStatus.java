/*
 * Holds the expiration string and package id that checkSubscriptionStatus returns; the no-argument
 * constructor leaves both null.
 */
package com.obtatec.obtatec.util;

public class SubscriptionStatus {
	String expiration;
	String package_id;
	
	
	public SubscriptionStatus() {
		
	}
	
	public SubscriptionStatus(String exp, String pack_id) {
		expiration = exp;
		package_id = pack_id;
	}
	
	public String getExpiration() {
		return expiration;			
	}
	
	public String getPackageId() {
		return package_id;
	}
}
