/*
 * Runs a store login as its own screen for ensureLoggedIn: it builds a store client from
 * IapConfig, connects, requests login and reports the outcome to the result callback registered in
 * CallbackRegistry. The resultDelivered flag lets onDestroy still report when the screen goes away
 * before the store answers.
 */
package com.pridalio.android.iap.legacy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.StoreApi;
import com.pridalio.android.iap.onestore.R;

public class IapServiceLoginActivity extends Activity {
    private static final int REQUEST_CODE_LOGIN = 101;

    private StoreApi iapClient;
    private boolean resultDelivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iap_service_login);

        setProgressVisible(View.VISIBLE);

        iapClient = IapConfig.getInstance().createPurchaseClient(this);
        iapClient.connect(new StoreApi.ConsumeCallback() {
            @Override
            public void onConsumed(@NonNull IapResult result) {
                // The connect result is not checked; requestLogin is called after either outcome,
                // and its result is what gets delivered.
                iapClient.requestLogin(IapServiceLoginActivity.this, REQUEST_CODE_LOGIN, new StoreApi.ResultCallback() {
                    @Override
                    public void onResult(@NonNull IapResult result) {
                        deliverResult(result);

                        setProgressVisible(View.GONE);

                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If the screen is destroyed before the store answered, the caller gets a
        // forced-termination result instead of waiting.
        if (!resultDelivered) {
            deliverResult(new IapResult(InAppExceptionType.FORCED_TERMINATION_ERROR.getErrorCode(), InAppExceptionType.FORCED_TERMINATION_ERROR.getMessage()));
        }

        if (iapClient != null) {
            iapClient.dispose();
            iapClient = null;
        }
    }

    /**
     * Marks delivery even when no callback is registered, so onDestroy does not report again.
     */
    private void deliverResult(@NonNull IapResult result) {
        StoreApi.ResultCallback callback = CallbackRegistry.getInstance().getResultCallback();
        if (callback != null) {
            callback.onResult(result);
        }

        resultDelivered = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards activity results to the client so the store's login flow, started with
        // REQUEST_CODE_LOGIN, can complete requestLogin.
        if (iapClient != null) {
            iapClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setProgressVisible(int visibility) {
        View view = findViewById(R.id.com_pridalio_iap_onestore_login_progress_bar);
        view.setVisibility(visibility);
    }
}
