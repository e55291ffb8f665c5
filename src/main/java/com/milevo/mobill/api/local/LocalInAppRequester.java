package com.milevo.mobill.api.local;

import com.google.gson.JsonElement;
import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppCallback;
import com.milevo.mobill.api.core.InAppResponseListener;
import com.milevo.mobill.net.AbstractRequest;
import com.milevo.mobill.net.JSONRequestRunner;
import com.pridalio.android.iap.http.HttpMethod2;

import org.json.JSONObject;

/**
 * Sends the TEST market's receipt verification to the server's verify API.
 */
class LocalInAppRequester extends AbstractInAppRequester {
    @Override
    public void requestVerification(JSONObject payload, InAppCallback<JsonElement> aCallback) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getVerifyApiUri())
                .method(HttpMethod2.POST)
                .enableJsonBody(true)
                .params(payload);
        new JSONRequestRunner(builder).call(new InAppResponseListener(aCallback));
    }
}
