/*
 * Runs Query objects against an SQLite database and wraps each outcome in a QueryResult instead of
 * throwing. A subclass supplies the database name and version through the constructor, which
 * builds a DatabaseHelper bound to this executor, and it implements getTables and onUpgrade.
 * execute dispatches on the query type to one private method per operation. Each of those methods
 * opens the helper's writable database and runs the statement, inside a transaction for every type
 * except SELECT. It stores the outcome or the exception message in the result and closes the
 * database before returning. executeOn instead runs on a database the caller already holds and
 * leaves it open.
 */
package com.pridalio.android.iap.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to execute database queries
 */
public abstract class DatabaseExecutor {

    /**
     * Kept only so subclasses can read it through getContext.
     */
    private Context context;
    /**
     * Source of the writable database for every operation started by execute; created once in the
     * constructor and never replaced.
     */
    private DatabaseHelper helper;

    /**
     * Subclasses cannot reach this constructor, so they must use the protected one, which always
     * sets helper.
     */
    private DatabaseExecutor() {}

    /**
     * Constructor
     * @param context {@link android.content.Context}
     * @param dbName Database name
     * @param version Database version. Supports int number.
     */
    protected DatabaseExecutor(@NonNull Context context, @NonNull String dbName, int version) {
        // Only an empty name is rejected here; @NonNull is not enforced at run time, so a null
        // name fails on isEmpty with a NullPointerException instead.
        if(dbName.isEmpty()) {
            throw new RuntimeException("DataBase name is empty.");
        }
        // The helper is given this executor together with the name and version.
        helper = new DatabaseHelper(context, dbName, version, this);
        this.context = context;
    }

    /**
     * Get context
     * @return Context
     */
    protected Context getContext() {
        return context;
    }

    public abstract List<Query> getTables();
    public abstract void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Synchronized on the executor, so calls through execute and executeOn on one instance run one
     * at a time. Each call returns a fresh QueryResult. CREATE goes through executeRaw, which runs
     * the text built by Query.toString.
     */
    protected synchronized QueryResult execute(@NonNull Query query) {

        int type = query.getQuery();
        switch (type) {
            case Query.TYPE_INSERT:
                return this.insert(query);

            case Query.TYPE_UPDATE:
                return this.update(query);

            case Query.TYPE_SELECT:
                return this.select(query);

            case Query.TYPE_DELETE:
                return this.delete(query);

            case Query.TYPE_CREATE:
                return this.executeRaw(query);

            case Query.TYPE_DROP:
                return this.dropTable(query);
        }

        // Reached only for a type outside the six Query constants, so this is the one path where
        // callers get null instead of a QueryResult.
        return null;
    }

