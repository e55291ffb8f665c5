package stubs;

import com.milevo.mobill.api.google.service.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MOBILL billing server that {@code com.milevo.mobill.api.core.AbstractInAppRequester} talks to
 * (a billing service that cannot be had here). In memory: an item catalogue that the caller loads
 * ({@link #addItem}), reservations, verified payments and the log lines it receives. Envelope
 * {"code", "message", "result"}, code 0 for success. A payment goes RESERVED, then PAID (store purchase
 * verified, verifyType PURCHASE), then COMPLETE (receipt verified: verifyType CONSUME, or none on the TEST
 * market). A GG purchase's signature must be the one the store stand-in gives ({@code IabHelper.signatureOf});
 * a multiple verification completes each payment it verifies. A verification that carries a currency and a price
 * (what the store charged) sets the payment's; without them it keeps the reservation's.
 * Point the SDK at it with the system property {@code pridalio.mobill.server.url} set to {@link #url()}.
 */
public class MobillServerStub extends JsonHttpStub {
    public static final int UNKNOWN_ITEM = 4001;
    public static final int UNKNOWN_PAYMENT = 4002;
    public static final int NOT_ALLOWED = 4003;
    public static final int BAD_SIGNATURE = 4004;

    private final Map<String, List<JSONObject>> catalogue = new LinkedHashMap<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private int nextSeq = 1;

    /** One reservation and what became of it. */
    public static final class Payment {
        public final String paymentSeq;
        public final String market;
        public final String appSeq;
        public final JSONObject item;
        public final String userKey;
        public String currency;
        public double price;
        public String status = "RESERVED";
        public String receipt;
        public String purchaseToken;

        Payment(String paymentSeq, String market, String appSeq, JSONObject item, String userKey, String currency,
                double price) {
            this.paymentSeq = paymentSeq;
            this.market = market;
            this.appSeq = appSeq;
            this.item = item;
            this.userKey = userKey;
            this.currency = currency;
            this.price = price;
        }
    }

    public synchronized void addItem(long appId, long itemSeq, String itemName, String marketItemId, boolean inUse)
            throws Exception {
        catalogue.computeIfAbsent(String.valueOf(appId), key -> new ArrayList<>())
                .add(new JSONObject().put("itemSeq", itemSeq).put("itemName", itemName)
                        .put("marketItemId", marketItemId).put("usingStatus", inUse ? "USE" : "UNUSE"));
    }

    public synchronized List<Payment> payments() {
        return new ArrayList<>(payments.values());
    }

    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    @Override
    protected Reply handle(String method, String path, String query, String text) throws Exception {
        String[] p = path.substring(1).split("/");
        JSONObject body = json(text);
        if ("GET".equals(method) && p.length == 3 && p[1].equals("items")) {
            return items(p[2], query != null && query.contains("isAllItem=true"));
        }
        if (!"POST".equals(method)) {
            return notFound();
        }
        if (p.length == 3 && p[1].equals("reserve")) {
            return reserve(p[2], body);
        }
        if (p.length == 4 && p[1].equals("verify") && p[2].equals("multiple")) {
            return verifyMultiple(p[3], body);
        }
        if (p.length == 3 && p[1].equals("verify")) {
            JSONObject verified = new JSONObject();
            int code = verify(p[2], body, verified, false);
            return code == 0 ? success(verified) : error(code, verified.optString("message"));
        }
        if (path.equals("/v1/purchases/incomplete")) {
            return incomplete(body);
        }
        if (path.equals("/v1/log")) {
            logs.add(body);
            return success(new JSONObject());
        }
        return notFound();
    }

    private Reply items(String appId, boolean allItems) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject item : catalogue.getOrDefault(appId, new ArrayList<>())) {
            if (allItems || "USE".equals(item.getString("usingStatus"))) {
                list.put(item);
            }
        }
        return success(new JSONObject().put("itemList", list).put("marketAppId", "MA-" + appId));
    }

    private Reply reserve(String market, JSONObject body) throws Exception {
        String appSeq = body.optString("appSeq");
        JSONObject item = null;
        for (JSONObject candidate : catalogue.getOrDefault(appSeq, new ArrayList<>())) {
            if (candidate.getLong("itemSeq") == body.optLong("itemSeq")) {
                item = candidate;
            }
        }
        if (item == null || body.optString("userKey").isEmpty()) {
            return error(UNKNOWN_ITEM, "No item " + body.optString("itemSeq") + " for app " + appSeq);
        }
        Payment payment = new Payment(String.valueOf(nextSeq++), market, appSeq, item, body.getString("userKey"),
                body.optString("currency"), body.optDouble("price", 0));
        payments.put(payment.paymentSeq, payment);
        return success(new JSONObject().put("paymentSeq", payment.paymentSeq)
                .put("marketItemId", item.getString("marketItemId")).put("marketAppId", "MA-" + appSeq));
    }

    /** Verifies one payment; fills {@code out} with the purchase, or with a message when the code is not 0. */
    private int verify(String market, JSONObject body, JSONObject out, boolean complete) throws Exception {
        Payment payment = payments.get(body.optString("paymentSeq"));
        int code = 0;
        String message = null;
        String receipt = body.optString("receipt");
        if (payment == null || !payment.market.equals(market)) {
            code = UNKNOWN_PAYMENT;
            message = "No payment " + body.optString("paymentSeq") + " on " + market;
        } else if (!payment.userKey.equals(body.optString("userKey"))) {
            code = NOT_ALLOWED;
            message = "Payment " + payment.paymentSeq + " is another user's";
        } else if ("GG".equals(market) && !receipt.equals(payment.receipt == null ? receipt : payment.receipt)) {
            code = NOT_ALLOWED;
            message = "The receipt is not the one of payment " + payment.paymentSeq;
        } else if ("PURCHASE".equals(body.optString("verifyType"))
                && !IabHelper.signatureOf(receipt).equals(body.optString("signature"))) {
            code = BAD_SIGNATURE;
            message = "The signature does not match the receipt";
        } else if (receipt.isEmpty()) {
            code = NOT_ALLOWED;
            message = "No receipt";
        }
        if (code != 0) {
            out.put("code", code).put("message", message);
            return code;
        }
        payment.receipt = receipt;
        // What the store charged, when the verification carries it.
        if (body.has("currency") && body.has("price")) {
            payment.currency = body.getString("currency");
            payment.price = body.getDouble("price");
        }
        if (payment.purchaseToken == null) {
            payment.purchaseToken = "PT-" + payment.paymentSeq + "-" + Integer.toHexString(receipt.hashCode());
        }
        payment.status = "PURCHASE".equals(body.optString("verifyType")) && !complete ? "PAID" : "COMPLETE";
        purchase(payment, out);
        return 0;
    }

    private Reply verifyMultiple(String market, JSONObject body) throws Exception {
        JSONArray list = body.optJSONArray("verfiyPaymentList");
        JSONArray results = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            JSONObject verified = new JSONObject();
            int code = verify(market, entry, verified, true);
            // A purchase not yet consumed in the store (verifyType PURCHASE) is still to be consumed there.
            verified.put("code", code).put("paymentSeq", entry.optString("paymentSeq"))
                    .put("consumeNecessity", code == 0 && "PURCHASE".equals(entry.optString("verifyType")));
            results.put(verified);
        }
        return ok(new JSONObject().put("code", 0).put("message", "SUCCESS").put("result", results));
    }

    private Reply incomplete(JSONObject body) throws Exception {
        JSONArray list = new JSONArray();
        for (Payment payment : payments.values()) {
            if ("PAID".equals(payment.status) && payment.appSeq.equals(body.optString("appSeq"))
                    && payment.userKey.equals(body.optString("userKey"))) {
                list.put(purchase(payment, new JSONObject()));
            }
        }
        return ok(new JSONObject().put("code", 0).put("message", "SUCCESS").put("result", list));
    }

    private static JSONObject purchase(Payment payment, JSONObject out) throws Exception {
        return out.put("paymentSeq", payment.paymentSeq).put("itemSeq", payment.item.getLong("itemSeq"))
                .put("marketItemId", payment.item.getString("marketItemId")).put("price", payment.price)
                .put("currency", payment.currency).put("purchaseToken", payment.purchaseToken);
    }

    private static Reply success(JSONObject result) throws Exception {
        return ok(new JSONObject().put("code", 0).put("message", "SUCCESS").put("result", result));
    }

    private static Reply error(int code, String message) throws Exception {
        return ok(new JSONObject().put("code", code).put("message", message));
    }
}
