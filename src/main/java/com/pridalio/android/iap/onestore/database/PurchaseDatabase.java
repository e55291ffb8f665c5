/*
 * Keeps purchase records in a single SQLite table keyed by orderId, using the query builders and
 * execution methods inherited from DatabaseExecutor. getTables supplies the table definition both
 * at creation and during onUpgrade. onUpgrade copies every row into SharedPreferences as a JSON
 * array, drops and recreates the table, then inserts the rows back from that JSON. savePurchase
 * writes a row by insert and falls back to an update of the same orderId when the insert fails,
 * deletePurchase removes a row by orderId, and getPurchases reads the rows matching a user and
 * service zone.
 */
package com.pridalio.android.iap.onestore.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.pridalio.android.iap.database.DatabaseExecutor;
import com.pridalio.android.iap.database.Query;
import com.pridalio.android.iap.database.QueryResult;
import com.pridalio.android.iap.onestore.billing.model.OneStorePurchase;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseDatabase extends DatabaseExecutor {
    /**
     * DB 이름
     */
    private static final String DB_NAME = "nhn_iap_onestore";
    /**
     * DB 버전
     */
    private static final int DB_VERSION = 1;

    private final String TAG = PurchaseDatabase.class.getSimpleName();

    /**
     * SharedPreferences file and key that carry the JSON backup from backupPurchases to
     * restorePurchases across the drop and recreate in onUpgrade.
     */
    private final String backupPrefsName = "backup_pref";
    private final String backupDataKey = "backup_data";

    public PurchaseDatabase(@NonNull Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    /**
     * Returns a single create query; orderId is the primary key and every other column is TEXT, so
     * prices and sequence numbers are stored as strings. onUpgrade reuses this list, so a column
     * added here must also be added to the insert builders in restorePurchases and savePurchase to
     * get filled.
     */
    @Override
    public List<Query> getTables() {
        final List<Query> tables = new LinkedList<Query>();
        tables.add(new Query.TableQueries.CreateTableQuery("nhn_iap_onestore_v17")
                .addDefinition("orderId", "TEXT", "PRIMARY KEY")
                .addDefinition("userId", "TEXT")
                .addDefinition("paymentSeq", "TEXT")
                .addDefinition("price", "TEXT")
                .addDefinition("productSeq", "TEXT")
                .addDefinition("purchaseData", "TEXT")
                .addDefinition("purchaseSignature", "TEXT")
                .addDefinition("purchaseToken", "TEXT")
                .addDefinition("accessToken", "TEXT")
                .addDefinition("serviceZone", "TEXT")
                .getQuery());

        return tables;
    }

    /**
     * 저장된 구매 정보를 백업한 뒤 테이블을 다시 만들고 백업한 정보를 복원한다.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // The backup has to run before the drop on the next line, because the drop discards every
        // row.
        backupPurchases(db);
        executeOn(db, new Query.TableQueries.DropTableQuery("nhn_iap_onestore_v17").getQuery());
        for (Query table : getTables()) {
            executeOn(db, table);
        }
        // Restore runs only after the tables from getTables exist again, since its inserts need
        // the recreated table.
        restorePurchases(db);
    }

    private void backupPurchases(@NonNull SQLiteDatabase db) {
        // Reads every row with no condition, through executeOn with the db given to onUpgrade, so
        // it reads the database being upgraded.
        QueryResult result = executeOn(db, new Query.SelectQuery("nhn_iap_onestore_v17").getQuery());
        JSONArray purchases = result.getData();
        // Nothing is written when the select fails or yields no data array.
        if (result.isSuccessful() && purchases != null) {
            SharedPreferences prefs = getContext().getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(backupDataKey, purchases.toString());
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the read in restorePurchases right after the drop already sees this value.
            edit.apply();
        }
    }

    private void restorePurchases(@NonNull SQLiteDatabase db) {
        SharedPreferences prefs = getContext().getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
        String values = prefs.getString(backupDataKey, null);
        // A missing key gives null, and TextUtils.isEmpty treats null and an empty string alike,
        // so restore is skipped when no backup was stored.
        if (!TextUtils.isEmpty(values)) {
            try {
                JSONArray array = new JSONArray(values);
                for (int i = 0; i < array.length(); i++) {
                    // Each array element is turned back into a JSONObject; optString yields an
                    // empty string for a key the stored row lacks, so such a column is restored as
                    // an empty string rather than null.
                    JSONObject json = new JSONObject(array.get(i).toString());
                    Query insertQuery = new Query.InsertQuery("nhn_iap_onestore_v17")
                            .addValue("orderId", json.optString("orderId"))
                            .addValue("userId", json.optString("userId"))
                            .addValue("paymentSeq", json.optString("paymentSeq"))
                            .addValue("price", json.optString("price"))
                            .addValue("productSeq", json.optString("productSeq"))
                            .addValue("purchaseData", json.optString("purchaseData"))
                            .addValue("purchaseSignature", json.optString("purchaseSignature"))
                            .addValue("purchaseToken", json.optString("purchaseToken"))
                            .addValue("accessToken", json.optString("accessToken"))
                            .addValue("serviceZone", json.optString("serviceZone"))
                            .getQuery();
                    executeOn(db, insertQuery);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void savePurchase(
            @NonNull OneStorePurchase purchase,
            @NonNull String userId,
            @NonNull String paymentSeq,
            @NonNull String price,
            @NonNull String productSeq,
            @NonNull String purchaseToken,
            @NonNull String accessToken,
            @NonNull String serviceZone) {
        Query insertQuery = new Query.InsertQuery("nhn_iap_onestore_v17")
                .addValue("orderId", purchase.getOrderId())
                .addValue("userId", userId)
                .addValue("paymentSeq", paymentSeq)
                .addValue("price", price)
                .addValue("productSeq", productSeq)
                .addValue("purchaseData", purchase.getPurchaseData())
                .addValue("purchaseSignature", purchase.getSignature())
                .addValue("purchaseToken", purchaseToken)
                .addValue("accessToken", accessToken)
                .addValue("serviceZone", serviceZone)
                .getQuery();

        QueryResult insertResult = execute(insertQuery);
        // A failed insert, such as one for an orderId already in the table where the primary key
        // allows only one row, is retried as an update that overwrites that row with the new
        // values.
        if (!insertResult.isSuccessful()) {
            updatePurchase(purchase, userId, paymentSeq, price, productSeq, purchaseToken, accessToken, serviceZone);
        }
    }

    private void updatePurchase(
            @NonNull OneStorePurchase purchase,
            @NonNull String userId,
            @NonNull String paymentSeq,
            @NonNull String price,
            @NonNull String productSeq,
            @NonNull String purchaseToken,
            @NonNull String accessToken,
            @NonNull String serviceZone) {
        // Sets every column, orderId included, on the row whose orderId equals the purchase's own
        // orderId.
        Query updateQuery = new Query.UpdateQuery("nhn_iap_onestore_v17")
                .addValue("orderId", purchase.getOrderId())
                .addValue("userId", userId)
                .addValue("paymentSeq", paymentSeq)
                .addValue("price", price)
                .addValue("productSeq", productSeq)
                .addValue("purchaseData", purchase.getPurchaseData())
                .addValue("purchaseSignature", purchase.getSignature())
                .addValue("purchaseToken", purchaseToken)
                .addCondition("orderId", "=", purchase.getOrderId())
                .addValue("accessToken", accessToken)
                .addValue("serviceZone", serviceZone)
                .getQuery();
        QueryResult updateResult = execute(updateQuery);
        // Failure is only logged; savePurchase returns normally either way, so its caller is not
        // told.
        if (!updateResult.isSuccessful()) {
            Log.e(TAG, "Update fail. " + updateResult.getErrorMessage());
        }
    }

    /**
     * key is matched against orderId; a failure is only logged, and nothing reports whether any
     * row matched.
     */
    public void deletePurchase(@NonNull String key) {
        Query q = new Query.DeleteQuery("nhn_iap_onestore_v17")
                .addCondition("orderId", "=", key)
                .getQuery();

        QueryResult result = execute(q);
        if (!result.isSuccessful()) {
            Log.e(TAG, key + " delete fail. " + result.getErrorMessage());
        }
    }

    /**
     * Both conditions must hold, joined by AND. Returns the result data on success and null when
     * the query fails, so a caller can tell a failed read apart from a successful one.
     */
    public JSONArray getPurchases(String userKey, String serviceZone) {
        Query q = new Query.SelectQuery("nhn_iap_onestore_v17")
                .addCondition("userId", "=", userKey)
                .addCondition("serviceZone", "=", serviceZone, "AND")
                .getQuery();
        QueryResult result = execute(q);
        if (result.isSuccessful()) {
            return result.getData();
        }
        return null;
    }
}
