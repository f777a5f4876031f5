// Stand-in for the Facebook SDK's Session. There is no Facebook login: opening a session signs in
// the user a test supplied with signInAs() (used once), otherwise the login fails and the session
// closes. The status callback is posted to the main looper, as the real login answers later.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;
	private static GraphUser nextUser;

	private SessionState state = SessionState.CREATED;
	GraphUser user;

	public Session(Context context) {
	}

	/** Test hook: the user who signs in when a session is next opened. */
	public static synchronized void signInAs(GraphUser user) {
		nextUser = user;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Nothing is ever saved into the state bundle, so there is no session to restore. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI) {
			session.open(callback);
		}
		return session;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	/** No login activity is ever started, so no result belongs to the session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED_LOGIN_FAILED;
	}

	private void open(final StatusCallback callback) {
		synchronized (Session.class) {
			user = nextUser;
			nextUser = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Exception exception = null;
				if (user != null) {
					state = SessionState.OPENED;
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new Exception("Facebook login failed: no user signed in");
				}
				if (callback != null) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}
}
