/*
 * A no-title activity that hosts a single purchase. It reads the "item" and "callbackId" extras
 * from the intent that started it, initializes NEIAP with a PurchaseCallback, and then starts the
 * purchase. Lifecycle events and activity results are passed on to NEIAP. The outcome goes to the
 * callback registered in CallbackManager under callbackId, and the shared isCalled flag makes sure
 * only the first of a normal result or a forced-termination error is reported.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.R;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.service.NeloService;
import com.milevo.mobill.util.Logger;
import com.pridalio.android.iap.InAppPurchases;

/**
 * @hide
 */
public class IAPActivity extends Activity {
    /**
     * This one instance is used for both initialization and purchase; onDestroy also reads its
     * isCalled flag.
     */
    private final PurchaseCallback purchaseCallback = new PurchaseCallback();

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView. The progress bar shown here is
        // hidden again when the result arrives.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.com_pridalio_iap_main);
        setProgressBarStatus(true);
        Logger.v("IAPActivity onCreate()");

        // If initialization returns false, no purchase is started.
        if (initializeLibraries()) {
            purchaseProcess();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Passes the lifecycle event on to NEIAP, like onRestart, onActivityResult and onDestroy
        // do.
        NEIAP.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        super.onRestart();
        NEIAP.onRestart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.v("purchase done");
        // Passes the result of any activity started during the purchase flow back to NEIAP.
        NEIAP.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        NEIAP.onDestroy();
        // If the activity is destroyed before a result was delivered, it reports forced
        // termination. The flag is set first, so a PurchaseCallback runnable that runs later will
        // skip its delivery.
        if (!purchaseCallback.isCalled) {
            purchaseCallback.isCalled = true;
            notifyForcedTermination();
        }
    }

    private boolean initializeLibraries() {
        boolean isInit = false;
        Logger.v("MOBILL initialize start");
        // The id, defaulting to 0, is set before initialize, so results produced during
        // initialization reach the right registered callback.
        purchaseCallback.setCallbackId(getIntent().getIntExtra("callbackId", 0));
        isInit = NEIAP.initialize(this, purchaseCallback);
        Logger.d("MOBILL initialize result: " + isInit);

        if (isInit) {
            // The log service is set up only once per process; later activities skip this step.
            // Its user id is set to the configuration summary string.
            if (!NeloService.isInit()) {
                NeloService.init(getApplication(), "log-collector.example", 10006,
                        "mobill-android", InAppPurchases.getSdkVersion());
                NeloService.setUserId(InAppConfigurationManager.getInstance().getConfigurationInfo());
            }
        } else {
            return false;
        }
        return true;
    }

    private void purchaseProcess() {
        INEItem aItem = (INEItem) getIntent().getSerializableExtra("item");
        // Sets the same intent value again before the purchase uses the callback.
        purchaseCallback.setCallbackId(getIntent().getIntExtra("callbackId", 0));
        NEIAP.purchase(this, aItem, purchaseCallback);
    }

    /**
     * Hands the purchase outcome back to the caller's registered callback, at most once, and then
     * closes the activity.
     */
    private class PurchaseCallback implements INECallback {
        private int callbackId;
        private boolean isCalled = false;

        @Override
        public void onCallback(final INEResult result, final Object callbackData) {
            // Runs on the UI thread, so isCalled is checked and set on the same thread that
            // onDestroy uses.
            IAPActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCalled) {
                        isCalled = true;
                        Logger.i("PurchaseCallback onCallback = %s", result);
                        // If no callback is registered for the id, the result is dropped, but the
                        // progress bar is still hidden and the activity still finishes.
                        INECallback callback = CallbackManager.callbacks.get(callbackId);

                        if (callback != null) {
                            CallbackManager.getCallback(callbackId)
                                    .onCallback(result, callbackData);
                        }
                        setProgressBarStatus(false);
                        finish();
                    }
                }
            });

        }

        /**
         * @param callbackId   the callbackId to set
         */
        void setCallbackId(int callbackId) {
            this.callbackId = callbackId;
        }
    }

    /**
     * Sends the FORCED_TERMINATION_ERROR code and message with null data to the callback
     * registered under the intent's callbackId.
     */
    private void notifyForcedTermination() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CallbackManager
                        .getCallback(IAPActivity.this.getIntent().getIntExtra("callbackId", 0))
                        .onCallback(
                                new InAppResult(InAppExceptionType.FORCED_TERMINATION_ERROR
                                        .getErrorCode(), InAppExceptionType
                                        .FORCED_TERMINATION_ERROR.getMessage()), null);
                Logger.i("Forced Termination.");
            }
        });
    }

    /**
     * GONE removes the bar from the layout rather than only hiding it.
     */
    private void setProgressBarStatus(boolean isVisible) {
        View progressBar = findViewById(R.id.com_pridalio_iap_main_progress_bar);
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
