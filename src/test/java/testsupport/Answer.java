/*
 * Collects the single answer of a Gamebase call through any of three callback interfaces, each of
 * which funnels into onCallback(data, exception). await polls with Looping until that call has
 * run. Because done is volatile and written last, the data and error written before it are visible
 * once await returns.
 */
package testsupport;

import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.purchase.Purchasable;

/** The one answer of a Gamebase call, awaited with the main looper running. */
public final class Answer<T> implements GamebaseDataCallback<T>, GamebaseCallback, Purchasable.PurchaseCallback<T> {
    /**
     * Written after data and error, so a thread that sees true also sees both values.
     */
    private volatile boolean done;
    public T data;
    public GamebaseException error;

    @Override
    public void onCallback(T data, GamebaseException exception) {
        this.data = data;
        this.error = exception;
        done = true;
    }

    @Override
    public void onCallback(GamebaseException exception) {
        // A call that gives no data is recorded with null data and its exception, which may itself
        // be null for success.
        onCallback(null, exception);
    }

    @Override
    public void onSuccess(T result) {
        onCallback(result, null);
    }

    @Override
    public void onError(GamebaseException exception) {
        onCallback(null, exception);
    }

    public Answer<T> await() {
        Looping.until(() -> done);
        return this;
    }

    /** The error code, or 0 for success. */
    public int code() {
        // Waits for the answer first, so calling code() alone is enough.
        await();
        return error == null ? 0 : error.getCode();
    }
}
