package com.obtatec.obtatec.host;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host setup: loopj 1.4.4's response Handler holds the app's response handler only weakly, so a
 * garbage collection between the answer and its delivery drops the callbacks (fixed upstream
 * after 1.4.4). The busy test JVM collects often; this keeps the response handler alive while its
 * messages wait, as a device's quiet heap mostly does.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler",
		isInAndroidSdk = false)
public class ShadowResponderHandler {
	@RealObject
	Object realHandler;
	AsyncHttpResponseHandler responder;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) {
		this.responder = responder;
		Shadow.invokeConstructor((Class<Object>) realHandler.getClass(), realHandler,
				ClassParameter.from(AsyncHttpResponseHandler.class, responder));
	}
}
