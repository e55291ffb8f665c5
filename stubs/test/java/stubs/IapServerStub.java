package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IAP server that {@code com.pridalio.android.iap.api.IapService} talks to (a billing
 * service that cannot be had here). It keeps everything in memory: the item catalogue that the caller
 * loads with {@link #addItem}, reservations (paymentSeq and accessToken), verified purchases with their
 * purchase tokens, payment status changes and consumption. Point the client at it with the system
 * property {@code pridalio.iap.server.url} set to {@link #url()}.
 */
public class IapServerStub extends JsonHttpStub {
    /** Server codes it answers with (the client passes them on as they are). */
    public static final int UNKNOWN_ITEM = 5001;
    public static final int UNKNOWN_PAYMENT = 5002;
    public static final int NOT_ALLOWED = 5003;
    public static final int PAYMENT_CLOSED = 5024;

    private final List<JSONObject> items = new ArrayList<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private int nextSeq = 1;

    /** One reservation and what became of it. */
    public static final class Payment {
        public final String paymentSeq;
        public final String accessToken;
        public final JSONObject item;
        public final String appSeq;
        public final String userKey;
        public String status = "RESERVED";
        public String purchaseToken;
        public JSONObject receipt;
        public String price;
        public String currency;
        public boolean consumed;

        Payment(String paymentSeq, String accessToken, JSONObject item, String appSeq, String userKey) {
            this.paymentSeq = paymentSeq;
            this.accessToken = accessToken;
            this.item = item;
            this.appSeq = appSeq;
            this.userKey = userKey;
        }
    }

    /** Adds an item to the catalogue of the app {@code appSeq}; an item not in use is listed only with isAllItem=true. */
    public synchronized void addItem(String appSeq, String appName, String marketId, long itemSeq, String itemName,
                                     String marketItemId, boolean inUse) throws Exception {
        items.add(new JSONObject().put("appSeq", appSeq).put("appName", appName).put("marketId", marketId)
                .put("itemSeq", String.valueOf(itemSeq)).put("itemName", itemName).put("marketItemId", marketItemId)
                .put("usingStatus", inUse ? "USE" : "UNUSE").put("regYmdt", "2026-01-01"));
    }

    public synchronized Payment payment(String paymentSeq) {
        return payments.get(paymentSeq);
    }

    public synchronized List<Payment> payments() {
        return new ArrayList<>(payments.values());
    }

    @Override
    protected Reply handle(String method, String path, String query, String text) throws Exception {
        String[] p = path.substring(1).split("/");
        JSONObject body = json(text);
        if ("GET".equals(method) && p.length == 3 && p[0].equals("item") && p[1].equals("list")) {
            return itemList(p[2], query != null && query.contains("isAllItem=true"));
        }
        if (!"POST".equals(method)) {
            return notFound();
        }
        if (p.length == 3 && p[0].equals("v1") && p[1].equals("reserve")) {
            return reserve(p[2], body);
        }
        if (p.length == 3 && p[0].equals("v1") && p[1].equals("verify")) {
            return verify(body);
        }
        if (path.equals("/v1/consumable/list")) {
            return consumableList(body);
        }
        if (path.equals("/v1/payment/change")) {
            return change(body);
        }
        if (p.length == 6 && p[0].equals("inapp") && p[2].equals("consume") && p[4].equals("items")) {
            return consume(p[3], p[5], body);
        }
        return notFound();
    }

    private Reply itemList(String appSeq, boolean allItems) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            if (item.getString("appSeq").equals(appSeq) && (allItems || "USE".equals(item.getString("usingStatus")))) {
                JSONObject listed = new JSONObject(item.toString());
                listed.remove("appSeq");
                list.put(listed);
            }
        }
        return success(new JSONObject().put("itemList", list));
    }

    private Reply reserve(String marketId, JSONObject body) throws Exception {
        String appSeq = body.optString("appSeq");
        String marketItemId = body.optString("marketItemId");
        JSONObject item = null;
        for (JSONObject candidate : items) {
            if (candidate.getString("appSeq").equals(appSeq) && candidate.getString("marketId").equals(marketId)
                    && candidate.getString("marketItemId").equals(marketItemId)) {
                item = candidate;
            }
        }
        if (item == null) {
            return error(UNKNOWN_ITEM, "No item " + marketItemId + " for app " + appSeq + " on " + marketId);
        }
        // A reservation named again by its paymentSeq (a purchase being resumed) is given back.
        Payment payment = payments.get(body.optString("paymentSeq"));
        if (payment != null && (payment.item != item || !payment.userKey.equals(body.optString("userKey")))) {
            return error(NOT_ALLOWED, "Payment " + payment.paymentSeq + " is another user's or item's");
        }
        if (payment != null && ("FINISH".equals(payment.status) || "USER_CLOSE".equals(payment.status))) {
            return error(PAYMENT_CLOSED, "Payment " + payment.paymentSeq + " is " + payment.status);
        }
        if (payment == null) {
            String paymentSeq = String.valueOf(nextSeq++);
            payment = new Payment(paymentSeq, "AT-" + paymentSeq + "-" + Long.toHexString(System.nanoTime()),
                    item, appSeq, body.optString("userKey"));
            payments.put(paymentSeq, payment);
        }
        return success(new JSONObject().put("marketId", marketId).put("marketAppId", "APP-" + appSeq)
                .put("paymentSeq", payment.paymentSeq).put("itemSeq", item.getString("itemSeq"))
                .put("marketItemId", marketItemId).put("accessToken", payment.accessToken));
    }

    private Reply verify(JSONObject body) throws Exception {
        Payment payment = payments.get(body.optString("paymentSeq"));
        if (payment == null) {
            return error(UNKNOWN_PAYMENT, "No reservation " + body.optString("paymentSeq"));
        }
        if (!payment.userKey.equals(body.optString("userKey"))) {
            return error(NOT_ALLOWED, "The reservation belongs to another user");
        }
        if (payment.purchaseToken != null) {
            return success(purchaseJson(payment));
        }
        if (!"RESERVED".equals(payment.status)) {
            return error(PAYMENT_CLOSED, "Payment " + payment.paymentSeq + " is " + payment.status);
        }
        payment.receipt = body.optJSONObject("receipt");
        payment.price = body.optString("price", null);
        payment.currency = body.optString("currency", null);
        payment.purchaseToken = "PT-" + payment.paymentSeq + "-" + Integer.toHexString(body.toString().hashCode());
        payment.status = "VERIFIED";
        return success(purchaseJson(payment));
    }

    private Reply consumableList(JSONObject body) throws Exception {
        JSONArray list = new JSONArray();
        for (Payment payment : payments.values()) {
            if (payment.purchaseToken != null && !payment.consumed && payment.appSeq.equals(body.optString("appSeq"))
                    && payment.userKey.equals(body.optString("userKey"))) {
                list.put(purchaseJson(payment));
            }
        }
        return success(new JSONObject().put("purchaseList", list));
    }

    private Reply change(JSONObject body) throws Exception {
        Payment payment = payments.get(body.optString("paymentSeq"));
        if (payment == null) {
            return error(UNKNOWN_PAYMENT, "No reservation " + body.optString("paymentSeq"));
        }
        if (!payment.accessToken.equals(body.optString("accessToken"))) {
            return error(NOT_ALLOWED, "Wrong access token");
        }
        if ("FINISH".equals(payment.status) || "USER_CLOSE".equals(payment.status)) {
            return error(PAYMENT_CLOSED, "Payment " + payment.paymentSeq + " is " + payment.status);
        }
        payment.status = body.getString("status");
        return ok(new JSONObject().put("code", 0).put("message", "SUCCESS"));
    }

    private Reply consume(String paymentSeq, String itemSeq, JSONObject body) throws Exception {
        Payment payment = payments.get(paymentSeq);
        boolean found = payment != null && payment.purchaseToken != null && !payment.consumed
                && payment.item.getString("itemSeq").equals(itemSeq)
                && payment.purchaseToken.equals(body.optString("purchaseToken"));
        if (found) {
            payment.consumed = true;
        }
        return ok(new JSONObject().put("header", new JSONObject()
                .put("resultCode", found ? 0 : UNKNOWN_PAYMENT)
                .put("resultMessage", found ? "SUCCESS" : "No unconsumed purchase " + paymentSeq + "/" + itemSeq)
                .put("isSuccessful", found)));
    }

    private static JSONObject purchaseJson(Payment payment) throws Exception {
        return new JSONObject().put("paymentSeq", payment.paymentSeq).put("itemSeq", payment.item.getString("itemSeq"))
                .put("purchaseToken", payment.purchaseToken).putOpt("price", payment.price)
                .putOpt("currency", payment.currency);
    }

    private static Reply success(JSONObject result) throws Exception {
        return ok(new JSONObject().put("code", 0).put("message", "SUCCESS").put("result", result));
    }

    private static Reply error(int code, String message) throws Exception {
        return ok(new JSONObject().put("code", code).put("message", message));
    }
}
