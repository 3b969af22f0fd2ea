/*
 * Shared base for table access objects. It holds one open SQLite database and one table name, runs
 * raw queries with bound string arguments, and turns untyped maps into ContentValues and equality
 * WHERE clauses. Subclasses build SELECT text with joinColumns and run it through query, while
 * updateByFields and deleteByFields act on tableName through buildWhereClause.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.demo.ConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseDao {

	public final SQLiteDatabase database;
	public final String tableName;

	public BaseDao(SQLiteDatabase database, String tableName) {
		this.database = database;
		this.tableName = tableName;
	}

	/**
	 * 
	 * @param query
	 *            Statement
	 * @param whereValues
	 *            Argument(s)
	 * @return Cursor
	 */
	public final Cursor query(String query, ArrayList<String> whereValues) {
		// A null list passes null selection arguments, so the statement must then hold no ?
		// placeholders. The caller owns the returned cursor and must close it.
		Cursor cursor;
		String[] array = (whereValues == null) ? null : whereValues.toArray(new String[0]);
		cursor = database.rawQuery(query, array);
		return cursor;
	}

	/**
	 * The separator goes only between items because i < n - 1 fails on the last one: ["a", "b"]
	 * gives "a, b", and an empty list gives "".
	 */
	public static String joinColumns(ArrayList<String> columns) {
		int i = 0;
		int n = columns.size();
		String s = "";
		for (String item : columns) {
			s = ConvertUtils.concat(s, item);
			if (i < n - 1)
				s = ConvertUtils.concat(s, ", ");
			i++;
		}
		return s;
	}

	/**
	 * Copies each entry by its runtime type. A null value becomes an explicit SQL NULL, while a
	 * value of any type not tested here gets no entry at all.
	 */
	@SuppressWarnings("rawtypes")
	public static ContentValues toContentValues(HashMap map) {
		ContentValues cv = new ContentValues();
		String key;
		Object obj;
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			key = (String) i.next();
			obj = map.get(key);

			if (obj == null) {
				cv.putNull(key);
				continue;
			}

			if (obj instanceof Integer) {
				cv.put(key, (Integer) obj);
				continue;
			}

			if (obj instanceof Long) {
				cv.put(key, (Long) obj);
				continue;
			}

			if (obj instanceof String) {
				cv.put(key, (String) obj);
				continue;
			}

			if (obj instanceof Float) {
				cv.put(key, (Float) obj);
				continue;
			}

			if (obj instanceof byte[]) {
				cv.put(key, (byte[]) obj);
				continue;
			}

			if (obj instanceof Short) {
				cv.put(key, (Short) obj);
				continue;
			}

			if (obj instanceof Byte) {
				cv.put(key, (Byte) obj);
				continue;
			}

			if (obj instanceof Boolean) {
				cv.put(key, (Boolean) obj);
				continue;
			}

			if (obj instanceof Double) {
				cv.put(key, (Double) obj);
			}

		}
		return cv;
	}

	@SuppressWarnings("rawtypes")
	public final void updateByFields(HashMap fields, HashMap condFields) {
		ContentValues cv = toContentValues(fields);
		StringBuilder sb = new StringBuilder();
		String[] whereArgs = buildWhereClause(condFields, sb);
		database.update(tableName, cv, sb.toString(), whereArgs);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final void deleteByFields(HashMap condFields) {
		StringBuilder sb = new StringBuilder();
		String[] whereArgs = buildWhereClause(condFields, sb);
		database.delete(tableName, sb.toString(), whereArgs);
	}

	/**
	 * Starting with 1 = 1 lets every condition begin with AND, and an empty map matches all rows.
	 * Values are cast to String, and args follow the same key order as the clause, so {m_type:
	 * "1"} yields " 1 = 1  AND m_type = ? " with args ["1"].
	 */
	@SuppressWarnings("rawtypes")
	public static String[] buildWhereClause(HashMap condFields, StringBuilder out) {
		int i = 0;
		String key;
		String value;

		String[] whereArgs = new String[condFields.size()];
		out.append(" 1 = 1 ");

		Iterator it = condFields.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			value = (String) condFields.get(key);
			out.append(" AND " + key + " = ? ");
			whereArgs[i] = value;
			i++;
		}

		return whereArgs;
	}
}
