/*
 * Stand-in for xUtils 2 (no registry serves it): the calls DbManager makes, done on a real SQLite
 * database through android.database.sqlite. Each bean class has a table of its simple name with a
 * column for each field; the field marked @Id is the key. Values are bound as parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    private final SQLiteDatabase database;
    private final Map<Class<?>, List<Field>> tables = new HashMap<Class<?>, List<Field>>();

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /**
     * Inserts the bean, or replaces the row with the same key. An int key of 0 is generated and
     * set on the bean.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        try {
            ContentValues values = new ContentValues();
            Field key = null;
            for (Field field : columns(entity.getClass())) {
                Object value = field.get(entity);
                if (field.isAnnotationPresent(Id.class)) {
                    key = field;
                    if (Integer.valueOf(0).equals(value)) {
                        continue;
                    }
                }
                values.put(field.getName(), value == null ? null : value.toString());
            }
            long rowId = database.replaceOrThrow(entity.getClass().getSimpleName(), null, values);
            if (key.getType() == int.class && key.getInt(entity) == 0) {
                key.setInt(entity, (int) rowId);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        List<T> list = new ArrayList<T>();
        try {
            // The table is made here if it is missing, so the list comes back empty, whereas
            // xUtils returns null without creating the table.
            List<Field> fields = columns(selector.entityType);
            WhereBuilder where = selector.whereBuilder;
            Cursor cursor = database.query(selector.entityType.getSimpleName(), null, where == null ? null : where.sql,
                    where == null ? null : where.args, null, null, null, selector.limit);
            try {
                while (cursor.moveToNext()) {
                    Object entity = selector.entityType.newInstance();
                    for (Field field : fields) {
                        int index = cursor.getColumnIndexOrThrow(field.getName());
                        if (field.getType() == int.class) {
                            field.setInt(entity, cursor.getInt(index));
                        } else {
                            // Every non-int field is read back as a String, whereas xUtils
                            // converts each type it supports, such as long, boolean or Date.
                            field.set(entity, cursor.getString(index));
                        }
                    }
                    list.add((T) entity);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return list;
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        try {
            // A missing table is created here, whereas xUtils returns without touching the
            // database.
            columns(entityType);
            database.delete(entityType.getSimpleName(), whereBuilder.sql, whereBuilder.args);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Deletes each bean's row by its key.
     */
    public void deleteAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                for (Field field : columns(entity.getClass())) {
                    if (field.isAnnotationPresent(Id.class)) {
                        delete(entity.getClass(), WhereBuilder.b(field.getName(), "=", field.get(entity)));
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The bean's persisted fields; its table is made on first use.
     */
    private List<Field> columns(Class<?> entityType) {
        List<Field> fields = tables.get(entityType);
        if (fields != null) {
            return fields;
        }
        fields = new ArrayList<Field>();
        StringBuilder sql = new StringBuilder();
        for (Field field : entityType.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
            sql.append(sql.length() > 0 ? ", " : "").append(field.getName())
                    .append(field.getType() == int.class ? " INTEGER" : " TEXT");
            // Only @Id marks the key here, whereas xUtils also takes a field named id or _id as
            // the key without the annotation.
            if (field.isAnnotationPresent(Id.class)) {
                sql.append(field.getType() == int.class ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS " + entityType.getSimpleName() + " (" + sql + ")");
        tables.put(entityType, fields);
        return fields;
    }
}
