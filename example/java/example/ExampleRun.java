package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.milevo.mobill.api.core.IAPActivity;
import com.milevo.mobill.api.google.service.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.GamebaseServerStub;
import stubs.MobillServerStub;
import testsupport.Looping;

/**
 * Runs ExampleActivity on Robolectric (the Android host here) against the stand-ins of stubs/ on 127.0.0.1,
 * playing the parts Android plays (starting the purchase activity, the store screen's answer), and prints
 * what each call returned. Command: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        MobillServerStub mobill = new MobillServerStub();
        mobill.start();
        // Both items use app 1001, the id ExampleActivity registers.
        mobill.addItem(1001, ExampleActivity.ITEM_SEQ, "Gem 100", "gem_100", true);
        mobill.addItem(1001, 1000124L, "Gem 500 (retired)", "gem_500", false);
        GamebaseServerStub gamebase = new GamebaseServerStub().startAndWait();
        // Set before the activity starts, since getAPIHost reads this property on every request.
        System.setProperty("pridalio.mobill.server.url", mobill.url());
        System.setProperty("pridalio.gamebase.server.url", gamebase.url());
        IabHelper.addProduct("gem_100", 1_200_000L, "USD");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");

        ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The purchase runs in IAPActivity, which opens the store's purchase screen; the player pays nothing.
        Looping.until(() -> game.results.size() == 3 && shadowOf(game).peekNextStartedActivity() != null);
        IAPActivity purchase = Robolectric.buildActivity(IAPActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        Looping.until(() -> {
            ShadowActivity.IntentForResult store = shadowOf(purchase).getNextStartedActivityForResult();
            // Only a start made with a request code is answered; RESULT_OK with an empty Intent
            // plays the store screen.
            if (store != null && store.requestCode != -1) {
                shadowOf(purchase).receiveResult(store.intent, Activity.RESULT_OK, new Intent());
            }
            // Seven results: the three above, the purchase, Gamebase's initialize, login and
            // getUserID.
            return game.results.size() >= 7;
        });

        for (String result : game.results) {
            System.out.println(result);
        }
        gamebase.stop();
        mobill.stop();
    }
}
