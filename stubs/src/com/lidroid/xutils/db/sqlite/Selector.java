/*
 * Stand-in for xUtils 2 (no registry serves it): what DbUtils.findAll and findFirst read, the
 * bean's table, an optional condition and an optional row limit.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {

    public final Class<?> entityType;
    public WhereBuilder whereBuilder;
    public String limit;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }
}
