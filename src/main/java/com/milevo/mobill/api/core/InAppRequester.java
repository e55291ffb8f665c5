/*
 * Sends a verification as a POST to getVerifyApiUri, with the payload as a JSON body and a JSON
 * Content-Type header. JSONRequestRunner runs it off the main thread.
 */
package com.milevo.mobill.api.core;

import com.google.gson.JsonElement;
import com.milevo.mobill.net.AbstractRequest;
import com.milevo.mobill.net.JSONRequestRunner;
import com.pridalio.android.iap.http.HttpMethod;

import org.json.JSONObject;

/**
 * The markets' requester: verifications go to the server's verify API of the registered market.
 */
public class InAppRequester extends AbstractInAppRequester {
    @Override
    public void requestVerification(JSONObject payload, InAppCallback<JsonElement> aCallback) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getVerifyApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(payload);
        // InAppResponseListener turns the reply envelope into the InAppCallback's result and data.
        new JSONRequestRunner(builder).call(new InAppResponseListener(aCallback));
    }
}