    /**
     * Works on a database the caller already has open, with no transaction and no close, so the
     * caller keeps ownership of it. UPDATE and DELETE are not handled here and come back with an
     * error message.
     */
    protected synchronized QueryResult executeOn(@NonNull SQLiteDatabase readableDb, @NonNull Query query) {

        QueryResult result = new QueryResult();
        Cursor cursor = null;

        int type = query.getQuery();
        try {
            if(type == Query.TYPE_INSERT) {
                // insertOrThrow turns a constraint failure into an exception, so it lands in the
                // catch as error text instead of a -1 row id.
                long newRowId = readableDb.insertOrThrow(query.getTableName(), null, query.getValues());
                result.setResult(newRowId);

            } else if(type == Query.TYPE_SELECT) {
                cursor = readableDb.rawQuery(query.toString(), query.getWhereArgs());

                if(cursor != null && cursor.getCount() != 0) {
                    JSONArray jsonArray = cursorToJson(cursor);
                    result.setResult(jsonArray);
                }

                result.setResult((long)0);
            } else if(type == Query.TYPE_CREATE) {
                readableDb.execSQL(query.toString());
                result.setResult((long)0);
            } else if(type == Query.TYPE_DROP) {
                // Only the table name is used; IF EXISTS lets dropping a missing table finish with
                // result 0.
                readableDb.execSQL("DROP TABLE IF EXISTS " + query.getTableName());
                result.setResult((long)0);
            } else {
                result.setError("This action is not supported.");
            }

        } catch (Exception e) {
            // Every failure, SQL errors included, is reported through the result's error text
            // rather than rethrown.
            result.setError(e.getMessage());
        } finally {
            // The cursor is closed even after an exception; the database itself stays open for the
            // caller.
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Runs one insert inside a transaction on the writable database; on success the result holds
     * the new row id.
     */
    private QueryResult insert(Query query) {
        SQLiteDatabase db = helper.getWritableDatabase();
        QueryResult result = new QueryResult();

        try {
            if (db != null) {

                db.beginTransaction();

                long newRowId = db.insertOrThrow(query.getTableName(), null, query.getValues());
                result.setResult(newRowId);

                // Marks the transaction for commit; if insertOrThrow threw, this line is skipped
                // and endTransaction rolls the insert back.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            result.setError(e.getMessage());
        } finally {
            if (db != null) {
                // endTransaction commits or rolls back depending on whether
                // setTransactionSuccessful ran; the database is then closed, so each call opens it
                // afresh.
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    private QueryResult update(Query query) {
        SQLiteDatabase db = helper.getWritableDatabase();
        QueryResult result = new QueryResult();

        try {
            if(db != null) {

                db.beginTransaction();

                // For an UPDATE, Query.toString returns only the condition text, e.g. "id = 3" or
                // "name = ?", with each '?' bound in order from getWhereArgs. The result holds the
                // number of rows changed.
                int rowCnt = db.update(query.getTableName(), query.getValues(), query.toString(), query.getWhereArgs());
                result.setResult(rowCnt);

                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
            result.setError(e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    /**
     * Reads through the writable database without a transaction; the SQL is the full SELECT built
     * by Query.toString, with its arguments bound from getWhereArgs.
     */
    private QueryResult select(Query query) {
        SQLiteDatabase db = helper.getWritableDatabase();
        QueryResult result = new QueryResult();
        Cursor cursor = null;

        try {

            if(db != null) {
                cursor = db.rawQuery(query.toString(), query.getWhereArgs());
            }

            // An empty result set skips the JSON conversion.
            if(cursor != null && cursor.getCount() > 0) {
                JSONArray jsonArray = cursorToJson(cursor);
                result.setResult(jsonArray);
            }

            result.setResult((long)0);

        } catch(Exception e) {
            result.setError(e.getMessage());
        } finally {
            // The cursor is closed before the database it reads from.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Cursor to Json
     * @param cursor Cursor whose rows are converted
     * @return Json data
     */
    private JSONArray cursorToJson(Cursor cursor) {
        // Walks the cursor from its first row until it is past the last, building one JSONObject
        // per row keyed by column name. It leaves the cursor after the last row; the caller closes
        // it.
        JSONArray jsonArray = new JSONArray();
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            int totalColumns = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for(int i=0; i< totalColumns; i++) {
                String columnName = cursor.getColumnName(i);
                try {
                    // Cursor.getType exists only from API 11, so on older devices every column is
                    // read as a string.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        int type = cursor.getType(i);
                        switch (type) {
                            case Cursor.FIELD_TYPE_NULL :
                                // JSONObject.put with a null value removes the key, so a NULL
                                // column is absent from the row object rather than stored as null.
                                rowObject.put(columnName, null);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER :
                                // SQLite integers are read as long so values beyond the int range
                                // are kept whole.
                                rowObject.put(columnName, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING :
                                rowObject.put(columnName, cursor.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT :
                                rowObject.put(columnName, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB :
                                rowObject.put(columnName, cursor.getBlob(i));
                                break;
                        }
                    } else {
                        rowObject.put(columnName, cursor.getString(i));
                    }
                } catch(JSONException e) {
                    // A failed put drops only that column; the row is still added to the array.
                    e.printStackTrace();
                }
            }
            jsonArray.put(rowObject);
            cursor.moveToNext();
        }
        return jsonArray;
    }

    /**
     * Deletes the rows matched by the condition text from Query.toString inside a transaction; the
     * result holds the number removed.
     */
    private QueryResult delete(Query query) {
        SQLiteDatabase db = helper.getWritableDatabase();
        QueryResult result = new QueryResult();

        try {

            if(db != null) {

                db.beginTransaction();

                // With no condition added the clause is empty, which SQLiteDatabase treats as no
                // WHERE at all, so every row of the table is deleted.
                int delCount = db.delete(query.getTableName(), query.toString(), query.getWhereArgs());

                result.setResult(delCount);

                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
            result.setError(e.getMessage());
        } finally {
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    /**
     * Runs the CREATE TABLE IF NOT EXISTS text from Query.toString; execSQL returns nothing, so
     * success is reported as 0.
     */
    private QueryResult executeRaw(Query query) {
        SQLiteDatabase db = helper.getWritableDatabase();
        QueryResult result = new QueryResult();

        try {

            if(db != null) {
                db.beginTransaction();

                db.execSQL(query.toString());

                result.setResult((long)0);
                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
            result.setError(e.getMessage());
        } finally {
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

    /**
     * Drops the table by name alone, in a transaction; the IF EXISTS form means a table that was
     * never created still counts as success.
     */
    private QueryResult dropTable(Query query) {
        SQLiteDatabase db = helper.getWritableDatabase();
        QueryResult result = new QueryResult();

        try {

            if(db != null) {
                db.beginTransaction();

                db.execSQL("DROP TABLE IF EXISTS " + query.getTableName());

                result.setResult((long)0);
                db.setTransactionSuccessful();
            }
        } catch(Exception e) {
            result.setError(e.getMessage());
        } finally {
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return result;
    }

}
