/*
 * Builds the description of one SQLite statement for DatabaseExecutor to run. Each public nested
 * builder creates a Query of one fixed type, fills it through chained calls and hands it over
 * through getQuery. The same ContentValues field means different things by type: column
 * definitions for CREATE, selected column names with empty values for SELECT, and column values
 * for INSERT and UPDATE. Conditions accumulate in whereClause, while non-numeric values go to
 * whereArgs in call order. toString renders the final SQL or, for UPDATE and DELETE, only the
 * condition text.
 */
package com.pridalio.android.iap.database;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to create query
 */
public class Query {

    /**
     * Type codes that DatabaseExecutor dispatches on; each builder fixes one at construction and
     * nothing changes it later.
     */
    static final int TYPE_CREATE = 0;
    static final int TYPE_DROP = 1;
    static final int TYPE_INSERT = 2;
    static final int TYPE_UPDATE = 3;
    static final int TYPE_DELETE = 4;
    static final int TYPE_SELECT = 5;

    private String tableName;
    private ContentValues values;
    /**
     * Condition text without the WHERE keyword; it grows with each addCondition call.
     */
    private StringBuilder whereClause;
    /**
     * One bound value for each '?' in whereClause, kept in the same order.
     */
    private List<String> whereArgs;
    private int type;

    private Query() {}

    /**
     * Starts with empty collections, so every builder method can append without null checks.
     */
    private Query(int type, String tableName) {
        this.tableName = tableName;
        this.type = type;
        this.values = new ContentValues();
        this.whereClause = new StringBuilder();
        this.whereArgs = new ArrayList<>();
    }

    /**
     * get query type
     * @return integer number
     */
    int getQuery() {
        return type;
    }

    /**
     * get the table name
     * @return String table name
     */
    String getTableName() {
        return tableName;
    }

    /**
     * Get values
     * @return ContentValues object
     */
    ContentValues getValues() {
        return values;
    }

    /**
     * Get the arguments bound to the WHERE clause
     * @return String array of arguments
     */
    String[] getWhereArgs() {
        // Builds a new array from the list's current contents on each call; with no bound values
        // it returns an empty array.
        return whereArgs.toArray(new String[whereArgs.size()]);
    }

    /**
     * Insert the column name and column type
     * @param columnName Column name
     * @param type Column type
     * @param arg Arg to express the column type
     */
    private void appendDefinition(String columnName, String type, String ... arg) {
        // Joins the type and any extra words with spaces, e.g. ("id", "INTEGER", "PRIMARY KEY")
        // stores "INTEGER PRIMARY KEY" under id; repeating a column name replaces its earlier
        // definition.
        String data = type;
        for(String value : arg) {
            data = data + " " + value;
        }
        values.put(columnName, data);
    }

    /**
     * Insert empty string(Column Name) on query(SELECT)
     * @param columns Column Name to retrieve
     */
    private void putEmptyValues(String ... columns) {
        for(String column : columns) {
            // Only the keys matter, because toString for SELECT ignores the values; a column added
            // twice is listed once.
            values.put(column, "");
        }
    }

    /**
     * Insert the set of selected object to ContentValues(UPDATE/INSERT)
     * @param key Column Name
     * @param value Object
     */
    private void putValue(String key, Object value) {
        // Picks the typed ContentValues.put that matches the value, so numbers and booleans keep
        // their type. A String or any other object is stored as its toString text.
        if(value instanceof Integer) {
            values.put(key, (Integer) value);
        }
        else if(value instanceof Float) {
            values.put(key, (Float) value);
        }
        else if(value instanceof Double) {
            values.put(key, (Double) value);
        }
        else if(value instanceof Long) {
            values.put(key, (Long) value);
        }
        else if(value instanceof Short) {
            values.put(key, (Short) value);
        }
        else if(value instanceof Boolean) {
            values.put(key, (Boolean) value);
        }
        else {
            values.put(key, value.toString());
        }
    }

    /**
     * SQLite WHERE clause(UPDATE/DELETE/SELECT)
     * @param column Column Name
     * @param op Condition(<, >, =, LIKE....)
     * @param value value
     * @param andOr AND/OR
     */
    private void appendWhere(String column, String op, Object value, String andOr) {
        // The joiner is written only between conditions, so an AND or OR passed with the first
        // condition is dropped. For example, (price, >, 10, null) then (name, LIKE, "a%", AND)
        // gives "price > 10 AND name LIKE ?" with whereArgs ["a%"].
        if (!TextUtils.isEmpty(whereClause) && !TextUtils.isEmpty(andOr)) {
            whereClause.append(" ").append(andOr).append(" ");
        }

        whereClause.append(column).append(" ").append(op).append(" ").append(formatValue(value));
    }

    /**
     * Format the value; numbers and booleans are written as is, other values are bound as arguments
     * @param value Object
     * @return Formatted String
     */
    private String formatValue(Object value) {
        if (null == value)
            return null;
        // Numbers are inlined as literals, booleans as 1 or 0 (older SQLite has no TRUE or FALSE).
        // Every other value becomes a '?' and is appended to whereArgs, so the order of calls fixes
        // the order of arguments.
        if (value instanceof Number)
            return value.toString();
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";

        whereArgs.add(value.toString());
        return "?";
    }

