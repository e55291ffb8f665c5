/*
 * Reads and writes purchase records in the SQLite table named by DBScheme.tablename, mapping each
 * row to a PurchaseLog. Every instance method takes a fresh handle from RepositoryMaster and
 * returns it through RepositoryMaster.close in finally, while the static helpers work on a handle
 * the caller already holds. Rows are found by market item and user id, by status and user id, by
 * payment sequence, or by primary key. Errors are logged and not rethrown; depending on the method
 * the caller then gets null, a list, false or 0.
 */
package com.milevo.mobill.api.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.milevo.mobill.api.model.DBScheme;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.Logger;

import java.util.ArrayList;
import java.util.List;

class PurchaseLogDaoImpl implements PurchaseLogDao {

    private static final String TAG = "[PurchaseLogDaoImpl]";
    /**
     * Positions of the columns in a select * row; getPurchaseLogByCursor reads by these positions,
     * so they must follow the table's column order.
     */
    private static final int primaryKeyColumnIndex = 0;
    private static final int paymentSeqColumnIndex = 1;
    private static final int receiptColumnIndex = 2;
    private static final int signatureColumnIndex = 3;
    private static final int marketItemIdColumnIndex = 4;
    private static final int userIdentifierColumnIndex = 5;
    private static final int marketColumnIndex = 6;
    private static final int statusColumnIndex = 7;
    private static final int purchaseTimeColumnIndex = 8;


