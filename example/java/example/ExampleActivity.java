/*
 * Runs a chain of SDK calls in which each call starts only inside the callback of the call before
 * it. First it registers the purchase settings and reports the app id. Then it queries the item
 * catalogue, the store prices and one purchase of ITEM_SEQ. Last, startGamebase initializes
 * Gamebase and logs in as a guest. Every answer goes through report into the shared results list,
 * so a caller can poll its size to see how far the chain has got.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.milevo.mobill.api.core.InAppServer;
import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.iap.InAppPurchase;
import com.pridalio.android.iap.InAppPurchases;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's screen using the SDK: in-app purchase settings, the item catalogue and the store's prices, one
 * purchase, then Gamebase's initialize and a guest login. Each call's answer is kept in {@link #results}.
 */
public class ExampleActivity extends Activity {
    public static final long ITEM_SEQ = 1000123L;

    public final List<String> results = new ArrayList<>();

    private void report(String call, Object result, Exception error) {
        // A non-null error replaces the result, so a failed call reads like "queryItems -> error
        // <message>". A null result with no error prints as "null".
        results.add(call + " -> " + (error == null ? result : "error " + error.getMessage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final InAppPurchase iap = InAppPurchases.InAppPurchase;
        iap.registerAppId(1001);
        iap.registerMarketId("GG");
        iap.registerServerPhase(InAppServer.ALPHA);
        iap.registerUserId("player-1");
        report("InAppPurchases.getAppId()", InAppPurchases.getAppId(), null);

        // The nesting keeps the order fixed: prices are asked for only after the catalogue
        // answers, and the purchase only after the prices answer.
        iap.queryTCConsoleItems(this, (items, e) -> {
            report("queryTCConsoleItems", items, e);
            iap.queryItems(this, (priced, e2) -> {
                report("queryItems", priced, e2);
                iap.requestPurchase(this, ITEM_SEQ, (purchase, e3) -> {
                    report("requestPurchase(" + ITEM_SEQ + ")", purchase, e3);
                    // Gamebase starts after the purchase callback whether the purchase succeeded
                    // or failed.
                    startGamebase();
                });
            });
        });
    }

    private void startGamebase() {
        // The IAP app id given here, 1001, matches the one registered with the in-app purchase
        // settings.
        GamebaseConfiguration configuration = GamebaseConfiguration.newBuilder("example-app", "1.0.0", "GG")
                .setZoneType("alpha").setIapAppId(1001).build();
        Gamebase.initialize(this, configuration, (launchingInfo, e) -> {
            report("Gamebase.initialize", launchingInfo, e);
            Gamebase.login(this, "guest", null, (authToken, e2) -> {
                report("Gamebase.login(guest)", authToken, e2);
                // The user id is read only after the login callback has run.
                report("Gamebase.getUserID()", Gamebase.getUserID(), null);
            });
        });
    }
}
