package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs the paused main looper, while background threads work, until a condition holds (30 s at most). */
public final class Looping {
    private Looping() {
    }

    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the next activity that {@code host} starts for a result (plain starts, request code -1, are skipped). */
    public static ShadowActivity.IntentForResult startedForResult(Activity host) {
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        until(() -> {
            if (started.get() == null || started.get().requestCode == -1) {
                started.set(shadowOf(host).getNextStartedActivityForResult());
            }
            return started.get() != null && started.get().requestCode != -1;
        });
        return started.get();
    }
}
