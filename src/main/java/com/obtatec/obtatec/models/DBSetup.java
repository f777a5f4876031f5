/*
 * Clears and seeds the ActiveAndroid tables. clearDb deletes every row of four model tables, and
 * seedDb inserts a VERSION setting of "1" only when no such row exists.
 */
package com.obtatec.obtatec.models;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

public class DBSetup {
	public static void clearDb() {
		new Delete().from(Settings.class).execute();
		new Delete().from(WordsList.class).execute();
		new Delete().from(MemoWord.class).execute();
		new Delete().from(Training.class).execute();
	}
	
	public void seedDb() {
		List<Settings> versions = new Select()
			    .from(Settings.class)
			    .where("Name = ?", "VERSION").execute();
		
		// Running seedDb again leaves an existing VERSION row untouched.
		if(versions.isEmpty()) {
			Settings v = new Settings();
			v.name = "VERSION";
			v.value = "1";
			v.save();
		}
	}
}
