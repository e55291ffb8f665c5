/*
 * Runs one store purchase as its own screen for IapLegacyAdapter.requestPurchase: it reads the
 * user id and product sequence from the intent extras, checks them, and asks a store client from
 * IapConfig to buy the product. Each outcome, including input errors and the screen closing early,
 * goes to the purchase callback registered in CallbackRegistry. The resultDelivered flag keeps
 * onDestroy from reporting a second time after a real result.
 */
package com.pridalio.android.iap.legacy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.PurchaseInfo;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.onestore.R;

public class IapServicePurchaseActivity extends Activity {
    /**
     * Extra keys the adapter uses when starting this screen; both values travel as strings.
     */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_PRODUCT_SEQ = "productSeq";

    /**
     * Handed to the store client with the purchase request; onActivityResult forwards every result
     * to that client.
     */
    private static final int REQUEST_CODE_PURCHASE = 101;

    private StoreApi iapClient;
    private boolean resultDelivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iap_service_purchase);

        setProgressVisible(View.VISIBLE);

        final Intent intent = getIntent();
        final String productSeq = intent.getStringExtra(IapServicePurchaseActivity.EXTRA_PRODUCT_SEQ);
        final String userId = intent.getStringExtra(IapServicePurchaseActivity.EXTRA_USER_ID);

        StoreApi.PurchaseCallback callback = CallbackRegistry.getInstance().getPurchaseCallback();
        // With no registered callback none of the branches run, and the screen does not finish
        // itself.
        if (callback != null) {
            // The user id is checked before the product, so an intent missing both reports the
            // authorization error.
            if (TextUtils.isEmpty(userId)) {
                int errorCode = InAppExceptionType.AUTHORIZATION_ERROR.getErrorCode();
                String errorMessage = InAppExceptionType.AUTHORIZATION_ERROR.getMessage();
                // The early error paths deliver their one result and close the screen.
                deliverResult(new IapResult(errorCode, errorMessage), null);
                finish();
            } else if (TextUtils.isEmpty(productSeq)) {
                // An empty product sequence is reported with the initialization error code and a
                // fixed message.
                int errorCode = InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode();
                String errorMessage = "Product sequence cannot be null or empty.";
                deliverResult(new IapResult(errorCode, errorMessage), null);
                finish();
            } else {
                iapClient = IapConfig.getInstance().createPurchaseClient(this);
                iapClient.connect(new StoreApi.ConsumeCallback() {
                    @Override
                    public void onConsumed(@NonNull IapResult result) {
                        // The connect result is not checked; the purchase is requested after
                        // either outcome, and its result and purchase details go to the caller.
                        iapClient.requestPurchase(IapServicePurchaseActivity.this, productSeq, userId, REQUEST_CODE_PURCHASE, new StoreApi.PurchaseCallback() {
                            @Override
                            public void onPurchase(@NonNull IapResult result, @Nullable PurchaseInfo purchase) {
                                deliverResult(result, purchase);

                                setProgressVisible(View.GONE);

                                finish();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If the screen closes before the store answered, the caller gets a forced-termination
        // result with no purchase; IapLegacyAdapter's callback then clears its in-progress flag.
        if (!resultDelivered) {
            deliverResult(new IapResult(InAppExceptionType.FORCED_TERMINATION_ERROR.getErrorCode(), InAppExceptionType.FORCED_TERMINATION_ERROR.getMessage()), null);
        }

        if (iapClient != null) {
            iapClient.dispose();
            iapClient = null;
        }
    }

    /**
     * resultDelivered is set even when no callback is registered.
     */
    private void deliverResult(@NonNull IapResult result, @Nullable PurchaseInfo purchase) {
        StoreApi.PurchaseCallback callback = CallbackRegistry.getInstance().getPurchaseCallback();
        if (callback != null) {
            callback.onPurchase(result, purchase);
        }
        resultDelivered = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (iapClient != null) {
            iapClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setProgressVisible(int visibility) {
        View view = findViewById(R.id.com_pridalio_iap_onestore_purchase_progress_bar);
        view.setVisibility(visibility);
    }
}
