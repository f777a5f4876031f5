// Stand-in for ActiveAndroid's ActiveAndroid class: holds the open SQLite database, creates the
// tables of the models named in the manifest, and wraps the database's transactions.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public final class ActiveAndroid {
	private static SQLiteDatabase database;

	private ActiveAndroid() {
	}

	/**
	 * Opens the database named by the AA_DB_NAME meta-data and creates the tables of the
	 * comma-separated model classes in AA_MODELS. Replaces any database opened before.
	 */
	public static void initialize(Context context) {
		Bundle metaData;
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		database = context.openOrCreateDatabase(metaData.getString("AA_DB_NAME"),
				Context.MODE_PRIVATE, null);
		for (String name : metaData.getString("AA_MODELS").split(",")) {
			try {
				// Not initialized here: a model's static fields may already query its table.
				Class<?> type = Class.forName(name.trim(), false, context.getClassLoader());
				database.execSQL(Model.createTableSql(type));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static SQLiteDatabase getDatabase() {
		return database;
	}

	public static void beginTransaction() {
		database.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public static void endTransaction() {
		database.endTransaction();
	}
}
