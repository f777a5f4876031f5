// Stand-in for ActiveAndroid's From: the rest of a Select or Delete (where with ? values bound as
// strings, orderBy, limit), run on the database ActiveAndroid opened.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
	private final Class<? extends Model> table;
	private final boolean delete;
	private String where;
	private String[] args = new String[0];
	private String orderBy;
	private String limit;

	From(Class<? extends Model> table, boolean delete) {
		this.table = table;
		this.delete = delete;
	}

	public From where(String clause, Object... args) {
		where = clause;
		this.args = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			this.args[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public From limit(String limit) {
		this.limit = limit;
		return this;
	}

	/** Runs the query and returns its rows; a Delete deletes them and returns an empty list. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		List<T> result = new ArrayList<T>();
		if (delete) {
			ActiveAndroid.getDatabase().execSQL(sql("DELETE"), args);
			return result;
		}
		Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql("SELECT *"), args);
		try {
			while (cursor.moveToNext()) {
				result.add((T) Model.fromCursor(table, cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/** The first row of the query, or null when there is none. */
	public <T extends Model> T executeSingle() {
		limit = "1";
		List<T> rows = execute();
		return rows.isEmpty() ? null : rows.get(0);
	}

	private String sql(String verb) {
		String sql = verb + " FROM " + Model.tableName(table);
		if (where != null) {
			sql += " WHERE " + where;
		}
		if (orderBy != null) {
			sql += " ORDER BY " + orderBy;
		}
		if (limit != null) {
			sql += " LIMIT " + limit;
		}
		return sql;
	}
}
