/*
 * Abstract base for in-app purchase flows: each entry point stores the caller's activity and
 * callback and a new Payment for the configured app id in shared fields under a static lock, then
 * drives server calls through the requester. A purchase checks that the user is registered, asks
 * the requester for a reservation on the UI thread, copies the reservation reply into the payment
 * and then calls initializeInappHelper. The query and API entry points store an apiCallback that,
 * when run, fetches item data through the requester and parses it before answering the caller,
 * then call initializeInappHelper. Helpers encode payloads as Base64 JSON, find records by
 * paymentSeq, build success/fail results and delete stored purchase logs, while subclasses supply
 * processesIncompletePurchases.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.internal.ActiveSearchUnconsumeDaoHelperFactory;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.util.CodecUtils;
import com.milevo.mobill.util.JsonHelper;
import com.milevo.mobill.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * inapp uses market library.
 * 
 */
public abstract class AbstractInAppPurchase implements IPurchase, InAppPurchaseHandler, InAppPurchaseAPIHandler {

	/**
	 * Static, so one lock covers every instance; it guards the writes of activity, callback,
	 * payment, apiCallback and the purchase flag.
	 */
	private static final Object LOCK = new Object();

	public static final String TAG = "[InAppPurchase]";
	public static final boolean DEFAULT_DUPLICATED_ITEM_SKIP_STATUS = false;
	public static final int SUCCESS_CODE = 0;
	public static final int FAIL_CONNECTION_SERVER_CODE = 2110;
	/**
	 * Every server call and log line in this class goes through this requester, set once by the
	 * constructor.
	 */
	protected AbstractInAppRequester requester;
	/**
	 * Replaced by a new Payment on each purchase, query or API initialisation, so callbacks that
	 * read this field see the Payment of the most recent call.
	 */
	protected Payment payment;
	protected INECallback callback;
	/**
	 * Set only by queryItems, queryTCConsoleItems and initializeForApi; requestPurchase does not
	 * set it.
	 */
	protected INECallback apiCallback;
	protected Activity activity;

	/**
	 * True only after requestPurchase, false after the query and API entry points.
	 */
	protected boolean purchaseInInitialize;

	protected InAppPurchaseStatusCallback statusCallback;

	/**
	 * constructor.
	 * 
	 * @param requester
	 */
	public AbstractInAppPurchase(AbstractInAppRequester requester) {
		this.requester = requester;
	}

