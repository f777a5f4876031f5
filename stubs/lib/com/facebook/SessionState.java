// Stand-in for the Facebook SDK's SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED
}