    @Override
    public List<PurchaseLog> getAll(String marketItemId, UserSession userSession) {
        SQLiteDatabase db = null;
        PurchaseLog purchaseLog = null;
        List<PurchaseLog> logList = new ArrayList<>();
        StringBuilder queryPhase = new StringBuilder();
        Cursor cursor = null;
        try{
            db = RepositoryMaster.getDatabase();

            queryPhase.append("select * from ").append(DBScheme.tablename.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.marketitemid.name()).append(" = ?");
            queryPhase.append(" and ");
            queryPhase.append(DBScheme.useridentifier.name()).append(" = ?");

            Logger.d("QUERY = %s", queryPhase.toString());
            // Both values are bound as arguments; String.valueOf turns a null market item id into
            // the text "null", which is bound instead of SQL NULL.
            cursor = db.rawQuery(queryPhase.toString(),
                    new String[]{String.valueOf(marketItemId), String.valueOf(userSession.getUserId())});

            Logger.d("getAll(marketItemId, userSession), count = %d", cursor.getCount());
            // The loop runs getCount times and steps forward one row after each read, so every
            // matching row is mapped in cursor order.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    purchaseLog = getPurchaseLogByCursor(cursor);
                    logList.add(purchaseLog);
                    cursor.moveToNext();
                }
            }

        } catch(Exception e) {
            Logger.e(e);
            // A failed query returns null rather than an empty list; an empty list means the query
            // ran and matched nothing. The finally block still closes the cursor and handle before
            // returning.
            return null;
        } finally{
            if(cursor != null) cursor.close();
            RepositoryMaster.close(db);
        }
        return logList;
    }

    @Override
    public List<PurchaseLog> getAllByMarketItemId(String marketItemId) {

        SQLiteDatabase db = null;
        PurchaseLog purchaseLog = null;
        List<PurchaseLog> logList = new ArrayList<>();
        StringBuilder queryPhase = new StringBuilder();
        Cursor cursor = null;
        try{
            db = RepositoryMaster.getDatabase();

            queryPhase.append("select * from ").append(DBScheme.tablename.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.marketitemid.name()).append(" = ?");

            Logger.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(), new String[]{String.valueOf(marketItemId)});

            Logger.d("getAll(marketItemId, userSession), count = %d", cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    purchaseLog = getPurchaseLogByCursor(cursor);
                    logList.add(purchaseLog);
                    cursor.moveToNext();
                }
            }

        } catch(Exception e) {
            Logger.e(e);
            return null;
        } finally{
            if(cursor != null) cursor.close();
            RepositoryMaster.close(db);
        }
        return logList;
    }

    @Override
    public List<PurchaseLog> getListBy(PurchaseStatus status, UserSession userSession) {
        List<PurchaseLog> logList = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PurchaseLog purchaseLog = null;
        StringBuilder queryPhase = new StringBuilder();
        try{
            db = RepositoryMaster.getDatabase();

            queryPhase.append("select * from ").append(DBScheme.tablename.getName()).append(" ");
            // The status is inlined by its enum name in quotes; only the user id is bound as an
            // argument.
            queryPhase.append("where ").append(DBScheme.status.name()).append(" = '").append(status.name());
            queryPhase.append("' and ");
            queryPhase.append(DBScheme.useridentifier.name()).append(" = ?");

            Logger.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(), new String[]{String.valueOf(userSession.getUserId())});

            Logger.d("getListBy(status, userSession), count = %d", cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    purchaseLog = getPurchaseLogByCursor(cursor);
                    logList.add(purchaseLog);
                    cursor.moveToNext();
                }
            }

        } catch(Exception e) {
            // Unlike getAll, a failure returns the list built so far, which is never null.
            Logger.e(e);
        } finally{
            if(cursor != null) cursor.close();
            RepositoryMaster.close(db);
        }
        return logList;

    }

    /**
     * Upsert keyed on paymentSeq: a count of 0 inserts a new row, otherwise the stored row (the
     * newest, if several) is updated. Returns the new row id or the number of updated rows, and 0 on failure.
     */
    @Override
    public long insertOrUpdate(PurchaseLog purchaseLog) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        long result = 0;
        StringBuilder queryPhase = new StringBuilder();

        try{
            db = RepositoryMaster.getDatabase();

            // Example: two rows with this payment sequence and keys 4 and 9 give count 2 and max
            // 9, so row 9 is updated; no rows give count 0 and an insert.
            queryPhase.append(" select count(").append(DBScheme.primarykey.name()).append("), max(")
                    .append(DBScheme.primarykey.name()).append(")");
            queryPhase.append(" from ").append(DBScheme.tablename.getName());
            queryPhase.append(" where ").append(DBScheme.paymentseq.name()).append(" = ?");
            Logger.d("insertOrUpdate ; QUERY = %s", queryPhase.toString());

            cursor = db.rawQuery(queryPhase.toString(), new String[]{String.valueOf(purchaseLog.getPaymentSeq())});
            // An aggregate query without group by yields exactly one row, so moveToFirst succeeds
            // even when nothing matches.
            cursor.moveToFirst();

            if(cursor.getInt(0) == 0) {
                result = insertPurchaseLog(db, purchaseLog);
            } else {
                // The update matches on the primary key: the log takes the stored row's key first.
                purchaseLog.setPrimaryKey(cursor.getInt(1));
                result = updatePurchaseLog(db, purchaseLog);
            }

        } catch(Exception e) {
            Logger.e(e);
        } finally{
            if(cursor != null) cursor.close();
            RepositoryMaster.close(db);
        }
        return result;

    }

    @Override
    public void insertOrUpdate(List<PurchaseLog> purchaseLogs) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuilder queryPhase = new StringBuilder();
        try{
            db = RepositoryMaster.getDatabase();

            queryPhase.append(" select * from ").append(DBScheme.tablename.getName());
            // Each log's key is appended after the trailing "= ", giving one select * lookup per
            // log.
            queryPhase.append(" where ").append(DBScheme.primarykey.name()).append(" = ");

            // All logs share one handle; an exception ends the loop, so logs written before it
            // stay written and the rest are skipped.
            for(PurchaseLog componentLog : purchaseLogs) {
                Logger.d("insertOrUpdate ; QUERY = %s", queryPhase.toString());
                // Each iteration closes its cursor; finally closes the one an exception leaves open.
                cursor = db.rawQuery(queryPhase.toString() + componentLog.getPrimaryKey(), null);
                if (cursor.getCount() > 0) {
                    //update
                    updatePurchaseLog(db, componentLog);
                } else {
                    //insert
                    insertPurchaseLog(db, componentLog);
                }
                cursor.close();
            }
        } catch(Exception e) {
            Logger.e(e);
        } finally{
            if(cursor != null) cursor.close();
            RepositoryMaster.close(db);
        }
    }

    @Override
    public void delete(String paymentSeq) {
        SQLiteDatabase db = null;
        StringBuilder queryPhase = new StringBuilder();
        try{
            db = RepositoryMaster.getDatabase();
            queryPhase.append("delete from ").append(DBScheme.tablename.getName());
            queryPhase.append(" where ").append(DBScheme.paymentseq.name()).append(" = ?;");
            Logger.d("delete(paymentSeq) ; QUERY = %s", queryPhase.toString());
            // Removes every row with this payment sequence, however many there are.
            db.execSQL(queryPhase.toString(), new Object[]{String.valueOf(paymentSeq)});

        } catch(Exception e) {
            Logger.e(e);
        } finally{
            RepositoryMaster.close(db);
        }
    }

    @Override
    public void update(String paymentSeq, PurchaseStatus status) {
        SQLiteDatabase db = null;
        StringBuilder queryPhase = new StringBuilder();
        try{
            db = RepositoryMaster.getDatabase();
            queryPhase.append("update ").append(DBScheme.tablename.getName());
            // Only the status changes, on every row sharing the payment sequence, with the status
            // inlined by enum name.
            queryPhase.append(" set status = '").append(status.name()).append("'");
            queryPhase.append(" where paymentseq = ?;");
            Logger.d("QUERY = %s", queryPhase.toString());
            db.execSQL(queryPhase.toString(), new Object[]{String.valueOf(paymentSeq)});
        } catch(Exception e) {
            Logger.e(e);
        } finally{
            RepositoryMaster.close(db);
        }
    }

    @Override
    public boolean hasElement(String marketItemId, UserSession userSession) {

        SQLiteDatabase db = null;
        StringBuilder queryPhase = new StringBuilder();
        Cursor cursor = null;
        int totalElements = 0;
        try{
            db = RepositoryMaster.getDatabase();

            queryPhase.append("select count(").append(DBScheme.primarykey.name()).append(") from ").append(DBScheme.tablename.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.marketitemid.name()).append(" = ?");
            queryPhase.append(" and ");
            queryPhase.append(DBScheme.useridentifier.name()).append(" = ?");

            Logger.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(),
                    new String[]{String.valueOf(marketItemId), String.valueOf(userSession.getUserId())});
            cursor.moveToFirst();

            // count() always yields one row, so this reads 0 when nothing matches.
            totalElements = cursor.getInt(0);
            Logger.d("hasElement, count = %d", totalElements);


        } catch(Exception e) {
            Logger.e(e);
            // A failed query reports false, the same as no matching rows.
            return false;
        } finally{
            if (cursor != null) cursor.close();
            RepositoryMaster.close(db);
        }

        if( totalElements > 0 ){
            return true;
        }

        return false;
    }

    /**
     * Writes every column except the primary key and returns the new row id. getUserSession,
     * getMarket and getStatus must not be null, or the call throws before reaching the database.
     * insertOrThrow throws on failure instead of returning -1, leaving the exception to the
     * caller.
     */
    public static long insertPurchaseLog(SQLiteDatabase db, PurchaseLog purchaseLog) {

        //INSERT
        ContentValues inputValues = new ContentValues();
        inputValues.put(DBScheme.paymentseq.name(), purchaseLog.getPaymentSeq());
        inputValues.put(DBScheme.receipt.name(), purchaseLog.getReceipt());
        inputValues.put(DBScheme.signature.name(), purchaseLog.getSignature());
        inputValues.put(DBScheme.marketitemid.name(), purchaseLog.getMarketItemId());
        inputValues.put(DBScheme.useridentifier.name(), purchaseLog.getUserSession().getUserId());
        inputValues.put(DBScheme.markettype.name(), purchaseLog.getMarket().name());
        inputValues.put(DBScheme.status.name(), purchaseLog.getStatus().name());
        inputValues.put(DBScheme.purchasetime.name(), purchaseLog.getPurchaseTime());

        Logger.d("QUERY = insert into " + DBScheme.tablename.getName() + "(" +
                DBScheme.paymentseq.name() + ", " +
                DBScheme.receipt.name() + ", " +
                DBScheme.signature.name() + ", " +
                DBScheme.marketitemid.name() + ", " +
                DBScheme.useridentifier.name() + ", " +
                DBScheme.markettype.name() + ", " +
                DBScheme.status.name()+", " +
                DBScheme.purchasetime.name()+ ")" +
                "values (" +
                inputValues.get(DBScheme.paymentseq.name()) + ", " +
                inputValues.get(DBScheme.receipt.name())+ ", " +
                inputValues.get(DBScheme.signature.name())+ ", " +
                inputValues.get(DBScheme.marketitemid.name())+ ", " +
                inputValues.get(DBScheme.useridentifier.name())+ ", " +
                inputValues.get(DBScheme.markettype.name())+ ", " +
                inputValues.get(DBScheme.status.name())+", " +
                inputValues.get(DBScheme.purchasetime.name())+ ");");

        return db.insertOrThrow(DBScheme.tablename.getName(), null, inputValues);

    }

    /**
     * Overwrites every column, payment sequence included, of the row whose primary key equals the
     * log's key, and returns the number of rows changed, 0 if no row has that key. The same
     * getters as in insertPurchaseLog must be non-null.
     */
    public static int updatePurchaseLog(SQLiteDatabase db, PurchaseLog purchaseLog) {

        StringBuilder whereClause = new StringBuilder();
        ContentValues inputValues = new ContentValues();

        // The key is written into the where clause itself, which is why no selection arguments are
        // passed to update.
        whereClause.append(DBScheme.primarykey.name()).append(" = '").append(purchaseLog.getPrimaryKey()).append("'");
        inputValues.put(DBScheme.paymentseq.name(), purchaseLog.getPaymentSeq());
        inputValues.put(DBScheme.receipt.name(), purchaseLog.getReceipt());
        inputValues.put(DBScheme.signature.name(), purchaseLog.getSignature());
        inputValues.put(DBScheme.marketitemid.name(), purchaseLog.getMarketItemId());
        inputValues.put(DBScheme.useridentifier.name(), purchaseLog.getUserSession().getUserId());
        inputValues.put(DBScheme.markettype.name(), purchaseLog.getMarket().name());
        inputValues.put(DBScheme.status.name(), purchaseLog.getStatus().name());
        inputValues.put(DBScheme.purchasetime.name(), purchaseLog.getPurchaseTime());

        Logger.d("QUERY = update "+DBScheme.tablename.getName()+"set ("+
                inputValues.get(DBScheme.primarykey.name())+ ", " +
                inputValues.get(DBScheme.paymentseq.name())+ ", " +
                inputValues.get(DBScheme.receipt.name()) + ", " +
                inputValues.get(DBScheme.signature.name()) + ", " +
                inputValues.get(DBScheme.marketitemid.name()) + ", " +
                inputValues.get(DBScheme.useridentifier.name()) + ", " +
                inputValues.get(DBScheme.markettype.name()) + ", " +
                inputValues.get(DBScheme.status.name()) + ", " +
                inputValues.get(DBScheme.purchasetime.name()) + ");");

        return db.update(DBScheme.tablename.getName(), inputValues, whereClause.toString(), null);


    }

    /**
     * Reads the whole table. Returns null if the query throws.
     */
    public static List<PurchaseLog> getAllPurchaseLog(SQLiteDatabase db) {

        String query = "SELECT * FROM "+ DBScheme.tablename.getName();
        PurchaseLog purchaseLog = null;
        List<PurchaseLog> purchaseLogs = null;
        Cursor cursor = null;

        try {
            Logger.d("QUERY=%s", query);
            cursor = db.rawQuery(query, null);
        } catch (SQLException e) {
            Logger.e(e);
        }

        if(cursor != null) {
            purchaseLogs = new ArrayList<>();
            // moveToNext starts from before the first row, so every row is visited and an empty
            // table yields an empty list.
            while(cursor.moveToNext()) {
                purchaseLog = getPurchaseLogByCursor(cursor);
                purchaseLogs.add(purchaseLog);
            }
            cursor.close();
        }


        return purchaseLogs;
    }

    /**
     * Maps the cursor's current row by the fixed column indexes; the caller positions the cursor.
     * The user session is rebuilt from the stored user id alone, with null as its first argument.
     * PurchaseStatus.valueOf throws if the stored status is not one of the enum's names.
     */
    private static PurchaseLog getPurchaseLogByCursor(Cursor cursor) {
        int primaryKey = cursor.getInt(primaryKeyColumnIndex);
        String paymentSeq = cursor.getString(paymentSeqColumnIndex);
        String receipt = cursor.getString(receiptColumnIndex);
        String signature = cursor.getString(signatureColumnIndex);
        String marketItemId = cursor.getString(marketItemIdColumnIndex);
        String market = cursor.getString(marketColumnIndex);
        String userIdentifier = cursor.getString(userIdentifierColumnIndex);
        String status = cursor.getString(statusColumnIndex);
        Long purchaseTime = cursor.getLong(purchaseTimeColumnIndex);

        return new PurchaseLog(
                primaryKey,
                paymentSeq,
                receipt,
                signature,
                market,
                marketItemId,
                new UserSession(null, userIdentifier),
                PurchaseStatus.valueOf(status),
                purchaseTime
        );
    }



}
