// Stand-in for ActiveAndroid's Model: a row of the table named by @Table. Every table has an
// "Id INTEGER PRIMARY KEY AUTOINCREMENT" column; @Column fields are stored as INTEGER (int, long,
// boolean as 1/0, and Model fields as the referenced row's Id), REAL (float, double) or TEXT.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
	private Long mId;

	public Model() {
	}

	/** The row id, null until the model is first saved. */
	public final Long getId() {
		return mId;
	}

	/** Inserts the row when it has no id yet (or its row is gone), otherwise updates it. */
	public final void save() {
		String table = tableName(getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : columnFields(getClass())) {
				putValue(values, field.getAnnotation(Column.class).name(), field.getType(), field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (mId != null) {
			int updated = ActiveAndroid.getDatabase().update(table, values, "Id = ?",
					new String[] { String.valueOf(mId) });
			// When the update changes no row, the row is inserted again under the same Id;
			// ActiveAndroid itself only runs an update for a model that already has an id.
			if (updated > 0) {
				return;
			}
			values.put("Id", mId);
		}
		// A failed insert throws here, whereas ActiveAndroid's plain insert would leave -1 as the
		// id.
		mId = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
	}

	public static String tableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	static String createTableSql(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
				+ " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columnFields(type)) {
			Class<?> t = field.getType();
			String sqlType = "TEXT";
			if (t == int.class || t == long.class || t == boolean.class || Model.class.isAssignableFrom(t)) {
				sqlType = "INTEGER";
			} else if (t == float.class || t == double.class) {
				sqlType = "REAL";
			}
			sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType);
		}
		return sql.append(')').toString();
	}

	/** Builds a model from the cursor's current row: the Id and every @Column field. */
	public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
		try {
			T model = type.getDeclaredConstructor().newInstance();
			((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
			for (Field field : columnFields(type)) {
				int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
				field.set(model, readValue(cursor, i, field.getType()));
			}
			return model;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static List<Field> columnFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static void putValue(ContentValues values, String column, Class<?> t, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (t == int.class) {
			values.put(column, (Integer) value);
		} else if (t == long.class) {
			values.put(column, (Long) value);
		} else if (t == boolean.class) {
			values.put(column, ((Boolean) value) ? 1 : 0);
		} else if (t == float.class) {
			values.put(column, (Float) value);
		} else if (t == double.class) {
			values.put(column, (Double) value);
		} else if (value instanceof Model) {
			Long id = ((Model) value).getId();
			if (id == null) {
				values.putNull(column);
			} else {
				values.put(column, id);
			}
		} else {
			values.put(column, value.toString());
		}
	}

	@SuppressWarnings("unchecked")
	private static Object readValue(Cursor cursor, int i, Class<?> t) {
		if (t == int.class) {
			return cursor.getInt(i);
		} else if (t == long.class) {
			return cursor.getLong(i);
		} else if (t == boolean.class) {
			return cursor.getInt(i) != 0;
		} else if (t == float.class) {
			return cursor.getFloat(i);
		} else if (t == double.class) {
			return cursor.getDouble(i);
		} else if (cursor.isNull(i)) {
			return null;
		} else if (Model.class.isAssignableFrom(t)) {
			return load((Class<? extends Model>) t, cursor.getLong(i));
		}
		return cursor.getString(i);
	}

	private static <T extends Model> T load(Class<T> type, long id) {
		Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
				"SELECT * FROM " + tableName(type) + " WHERE Id = ?", new String[] { String.valueOf(id) });
		try {
			return cursor.moveToFirst() ? fromCursor(type, cursor) : null;
		} finally {
			cursor.close();
		}
	}
}
