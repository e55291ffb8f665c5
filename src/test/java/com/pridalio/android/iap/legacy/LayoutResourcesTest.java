/*
 * Checks that the purchase, login and main layouts inflate with the application context and hold
 * their progress bars, each looked up through the R class of the package that owns it: the
 * onestore R for purchase and login, the mobill api R for main.
 */
package com.pridalio.android.iap.legacy;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import com.pridalio.android.iap.onestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutResourcesTest {
    @Test
    public void layoutsResolveByTheIdsOfTheirRClass() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        View purchase = inflater.inflate(R.layout.activity_iap_service_purchase, null);
        assertNotNull(purchase.findViewById(R.id.com_pridalio_iap_onestore_purchase_progress_bar));
        View login = inflater.inflate(R.layout.activity_iap_service_login, null);
        assertNotNull(login.findViewById(R.id.com_pridalio_iap_onestore_login_progress_bar));
        // The main layout and its id come from a different package's R class than the two above.
        View main = inflater.inflate(com.milevo.mobill.api.R.layout.com_pridalio_iap_main, null);
        assertNotNull(main.findViewById(com.milevo.mobill.api.R.id.com_pridalio_iap_main_progress_bar));
    }
}
