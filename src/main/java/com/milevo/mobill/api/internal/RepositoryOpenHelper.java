/*
 * Builds and migrates the local schema through SQLiteOpenHelper's callbacks. On first creation it
 * makes two tables, both named and typed from DBScheme. One is the purchase log table, with an
 * autoincrement key plus payment, receipt, signature, item, user, market, status and time columns.
 * The other is keyed by app id and user id and holds an active flag. On a version change it reads
 * every stored purchase log, drops and recreates only the purchase log table, and inserts the
 * saved rows again through PurchaseLogDaoImpl; the second table is not touched by onUpgrade.
 */
package com.milevo.mobill.api.internal;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milevo.mobill.api.model.DBScheme;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.util.Logger;

import java.util.List;

class RepositoryOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "[RepositoryOpenHelper]";

    RepositoryOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        Logger.d("constructor() : database name = %s, version = %d", name, version);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        Logger.d("onCreate() : database version = %d", database.getVersion());
        createAllTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d("onUpgrade() : database version = %d -> %d", oldVersion, newVersion);
        syncDatabase(db);
    }

    /**
     * Each create step catches its own SQLException, so a failure on the first table does not stop
     * the second; both boolean results are ignored here.
     */
    private synchronized void createAllTables(SQLiteDatabase database) {
        createPurchaseLogTables(database);
        createActiveSearchUnconsumeTables(database);
    }

    /**
     * Builds one CREATE TABLE statement in which "if not exists" makes a second run on an existing
     * table do nothing. Column names come from the enum constants' name() and the table name from
     * getName(), so the key column reads as "primarykey <type> PRIMARY KEY AUTOINCREMENT". Returns
     * false only when execSQL throws SQLException, and syncDatabase uses that result to decide
     * whether to restore rows.
     */
    private synchronized boolean createPurchaseLogTables(SQLiteDatabase database) {
        boolean result = true;
        StringBuilder queryPhase = new StringBuilder();
        queryPhase.append("create table if not exists ").append(DBScheme.tablename.getName());
        queryPhase.append(" ( ");
        queryPhase.append(DBScheme.primarykey.name()).append(" ").append(DBScheme.primarykey.getType()).append(" PRIMARY KEY AUTOINCREMENT");
        queryPhase.append(", ");

        queryPhase.append(DBScheme.paymentseq.name()).append(" ").append(DBScheme.paymentseq.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.receipt.name()).append(" ").append(DBScheme.receipt.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.signature.name()).append(" ").append(DBScheme.signature.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.marketitemid.name()).append(" ").append(DBScheme.marketitemid.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.useridentifier.name()).append(" ").append(DBScheme.useridentifier.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.markettype.name()).append(" ").append(DBScheme.markettype.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.status.name()).append(" ").append(DBScheme.status.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.purchasetime.name()).append(" ").append(DBScheme.purchasetime.getType());
        queryPhase.append(");");

        try {
            Logger.d("QUERY=%s", queryPhase.toString());
            database.execSQL(queryPhase.toString());
        } catch (SQLException e) {
            result = false;
            Logger.e(e);
        }

        return result;
    }

    /**
     * Column names here come from getName() rather than name() as in the purchase log table. The
     * composite primary key allows one row per app id and user id pair.
     */
    private synchronized boolean createActiveSearchUnconsumeTables(SQLiteDatabase database) {
        boolean result = true;
        StringBuilder queryPhase = new StringBuilder();
        queryPhase.append("create table if not exists ").append(DBScheme.table_activeSearchUnconsume.getName());
        queryPhase.append(" ( ");
        queryPhase.append(DBScheme.activeSearchUnconsume_appId.getName()).append(" ").append(DBScheme.activeSearchUnconsume_appId.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.activeSearchUnconsume_userId.getName()).append(" ").append(DBScheme.activeSearchUnconsume_userId.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.activeSearchUnconsume_activeYn.getName()).append(" ").append(DBScheme.activeSearchUnconsume_activeYn.getType());
        queryPhase.append(", ");
        queryPhase.append("primary key (").append(DBScheme.activeSearchUnconsume_appId.getName()).append(", ").append(DBScheme.activeSearchUnconsume_userId.getName())
                .append(")");
        queryPhase.append(");");

        try {
            Logger.d("QUERY=%s", queryPhase.toString());
            database.execSQL(queryPhase.toString());
        } catch (SQLException e) {
            result = false;
            Logger.e(e);
        }

        return result;
    }

    /**
     * The order matters: the logs are read before the drop because the drop discards them, and
     * they are inserted again only after the table exists once more.
     */
    private synchronized void syncDatabase(SQLiteDatabase database) {
        Logger.d("Sync DataBase");

        // The logs are read through the database handle onUpgrade received, since the helper is in
        // the middle of upgrading it.
        List<PurchaseLog> purchaseLogs = PurchaseLogDaoImpl.getAllPurchaseLog(database);

        StringBuilder builder = new StringBuilder();
        builder.append("DROP TABLE IF EXISTS ").append(DBScheme.tablename.getName());

        String query = builder.toString();
        try {
            Logger.d("QUERY=%s", query);
            // A failed drop is only logged, and the method goes on to the create step.
            database.execSQL(query);
        } catch (SQLException e) {
            Logger.e(e);
        }

        // Rows are restored only when the create statement succeeded; otherwise the logs read
        // above are discarded and only the SQL error is logged.
        boolean createSuccess = createPurchaseLogTables(database);
        if(createSuccess) {
            // A null or empty list skips copying, which leaves the recreated table empty.
            if(purchaseLogs != null && purchaseLogs.size() > 0) {
                Logger.d("Copy purchaseLogs : " + purchaseLogs.size());
                for(PurchaseLog purchaseLog : purchaseLogs) {
                    Logger.d("insert purchaseLog : " + purchaseLog.getPaymentSeq()+", "+purchaseLog.getMarketItemId()+", "+purchaseLog.getUserSession().getUserId());
                    PurchaseLogDaoImpl.insertPurchaseLog(database, purchaseLog);
                }
            }
        }
    }

}
