// Stand-in for ActiveAndroid's Select: starts a "SELECT * FROM table ..." query.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	public From from(Class<? extends Model> table) {
		return new From(table, false);
	}
}
