package com.pridalio.android.iap.onestore.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.pridalio.android.iap.database.DatabaseHelper;
import com.pridalio.android.iap.database.Query;
import com.pridalio.android.iap.database.QueryResult;
import com.pridalio.android.iap.onestore.client.model.OneStorePurchase;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores OneStore purchases in the nhn_iap_onestore_v17 table, keyed by orderId, so they can be
 * looked up by user and service zone and deleted once handled.
 */
public class PurchaseDatabase extends DatabaseHelper {
    /**
     * DB 이름
     */
    private static final String DB_NAME = "nhn_iap_onestore";
    /**
     * DB 버전
     */
    private static final int DB_VERSION = 1;

    private final String TAG = PurchaseDatabase.class.getSimpleName();

    private final String backupPrefsName = "backup_pref";
    private final String backupDataKey = "backup_data";

    public PurchaseDatabase(@NonNull Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public List<Query> getTables() {
        final List<Query> tables = new LinkedList<Query>();
        tables.add(new Query.Table.CreateBuilder("nhn_iap_onestore_v17")
                .addColumn("orderId", "TEXT", "PRIMARY KEY")
                .addColumn("userId", "TEXT")
                .addColumn("paymentSeq", "TEXT")
                .addColumn("price", "TEXT")
                .addColumn("productSeq", "TEXT")
                .addColumn("purchaseData", "TEXT")
                .addColumn("purchaseSignature", "TEXT")
                .addColumn("purchaseToken", "TEXT")
                .addColumn("accessToken", "TEXT")
                .addColumn("serviceZone", "TEXT")
                .build());

        return tables;
    }

    /**
     * 저장된 구매 정보를 백업한 뒤 테이블을 다시 만들고 백업한 정보를 복원한다.
     */
    @Override
    public void upgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // The backup must run before the drop: it is the only copy of the stored purchases that
        // survives the recreated table.
        backupPurchases(db);
        // The table is dropped and rebuilt from getTables(), so any schema change there takes
        // effect here; rows come back only through restorePurchases.
        execute(db, new Query.Table.DropBuilder("nhn_iap_onestore_v17").build());
        for (Query table : getTables()) {
            execute(db, table);
        }
        restorePurchases(db);
    }

    private void backupPurchases(@NonNull SQLiteDatabase db) {
        QueryResult result = execute(db, new Query.SelectBuilder("nhn_iap_onestore_v17").build());
        JSONArray purchases = result.getData();
        // If the select fails or returns no data, no backup is written, so any value already under
        // backupDataKey stays and restorePurchases inserts that older set.
        if (result.isSuccessful() && purchases != null) {
            SharedPreferences prefs = getContext().getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(backupDataKey, purchases.toString());
            edit.apply();
        }
    }

    private void restorePurchases(@NonNull SQLiteDatabase db) {
        SharedPreferences prefs = getContext().getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
        // The backup is read back but never removed, so it stays in preferences after the restore.
        String values = prefs.getString(backupDataKey, null);
        if (!TextUtils.isEmpty(values)) {
            try {
                JSONArray array = new JSONArray(values);
                for (int i = 0; i < array.length(); i++) {
                    // Each element is re-parsed from its string form into a JSONObject; optString
                    // turns a missing column into an empty string, not null.
                    JSONObject json = new JSONObject(array.get(i).toString());
                    Query insertQuery = new Query.InsertBuilder("nhn_iap_onestore_v17")
                            .put("orderId", json.optString("orderId"))
                            .put("userId", json.optString("userId"))
                            .put("paymentSeq", json.optString("paymentSeq"))
                            .put("price", json.optString("price"))
                            .put("productSeq", json.optString("productSeq"))
                            .put("purchaseData", json.optString("purchaseData"))
                            .put("purchaseSignature", json.optString("purchaseSignature"))
                            .put("purchaseToken", json.optString("purchaseToken"))
                            .put("accessToken", json.optString("accessToken"))
                            .put("serviceZone", json.optString("serviceZone"))
                            .build();
                    // An insert that fails (for example on a duplicate orderId) is not checked,
                    // and the loop moves on to the next row.
                    execute(db, insertQuery);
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
        Query insertQuery = new Query.InsertBuilder("nhn_iap_onestore_v17")
                .put("orderId", purchase.getOrderId())
                .put("userId", userId)
                .put("paymentSeq", paymentSeq)
                .put("price", price)
                .put("productSeq", productSeq)
                .put("purchaseData", purchase.getPurchaseData())
                .put("purchaseSignature", purchase.getSignature())
                .put("purchaseToken", purchaseToken)
                .put("accessToken", accessToken)
                .put("serviceZone", serviceZone)
                .build();

        // orderId is the primary key, so an insert for an orderId already stored fails and falls
        // through to an update of that row.
        QueryResult insertResult = execute(insertQuery);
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
        Query updateQuery = new Query.UpdateBuilder("nhn_iap_onestore_v17")
                .put("orderId", purchase.getOrderId())
                .put("userId", userId)
                .put("paymentSeq", paymentSeq)
                .put("price", price)
                .put("productSeq", productSeq)
                .put("purchaseData", purchase.getPurchaseData())
                .put("purchaseSignature", purchase.getSignature())
                .put("purchaseToken", purchaseToken)
                .where("orderId", "=", purchase.getOrderId())
                .put("accessToken", accessToken)
                .put("serviceZone", serviceZone)
                .build();
        QueryResult updateResult = execute(updateQuery);
        // An update failure is only logged; the caller gets no signal that the purchase was not
        // stored.
        if (!updateResult.isSuccessful()) {
            Log.e(TAG, "Update fail. " + updateResult.getErrorMessage());
        }
    }

    /**
     * key is matched against orderId, the primary key, so at most one row is removed.
     */
    public void deletePurchase(@NonNull String key) {
        Query q = new Query.DeleteBuilder("nhn_iap_onestore_v17")
                .where("orderId", "=", key)
                .build();

        QueryResult result = execute(q);
        if (!result.isSuccessful()) {
            Log.e(TAG, key + " delete fail. " + result.getErrorMessage());
        }
    }

    /**
     * Only rows matching both userKey and serviceZone are returned; a failed query returns null
     * instead of an empty array.
     */
    public JSONArray getPurchases(String userKey, String serviceZone) {
        Query q = new Query.SelectBuilder("nhn_iap_onestore_v17")
                .where("userId", "=", userKey)
                .where("serviceZone", "=", serviceZone, "AND")
                .build();
        QueryResult result = execute(q);
        if (result.isSuccessful()) {
            return result.getData();
        }
        return null;
    }
}
