// Stand-in for xUtils' DbUtils (com.lidroid.xutils): stores annotated entities in a SQLite database.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    private final SQLiteDatabase database;
    private final Set<String> createdTables = new HashSet<>();
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName) {
        // This stub makes a new DbUtils on every call. xUtils keeps one instance per database name
        // and hands it out again.
        return new DbUtils(context.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }

    // ---- writes ----

    public void save(Object entity) throws DbException {
        if (entity == null) return;
        TableInfo t = table(entity.getClass());
        try {
            // This stub's save also writes the new row id into an unset auto-increment id field.
            // In xUtils, plain save leaves the id alone, and saveBindingId is what sets it.
            insert(t, entity, false);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void saveAll(List<?> entities) throws DbException {
        if (entities == null) return;
        for (Object o : entities) {
            if (o != null) table(o.getClass());
        }
        database.beginTransaction();
        try {
            for (Object o : entities) save(o);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** An entity whose auto-increment id is unset is inserted and gets its new id; any other replaces the row of its id. */
    public void saveOrUpdate(Object entity) throws DbException {
        if (entity == null) return;
        TableInfo t = table(entity.getClass());
        try {
            insert(t, entity, t.id != null && !(t.autoId && isUnset(t.id.get(entity))));
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null) return;
        for (Object o : entities) {
            if (o != null) table(o.getClass());
        }
        database.beginTransaction();
        try {
            for (Object o : entities) saveOrUpdate(o);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void update(Object entity) throws DbException {
        if (entity == null) return;
        TableInfo t = table(entity.getClass());
        if (t.id == null) throw new DbException("no id in " + t.name);
        try {
            database.update(quote(t.name), values(t, entity, false), quote(t.idColumn) + " = ?",
                    new String[]{String.valueOf(t.id.get(entity))});
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        if (entity == null) return;
        TableInfo t = table(entity.getClass());
        if (t.id == null) throw new DbException("no id in " + t.name);
        try {
            database.delete(quote(t.name), quote(t.idColumn) + " = ?", new String[]{String.valueOf(t.id.get(entity))});
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        TableInfo t = table(entityType);
        try {
            boolean all = where == null || where.getSql().length() == 0;
            database.delete(quote(t.name), all ? null : where.getSql(),
                    all ? null : where.getArgs().toArray(new String[0]));
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    // ---- reads ----

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        // This stub creates a missing table here, so a read of an empty or absent table gives an
        // empty list. xUtils' findAll returns null when the table does not exist.
        TableInfo t = table(selector.getEntityType());
        List<T> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM " + quote(t.name) + selector.getTail(), selector.getArgs());
            while (c.moveToNext()) {
                result.add((T) read(t, c));
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (c != null) c.close();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<Object> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : (T) list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo t = table(entityType);
        if (t.id == null) throw new DbException("no id in " + t.name);
        return (T) findFirst(Selector.from(entityType).where(t.idColumn, "=", idValue));
    }

    // ---- mapping ----

    private static final class TableInfo {
        String name;
        Class<?> type;
        Field id;
        String idColumn;
        boolean autoId;
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
    }

    private TableInfo table(Class<?> type) throws DbException {
        TableInfo t;
        synchronized (TABLES) {
            t = TABLES.get(type);
            if (t == null) {
                t = describe(type);
                TABLES.put(type, t);
            }
        }
        if (!createdTables.contains(t.name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.name)).append(" (");
            for (int i = 0; i < t.fields.size(); i++) {
                Field f = t.fields.get(i);
                if (i > 0) sql.append(", ");
                sql.append(quote(t.columns.get(i))).append(' ').append(sqlType(f.getType()));
                if (f == t.id) sql.append(t.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            sql.append(')');
            try {
                database.execSQL(sql.toString());
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            createdTables.add(t.name);
        }
        return t;
    }

    private static TableInfo describe(Class<?> type) {
        TableInfo t = new TableInfo();
        t.type = type;
        Table table = type.getAnnotation(Table.class);
        t.name = table != null && table.name().length() > 0 ? table.name() : type.getSimpleName();
        Field named = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Transient.class)
                        || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                String column = f.getName();
                Column col = f.getAnnotation(Column.class);
                Id id = f.getAnnotation(Id.class);
                if (col != null && col.column().length() > 0) column = col.column();
                if (id != null && id.column().length() > 0) column = id.column();
                if (id != null) {
                    t.id = f;
                    t.idColumn = column;
                } else if (named == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
                    named = f;
                }
                t.fields.add(f);
                t.columns.add(column);
            }
        }
        if (t.id == null && named != null) {
            t.id = named;
            t.idColumn = t.columns.get(t.fields.indexOf(named));
        }
        if (t.id != null) {
            Class<?> k = t.id.getType();
            t.autoId = k == int.class || k == Integer.class || k == long.class || k == Long.class;
        }
        return t;
    }

    private static String sqlType(Class<?> k) {
        if (k == int.class || k == Integer.class || k == long.class || k == Long.class || k == short.class
                || k == Short.class || k == byte.class || k == Byte.class || k == boolean.class
                || k == Boolean.class || Date.class.isAssignableFrom(k)) {
            return "INTEGER";
        }
        if (k == float.class || k == Float.class || k == double.class || k == Double.class) return "REAL";
        if (k == String.class || k == char.class || k == Character.class) return "TEXT";
        if (k == byte[].class) return "BLOB";
        return null;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static boolean isUnset(Object idValue) {
        return idValue == null || ((Number) idValue).longValue() == 0;
    }

    private void insert(TableInfo t, Object entity, boolean replace) throws DbException {
        try {
            boolean bindId = t.id != null && t.autoId && isUnset(t.id.get(entity));
            ContentValues cv = values(t, entity, !bindId);
            long rowId = replace
                    ? database.replaceOrThrow(quote(t.name), null, cv)
                    : database.insertOrThrow(quote(t.name), null, cv);
            if (bindId) {
                if (t.id.getType() == int.class || t.id.getType() == Integer.class) {
                    t.id.set(entity, (int) rowId);
                } else {
                    t.id.set(entity, rowId);
                }
            }
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static ContentValues values(TableInfo t, Object entity, boolean withId) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < t.fields.size(); i++) {
            Field f = t.fields.get(i);
            if (f == t.id && !withId) continue;
            String col = quote(t.columns.get(i));
            Object v = f.get(entity);
            if (v == null) {
                cv.putNull(col);
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                cv.put(col, ((Number) v).intValue());
            } else if (v instanceof Long) {
                cv.put(col, (Long) v);
            } else if (v instanceof Boolean) {
                cv.put(col, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Float || v instanceof Double) {
                cv.put(col, ((Number) v).doubleValue());
            } else if (v instanceof Date) {
                cv.put(col, ((Date) v).getTime());
            } else if (v instanceof byte[]) {
                cv.put(col, (byte[]) v);
            } else {
                cv.put(col, String.valueOf(v));
            }
        }
        return cv;
    }

    private static Object read(TableInfo t, Cursor c) throws Exception {
        Object entity = newInstance(t.type);
        for (int i = 0; i < t.fields.size(); i++) {
            Field f = t.fields.get(i);
            int idx = c.getColumnIndex(t.columns.get(i));
            if (idx < 0 || c.isNull(idx)) continue;
            Class<?> k = f.getType();
            if (k == int.class || k == Integer.class) f.set(entity, c.getInt(idx));
            else if (k == long.class || k == Long.class) f.set(entity, c.getLong(idx));
            else if (k == short.class || k == Short.class) f.set(entity, c.getShort(idx));
            else if (k == byte.class || k == Byte.class) f.set(entity, (byte) c.getInt(idx));
            else if (k == boolean.class || k == Boolean.class) f.set(entity, c.getInt(idx) != 0);
            else if (k == float.class || k == Float.class) f.set(entity, c.getFloat(idx));
            else if (k == double.class || k == Double.class) f.set(entity, c.getDouble(idx));
            else if (k == char.class || k == Character.class) {
                String s = c.getString(idx);
                if (s.length() > 0) f.set(entity, s.charAt(0));
            } else if (k == String.class) f.set(entity, c.getString(idx));
            else if (k == java.sql.Date.class) f.set(entity, new java.sql.Date(c.getLong(idx)));
            else if (Date.class.isAssignableFrom(k)) f.set(entity, new Date(c.getLong(idx)));
            else if (k == byte[].class) f.set(entity, c.getBlob(idx));
        }
        return entity;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }
}
