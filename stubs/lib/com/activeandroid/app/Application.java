// Stand-in for ActiveAndroid's Application: the app's Application class, which opens the
// database and creates the model tables when the process starts.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
