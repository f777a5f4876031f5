// Stand-in for the Facebook SDK's Request: only the "/me" request, answered with the session's
// signed-in user, or with an error when the session is not open. The answer is posted to the
// main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback == null) {
					return;
				}
				if (session != null && session.isOpened()) {
					callback.onCompleted(session.user, new Response(null));
				} else {
					callback.onCompleted(null, new Response("Session is not open"));
				}
			}
		});
	}
}