    /**
     * Make complete query to string
     * @return Complete query string
     */
    public String toString() {
        String query;
        // For CREATE, each entry becomes "name definition", separated by commas in the iteration
        // order of the ContentValues set, e.g. "CREATE TABLE IF NOT EXISTS items(id INTEGER
        // PRIMARY KEY,name TEXT)".
        if(type == TYPE_CREATE) {
            StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName);
            Set<Map.Entry<String, Object>> set = values.valueSet();
            Iterator<Map.Entry<String, Object>> iterator = set.iterator();
            builder.append("(");
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey().toString();
                Object value = entry.getValue();

                builder.append(key).append(" ").append(value);
                if (iterator.hasNext()) {
                    builder.append(",");
                }
            }
            builder.append(")");
            query = builder.toString();

        } else if(type == TYPE_UPDATE || type == TYPE_DELETE) {
            // Only the condition text is returned, because DatabaseExecutor passes it as the
            // whereClause argument of update or delete, which add the WHERE keyword themselves.
            query = whereClause.toString();

        } else if(type == TYPE_SELECT) {

            StringBuilder builder = new StringBuilder("SELECT ");
            Set<Map.Entry<String, Object>> set = values.valueSet();
            // With no addColumns call, values stay empty and the query selects every column with
            // *.
            if(set.isEmpty()) {
                builder.append("*");

            } else {
                Iterator<Map.Entry<String, Object>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next().getKey().toString();

                    builder.append(key);
                    if (iterator.hasNext()) {
                        builder.append(",");
                    }
                }
            }
            builder.append(" FROM ").append(tableName);
            // Example: a SelectQuery on items with condition (sku, =, "A1") renders "SELECT * FROM
            // items WHERE sku = ?", with "A1" as its one argument.
            if(!TextUtils.isEmpty(whereClause)) {
                builder.append(" WHERE ").append(whereClause.toString());
            }
            query = builder.toString();
        } else {
            // INSERT and DROP get no SQL text here; DatabaseExecutor builds those statements from
            // the table name and values instead.
            query = super.toString();
        }
        return query;
    }

    /**
     * Chained builder for SELECT; condition values pass through formatValue, so strings are bound
     * as arguments and numbers are inlined.
     */
    public static class SelectQuery extends BaseQuery {
        public SelectQuery(@NonNull String tableName) {
            query = new Query(TYPE_SELECT, tableName);
        }

        public SelectQuery addColumns(@NonNull String ... columns) {
            query.putEmptyValues(columns);
            return this;
        }

        /**
         * This form adds no AND or OR, so it fits the first condition; each later condition needs
         * the four-argument form to be joined.
         */
        public SelectQuery addCondition(@NonNull String column, @NonNull String cause, @NonNull Object value) {
            query.appendWhere(column, cause, value, null);
            return this;
        }

        public SelectQuery addCondition(@NonNull String column, @NonNull String cause, @NonNull Object value, @NonNull String compare) {
            query.appendWhere(column, cause, value, compare);
            return this;
        }
    }

    /**
     * Chained builder for DELETE; its conditions render as the bare clause that DatabaseExecutor
     * hands to delete.
     */
    public static class DeleteQuery extends BaseQuery {
        public DeleteQuery(@NonNull String tableName) {
            query = new Query(TYPE_DELETE, tableName);
        }

        public DeleteQuery addCondition(@NonNull String column, @NonNull String cause, @NonNull Object value) {
            query.appendWhere(column, cause, value, null);
            return this;
        }

        public DeleteQuery addCondition(@NonNull String column, @NonNull String cause, @NonNull Object value, @NonNull String compare) {
            query.appendWhere(column, cause, value, compare);
            return this;
        }
    }

    /**
     * Collects the new column values for the update and the conditions that pick the rows; the
     * values reach the database through getValues and the conditions through toString.
     */
    public static class UpdateQuery extends BaseQuery {
        public UpdateQuery(@NonNull String tableName) {
            query = new Query(TYPE_UPDATE, tableName);
        }

        public UpdateQuery addValue(@NonNull String key, Object value) {
            query.putValue(key, value);
            return this;
        }

        public UpdateQuery addCondition(@NonNull String column, @NonNull String cause, @NonNull Object value) {
            query.appendWhere(column, cause, value, null);
            return this;
        }

        public UpdateQuery addCondition(@NonNull String column, @NonNull String cause, @NonNull Object value, @NonNull String compare) {
            query.appendWhere(column, cause, value, compare);
            return this;
        }
    }

    /**
     * Collects only column values; DatabaseExecutor passes them directly to insertOrThrow.
     */
    public static class InsertQuery extends BaseQuery {

        public InsertQuery(@NonNull String tableName) {
            query = new Query(TYPE_INSERT, tableName);
        }

        public InsertQuery addValue(@NonNull String key, Object value) {
            query.putValue(key, value);
            return this;
        }
    }

    /**
     * Groups the two table-level builders and holds no state of its own.
     */
    public static class TableQueries {

        public static class DropTableQuery extends BaseQuery {

            public DropTableQuery(@NonNull String tableName) {
                query = new Query(TYPE_DROP, tableName);
            }
        }

        public static class CreateTableQuery extends BaseQuery {

            public CreateTableQuery(@NonNull String tableName) {
                query = new Query(TYPE_CREATE, tableName);
            }

            /**
             * Each call adds one column definition, joined as described in appendDefinition.
             */
            public CreateTableQuery addDefinition(@NonNull String columnName, @NonNull String type, String ... arg) {
                query.appendDefinition(columnName, type, arg);
                return this;
            }
        }
    }

    /**
     * Holds the Query that each subclass constructor creates; getQuery is public, so callers reach
     * it through the public subclasses.
     */
    private static class BaseQuery {

        protected Query query;
        public Query getQuery(){
            return query;
        }
    }
}
