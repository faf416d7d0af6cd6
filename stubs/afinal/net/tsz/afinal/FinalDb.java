/*
 * Stand-in for the afinal library's FinalDb, which no registry serves:
 * entities kept in SQLite, one table per class with a text column per field,
 * made when the class is first used.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class FinalDb {
	private static final String DB_NAME = "finaldb.db";
	private final Context context;
	private final boolean isDebug;

	private FinalDb(Context context, boolean isDebug) {
		this.context = context;
		this.isDebug = isDebug;
	}

	public static FinalDb create(Context context, boolean isDebug) {
		return new FinalDb(context.getApplicationContext(), isDebug);
	}

	public void save(Object entity) {
		SQLiteDatabase db = open(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field field : fields(entity.getClass())) {
				Object value = field.get(entity);
				values.put(field.getName(), value == null ? null : value.toString());
			}
			db.insert(table(entity.getClass()), null, values);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			db.close();
		}
	}

	public <T> List<T> findAll(Class<T> clazz) {
		SQLiteDatabase db = open(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(table(clazz), null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (Field field : fields(clazz)) {
					// Columns come back as Strings set straight into the fields, so only String
					// fields load; afinal converts each column to its field's type.
					field.set(entity, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
			db.close();
		}
		return list;
	}

	public void deleteByWhere(Class<?> clazz, String strWhere) {
		SQLiteDatabase db = open(clazz);
		try {
			debug("DELETE FROM " + table(clazz) + " WHERE " + strWhere);
			db.delete(table(clazz), strWhere, null);
		} finally {
			db.close();
		}
	}

	private SQLiteDatabase open(Class<?> clazz) {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// Every instance field becomes a TEXT column with no key, whereas afinal requires an id
		// field as primary key and types columns by field.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(clazz) + " (");
		List<Field> fields = fields(clazz);
		for (int i = 0; i < fields.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(fields.get(i).getName()).append(" TEXT");
		}
		debug(sql.append(")").toString());
		db.execSQL(sql.toString());
		return db;
	}

	private static String table(Class<?> clazz) {
		return clazz.getName().replace('.', '_');
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private void debug(String sql) {
		if (isDebug) {
			Log.d("FinalDb", sql);
		}
	}
}
