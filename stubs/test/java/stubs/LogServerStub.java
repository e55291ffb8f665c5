package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's log server (the collector behind {@code com.pridalio.android.iap.log.api.LogSender}).
 * It takes {@code POST /v2/log} with a JSON array of records, keeps each record and each batch, and answers
 * in the reply format the client reads: a header for the batch and one result per record (a record without
 * projectName, logLevel or body is refused). Point the SDK at it with the system property
 * {@code pridalio.log.server.url} set to {@link #url()}.
 */
public class LogServerStub extends JsonHttpStub {
    public static final int MISSING_FIELD = 400;

    private final List<JSONObject> records = new ArrayList<>();
    private final List<Integer> batchSizes = new ArrayList<>();

    public synchronized List<JSONObject> records() {
        return new ArrayList<>(records);
    }

    public synchronized List<Integer> batchSizes() {
        return new ArrayList<>(batchSizes);
    }

    @Override
    protected Reply handle(String method, String path, String query, String body) throws Exception {
        if (!"POST".equals(method) || !path.equals("/v2/log")) {
            return notFound();
        }
        if (!body.startsWith("[")) {
            return ok(new JSONObject().put("header", result(false, MISSING_FIELD, "The body is not a JSON array")));
        }
        JSONArray batch = new JSONArray(body);
        JSONArray results = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject record = batch.getJSONObject(i);
            String missing = null;
            for (String key : new String[] {"projectName", "logLevel", "body"}) {
                if (record.optString(key).isEmpty()) {
                    missing = key;
                }
            }
            if (missing == null) {
                records.add(record);
            }
            results.put(missing == null ? result(true, 0, "SUCCESS") : result(false, MISSING_FIELD, "No " + missing));
        }
        batchSizes.add(batch.length());
        return ok(new JSONObject().put("header", result(true, 0, "SUCCESS"))
                .put("body", new JSONObject().put("data", new JSONObject().put("resultList", results))));
    }

    private static JSONObject result(boolean successful, int code, String message) throws Exception {
        return new JSONObject().put("isSuccessful", successful).put("resultCode", code).put("resultMessage", message);
    }
}