	@Override
	public void requestPurchase(Activity mActivity, final INEItem aItem, final INECallback mCallback) {
		Logger.d("item: %s ", aItem);

		synchronized (LOCK) {
			this.activity = mActivity;
			this.callback = mCallback;
			// A fresh Payment carries only the app id here; item, sequence and market ids are
			// filled in after the reservation succeeds.
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			this.purchaseInInitialize = true;
		}
		Logger.v("this.payment: " + this.payment.toString());

		// Unregistered users get AUTHORIZATION_ERROR through the callback and no reservation is
		// sent.
		if (!InAppConfigurationManager.getInstance().isRegisteredUser()) {

			InAppResult aResult = new InAppResult(
					InAppExceptionType.AUTHORIZATION_ERROR.getErrorCode(),
					InAppExceptionType.AUTHORIZATION_ERROR.getMessage());
			this.requester.log(Log.ERROR, payment, aResult.toString());
			this.callback.onCallback(aResult, null);
			return;
		}

		this.requester.log(Log.INFO, payment, "reservation start");
		// step1. 예약을 요청한다.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				requester.requestReservation(aItem, new InAppCallback<JsonElement>() {
					public void onCallback(INEResult result, JsonElement callbackData) {
						requester.log(Log.INFO, payment, "reservation result: " + result);
						// A failed reservation is passed unchanged to the caller's callback, and
						// initializeInappHelper is not reached.
						if (!result.isSuccess()) {
							mCallback.onCallback(result, callbackData);
							return;
						}

						JsonObject response = (JsonObject) callbackData;

						// paymentSeq is read without a has() check, while marketItemId and
						// marketAppId stay null when the reply lacks them.
						String paymentSeq = response.get("paymentSeq").getAsString();
						String marketItemId = null;
						String marketAppId = null;
						if (response.has("marketItemId")) {
							marketItemId = response.get("marketItemId").getAsString();
						}

						if (response.has("marketAppId")) {
							marketAppId = response.get("marketAppId").getAsString();
						}

						// The reservation fields and the call to initializeInappHelper sit under
						// one lock, so another entry point cannot swap the shared state between
						// them.
						synchronized (LOCK) {
							payment.setItemId(String.valueOf(aItem.getItemId()));
							payment.setStatus(Payment.PaymentStatus.RESERVED);
							payment.setPaymentSeq(paymentSeq);
							payment.setMarketItemId(marketItemId);
							payment.setMarketAppId(marketAppId);
							requester.log(Log.INFO, payment, "reservation done, call initializeInappHelper");
							initializeInappHelper();
						}
					}
				});

			}
		});
	}

	@Override
	public final void queryIncompletePurchases(Activity mActivity, final INECallback mCallback) {

		// Same registration gate as requestPurchase, except this log line carries no Payment.
		if (!InAppConfigurationManager.getInstance().isRegisteredUser()) {
			InAppResult aResult = new InAppResult(
					InAppExceptionType.AUTHORIZATION_ERROR.getErrorCode(),
					InAppExceptionType.AUTHORIZATION_ERROR.getMessage());
			this.requester.log(Log.ERROR, aResult.toString());

			mCallback.onCallback(aResult, null);
			return;
		}

		// App id and user id are read before the async call, so the later updateNonActive call
		// uses the values from the time of the request.
		final long appId = InAppConfigurationManager.getInstance().getAppId();
		final String userId = InAppConfigurationManager.getInstance().getUserSession().getUserId();

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requester.log(Log.INFO, "queryIncompletedPurchases start");
				requester.queryIncompletedPurchases(new InAppCallback<JsonElement>() {
					public void onCallback(INEResult result, JsonElement callbackData) {
						if (!result.isSuccess()) {
							requester.log(Log.ERROR, "queryIncompletedPurchases result: " + result);
							mCallback.onCallback(result, callbackData);
							return;
						}

						// Starts empty so that a JSONException still sends an empty array to the
						// caller, with the original success result.
						JSONArray itemContainer = new JSONArray();

						try {
							itemContainer = new JSONArray(callbackData.toString());
							requester.log(Log.INFO, "itemContainer: " + itemContainer);
							// An empty list from the server marks the app and user entries as
							// non-active through the unconsume DAO.
							if (itemContainer.length() == 0) {
								ActiveSearchUnconsumeDaoHelperFactory.createInstance().updateNonActive(appId, userId);
							}
						} catch (JSONException e) {
							Logger.e(e);
							requester.log(Log.ERROR, e.toString());
						}

						requester.log(Log.INFO, "queryIncompletedPurchases done.");
						mCallback.onCallback(result, itemContainer);
					}
				});
			}
		});
	}

	@Override
	public final void queryItems(final Activity mActivity, final INECallback mCallback) {

		synchronized (LOCK) {
			this.activity = mActivity;
			this.purchaseInInitialize = false;
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			this.callback = mCallback;

			// Only stored here; the server query inside it runs when apiCallback is invoked, and a
			// failed result passed to it goes straight to the caller.
			this.apiCallback = new INECallback() {

				@Override
				public void onCallback(INEResult result, Object callbackData) {
					if (!result.isSuccess()) {
						requester.log(Log.ERROR, payment, "apiCallback::onCallback result: " + result);
						mCallback.onCallback(result, callbackData);
						return;
					}

					requester.log(Log.INFO, payment, "queryItems start");

					// #1. get market item Ids.
					requester.queryItems(new InAppCallback<JsonElement>() {
						public void onCallback(INEResult result, JsonElement callbackData) {
							requester.log(Log.INFO, payment, "queryItems result: " + result);
							if (!result.isSuccess()) {
								mCallback.onCallback(result, callbackData);
								return;
							}

							JSONArray items = null;
							String marketAppId = null;

							try {
								// A reply such as {"itemList":[...],"marketAppId":"m1"} gives the
								// items array and sets the payment's marketAppId to "m1"; if
								// getJSONArray or getString throws, the values not yet read stay
								// null.
								JSONObject itemContainer = new JSONObject(callbackData.toString());
								items = itemContainer.getJSONArray("itemList");
								requester.log(Log.INFO, payment, "queryItems succeed, items.length(): "
										+ items.length());

								marketAppId = itemContainer.getString("marketAppId");
							} catch (JSONException e) {
								Logger.e(e);
								requester.log(Log.ERROR, e.toString());
							}

							payment.setMarketAppId(marketAppId);

							requester.log(Log.INFO, payment, "queryItems done, queryItemDetails start");
							// #2. get product details of store from market.
							queryItemDetails(mActivity, items, mCallback);
						}
					});
				}
			};

			// Called while still holding LOCK, after apiCallback is assigned.
			this.initializeInappHelper();
		}
	}

	@Override
	public final void queryTCConsoleItems(Activity mActivity, final INECallback mCallback) {

		synchronized (LOCK) {
			this.activity = mActivity;
			this.purchaseInInitialize = false;
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			this.callback = mCallback;
			// Same shape as queryItems, but only the itemList is read and no marketAppId is stored
			// on the payment.
			this.apiCallback = new INECallback() {
				@Override
				public void onCallback(INEResult result, Object callbackData) {
					if (!result.isSuccess()) {
						requester.log(Log.ERROR, payment, "apiCallback::onCallback result: " + result);
						mCallback.onCallback(result, callbackData);
						return;
					}

					requester.log(Log.INFO, payment, "queryTCConsoleItems start");

					requester.queryTCConsoleItems(new InAppCallback<JsonElement>() {
						public void onCallback(INEResult result, JsonElement callbackData) {
							requester.log(Log.INFO, payment, "queryTCConsoleItems result: " + result);
							if (!result.isSuccess()) {
								mCallback.onCallback(result, callbackData);
								return;
							}

							JSONArray items = null;
							try {
								JSONObject itemContainer = new JSONObject(callbackData.toString());
								items = itemContainer.getJSONArray("itemList");
								requester.log(Log.INFO, payment, "queryTCConsoleItems succeed, items.length(): "
										+ items.length());
							} catch (JSONException e) {
								Logger.e(e);
								requester.log(Log.ERROR, e.toString());
							}
							requester.log(Log.INFO, payment, "queryTCConsoleItems done.");
							// A new success result is sent here instead of the result from the
							// requester.
							mCallback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), items);
						}

					});
				}
			};

			this.initializeInappHelper();
		}
	}

	public void initializeForApi(Activity activity, final INECallback mCallback) {
		synchronized (LOCK) {
			this.activity = activity;
			this.purchaseInInitialize = false;
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			this.callback = mCallback;
			// Unlike the other apiCallbacks, this one does not check the incoming result and
			// always runs queryItems.
			this.apiCallback = new INECallback() {
				public void onCallback(INEResult result, Object callbackData) {
					requester.log(Log.INFO, payment, "initializeForApi::queryItems start");
					requester.queryItems(new InAppCallback<JsonElement>() {
						public void onCallback(INEResult result, JsonElement callbackData) {
							requester.log(Log.INFO, payment, "onCallback result: " + result);

							if (!result.isSuccess()) {
								// Answers through the callback field, not the captured mCallback,
								// so a later call that replaces the field would receive this
								// reply.
								callback.onCallback(result, callbackData);
								return;
							}

							String marketAppId = null;

							try {
								JSONObject itemContainer = new JSONObject(callbackData.toString());
								marketAppId = itemContainer.getString("marketAppId");
							} catch (JSONException e) {

								Logger.e(e);
							}

							payment.setMarketAppId(marketAppId);

							requester.log(Log.INFO, payment, "initializeForApi::queryItems done.");

							// On success the caller receives the raw queryItems reply unchanged,
							// after marketAppId has been copied to the payment.
							callback.onCallback(result, callbackData);
						}
					});
				}
			};

			this.initializeInappHelper();
		}

	}

	/**
	 * Serialises the payload to JSON with Gson and Base64-encodes it; getPayloadByEncodedValue
	 * reverses these two steps.
	 */
	protected String getEncodedPayloadString(Payload payload) {
		Gson gson = new GsonBuilder().create();
		return CodecUtils.encodeBase64(gson.toJson(payload));
	}

	protected Payload getPayloadByEncodedValue(String encodedPayload) {

		Payload payload = null;

		// TextUtils.isEmpty covers both null and the empty string, and either case yields null
		// without decoding.
		if (TextUtils.isEmpty(encodedPayload)) {
			return payload;
		}

		String payloadJson = CodecUtils.decodeBase64(encodedPayload);
		Gson gson = new GsonBuilder().create();
		payload = gson.fromJson(payloadJson, Payload.class);

		return payload;
	}

	/**
	 * Returns the first element whose paymentSeq string equals the given one, or null if none
	 * does; for [{"paymentSeq":"10"},{"paymentSeq":"11"}] and "11" the second object comes back,
	 * and for "12" the result is null.
	 */
	protected JSONObject pickOutByPaymentSeq(JSONArray jsonArray, String paymentSeq) throws JSONException {
		JSONObject returnObject = null;
		JSONObject object = null;
		for (int i = 0; i < jsonArray.length(); i++) {
			object = (JSONObject) jsonArray.get(i);
			// optString returns an empty string for a missing key, so elements without paymentSeq
			// are skipped rather than throwing.
			String currentPaymentSeq = object.optString("paymentSeq");

			if (currentPaymentSeq.equals(paymentSeq)) {
				returnObject = object;
				break;
			}
		}

		return returnObject;
	}

	/**
	 * Puts both lists into the given object as "successList" and "failList" JSON arrays, changing
	 * the caller's object in place.
	 */
	protected void setResultForProcessesIncompletePurchases(final JSONObject toReturnResult,
			final List<JSONObject> successList, final List<JSONObject> failList) {
		try {
			toReturnResult.put("successList", JsonHelper.toJSONArray(successList));
			toReturnResult.put("failList", JsonHelper.toJSONArray(failList));
		} catch (JSONException e) {
			requester.log(Log.ERROR, this.payment, e);
			// A JSONException is logged with the current payment and rethrown unchecked, so
			// callers need no JSONException handling.
			throw new InAppRuntimeException(e.getMessage());
		}
	}

	/**
	 * Deletes one purchase log entry for each paymentSeq in the list, in list order; a missing
	 * paymentSeq throws, and entries already deleted stay deleted.
	 */
	protected void deletePurchaseLog(final List<JSONObject> list) throws JSONException {
		PurchaseLogDaoHelper helper = PurchaseLogDaoHelperFactory.createInstance();
		for (JSONObject object : list) {
			helper.delete(object.getString("paymentSeq"));
		}
	}

	@Override
	public abstract void processesIncompletePurchases(Activity activity,
			final INECallback mCallback, JsonElement callbackData);

	/**
	 * @return the requester used for logging
	 */
	AbstractInAppRequester getRequester() {
		return this.requester;
	}


    @Override
    public void sendLog(int logLevel, Payment payment, String msg) {
        // Passes a null Throwable to the four-argument overload.
        this.sendLog(logLevel, payment, null, msg);
    }

    @Override
    public void sendLog(int logLevel, Payment payment, Throwable tr, String msg) {
        // Without a requester, the message only reaches the local debug log.
        if (this.requester != null) {
            this.requester.log(logLevel, payment, tr, msg);
            
        } else {
            Logger.d("requester is null");
        }
    }
}
