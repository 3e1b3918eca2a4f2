/*
 * Sends each purchase to a set of receipt-verification servers at the same time and records the
 * outcome in private shared preferences. verifyReceipt first stores the purchase in an unverified
 * list, then starts one ValidateReceiptTask per server address. The tasks of one attempt share a
 * SyncData, so the first final answer wins and the other tasks are cancelled. A SUCCESS whose
 * server signature checks out moves the purchase into the verified list, while FAILURE or a bad
 * signature only drops it from the unverified list. When every server of an attempt fails or
 * answers KEEP_TRYING, a new attempt is scheduled with a delay that doubles each time, up to 32
 * seconds.
 */
package com.eldatec.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.core.Logger;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReceiptVerifier {
    /**
     * onValidReceipt and onInvalidReceipt are called from a task's background thread while the
     * shared lock is held. onException is called only when the stored unverified list cannot be
     * parsed.
     */
    public interface ReceiptValidatorListener {
        void onValidReceipt(PurchaseCompat purchase);
        void onInvalidReceipt(PurchaseCompat purchase);
        void onException(Exception exception);
    }

    /**
     * Each key below holds a JSON array of strings, and each string is the toString form of a
     * PurchaseCompat.
     */
    private static final String SHARED_PREFS_NAME = "gbrvpp";
    private static final String SHARED_PREFS_UNVERIFIED_KEY = "pr";
    private static final String SHARED_PREFS_VERIFIED_KEY = "vr";
    private static final String SERVER_ADDRESS_SUFFIX = "/v4/google_receipt";
    /**
     * Public key that verifySignature uses to check the signature the server returns.
     */
    private static final String SECURITY_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0" +
                    "eFzYnYo8RvfdI7tBmk65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPE" +
                    "IAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x7wh/7QENw9OzoMvdeOD0" +
                    "AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf" +
                    "80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe" +
                    "9EN4Q52KsCLpiMj1UAInoIF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT" +
                    "74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O5RLQIDAQAB";
    /**
     * Maps a purchase to the tasks of its current attempt. Keys compare with
     * PurchaseCompat.equals, and the public verifyReceipt does not start a second verification
     * while an entry exists.
     */
    private final Map<PurchaseCompat, ValidateReceiptTask[]> activeTasks = new HashMap<>();
    private final String[] serversAddresses;
    private final ReceiptVerifierServer server;
    private final SharedPreferences sharedPrefs;
    private final boolean debug;
    private PayloadBuilder payloadBuilder;
    private CustomPlayerIdProvider customPlayerIdProvider;
    private String adId;
    private String deviceModel;
    private String fiu;

    /**
     * staging picks one server address instead of four. It also makes storage and payload errors
     * throw as RuntimeException instead of only being logged.
     */
    ReceiptVerifier(Context context, ReceiptVerifierServer server, String fiu, String adId, String deviceModel, CustomPlayerIdProvider customPlayerIdProvider, boolean staging) {
        this.server = server;
        this.sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        this.payloadBuilder = PayloadBuilder.EMPTY;
        this.debug = staging;
        this.fiu = fiu;
        this.adId = adId;
        this.deviceModel = deviceModel;
        this.setCustomPlayerIdProvider(customPlayerIdProvider);

        if (staging) {
            serversAddresses = new String[]{
                    "https://receipts-verifier.staging.example"
            };
        } else {
            serversAddresses = new String[]{
                    "https://receipts-verifier-1.billing-a.example",
                    "https://receipts-verifier-2.billing-a.example",
                    "https://receipts-verifier-1.billing-b.example",
                    "https://receipts-verifier-2.billing-b.example"
            };
        }
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Rebuilds each stored unverified purchase and submits it again; verifyReceipt skips any
     * purchase that already has active tasks. If the stored array is corrupt, the listener is told
     * first, and then the error is thrown in staging or logged otherwise.
     */
    synchronized void retryUnverifiedPurchases(@Nullable ReceiptValidatorListener listener) {
        try {
            JSONArray purchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            for (int i = 0; i < purchases.length(); ++i) {
                verifyReceipt(PurchaseCompat.buildFromString(purchases.getString(i)), listener);
            }
        } catch (JSONException e) {
            if (listener != null) {
                listener.onException(e);
            }
            if (debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }

    /**
     * Returns an empty list when nothing is stored; a parse error throws in staging, otherwise
     * whatever was read before the error is returned.
     */
    synchronized List<PurchaseCompat> getVerifiedPurchases() {
        List<PurchaseCompat> result = new ArrayList<>();
        try {
            JSONArray purchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"));
            for (int i = 0; i < purchases.length(); ++i) {
                result.add(PurchaseCompat.buildFromString(purchases.getString(i)));
            }
        } catch (JSONException e) {
            if (debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
        return result;
    }

    synchronized List<PurchaseCompat> getUnverifiedPurchases() {
        List<PurchaseCompat> result = new ArrayList<>();

        try {
            JSONArray purchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            for (int i = 0; i < purchases.length(); ++i) {
                result.add(PurchaseCompat.buildFromString(purchases.getString(i)));
            }
        }
        catch (Exception e) {
            if (debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }

        return result;
    }

    /**
     * Loops over a copy of the keys because stopTasksForPurchase removes entries from activeTasks
     * while the loop runs.
     */
    synchronized void stopVerifier() {
        for (PurchaseCompat purchase : new ArrayList<>(activeTasks.keySet())) {
            stopTasksForPurchase(purchase);
        }
    }

    /**
     * Starts with secondsToRetry 1, so successive retries wait 2, 4, 8, 16, 32, 32, ... seconds.
     */
    void verifyReceipt(PurchaseCompat purchase, ReceiptValidatorListener listener) {
        if (!activeTasks.containsKey(purchase)) {
            verifyReceipt(purchase, listener, 1);
        }
    }

    /**
     * Each attempt gets a new SyncData, so the fail count starts again at zero on every retry.
     */
    private void verifyReceipt(PurchaseCompat purchase, @Nullable ReceiptValidatorListener listener, int secondsToRetry) {
        Logger.log(this, "Verifying purchase: %s", purchase);
        // Stores the purchase before any request, so it stays in the unverified list until a final
        // answer arrives and retryUnverifiedPurchases can pick it up again.
        addUnverifiedPurchase(purchase);
        SyncData sync = new SyncData();
        sync.secondsToRetry = secondsToRetry;
        ValidateReceiptTask[] tasks = new ValidateReceiptTask[serversAddresses.length];
        JSONObject customPayload = null;
        try {
            // The payload is built once per attempt and shared by all its tasks; a null or empty
            // map means no payload key is sent.
            Map<String, String> customPayloadMap = payloadBuilder.onPayloadRequested();
            if (customPayloadMap != null && !customPayloadMap.isEmpty()) {
                customPayload = new JSONObject(customPayloadMap);
            }
        } catch (Exception e) {
            if (debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
        // counter always equals i in this loop.
        for (int i = 0, counter = 0, length = serversAddresses.length; i < length; ++i, ++counter) {
            String address = serversAddresses[i] + SERVER_ADDRESS_SUFFIX;
            // The provider is asked once per server, so each task can receive a different player
            // id.
            String customPlayerId = customPlayerIdProvider.onCustomPlayerIdRequested();
            tasks[counter] = new ValidateReceiptTask(address, purchase, sync, fiu, adId, deviceModel, customPlayerId, listener, customPayload);
        }
        startTasksForPurchase(purchase, tasks);
    }

    /**
     * Putting under the same key replaces the task array of an earlier attempt.
     * THREAD_POOL_EXECUTOR runs the tasks at the same time instead of one after another.
     */
    private synchronized void startTasksForPurchase(PurchaseCompat purchase, ValidateReceiptTask[] tasks) {
        activeTasks.put(purchase, tasks);
        for (ValidateReceiptTask task : tasks) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Removing the entry first lets the public verifyReceipt accept this purchase again.
     * cancel(true) may interrupt a task's thread, and it also covers the calling task when a task
     * stops its own attempt.
     */
    private synchronized void stopTasksForPurchase(PurchaseCompat purchase) {
        ValidateReceiptTask[] purchaseTasks = activeTasks.remove(purchase);
        if (purchaseTasks != null) {
            for (ValidateReceiptTask purchaseTask : purchaseTasks) {
                purchaseTask.cancel(true);
            }
        }
    }

    /**
     * Detects duplicates by exact match of the string form, so repeated attempts store the
     * purchase only once.
     */
    private synchronized void addUnverifiedPurchase(PurchaseCompat purchase) {
        try {
            JSONArray jsonArray = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            String newJson = purchase.toString();

            boolean dontAdd = false;
            for (int i = 0; i < jsonArray.length(); ++i) {
                if (jsonArray.getString(i).equals(newJson)) {
                    dontAdd = true;
                    break;
                }
            }
            if (!dontAdd) {
                jsonArray.put(newJson);
                sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, jsonArray.toString()).apply();
            }
        }
        catch (Exception e) {
            if (debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }

    /**
     * Rewrites the array without any entry equal to this purchase's string form; it writes even
     * when nothing matched.
     */
    private synchronized void removeUnverifiedPurchase(PurchaseCompat purchase) {
        try {
            JSONArray jsonArray = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            JSONArray newJsonArray = new JSONArray();

            String purchaseJson = purchase.toString();
            for (int i = 0; i < jsonArray.length(); ++i) {
                String json = jsonArray.getString(i);
                if (!json.equals(purchaseJson)) {
                    newJsonArray.put(json);
                }
            }

            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, newJsonArray.toString()).apply();
        }
        catch (Exception e) {
            if (debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }

    /**
     * Detects duplicates by purchase token, unlike the unverified list, which compares whole
     * strings.
     */
    private synchronized void addVerifiedPurchase(PurchaseCompat purchase) {
        List<PurchaseCompat> purchases = getVerifiedPurchases();

        boolean alreadyPresent = false;
        for (PurchaseCompat x : purchases) {
             if (x.getToken().equals(purchase.getToken())) {
                 alreadyPresent = true;
                 break;
             }
        }

        if (!alreadyPresent) {
            purchases.add(purchase);
            saveVerifiedPurchases(purchases);
        }
    }

    /**
     * Removes every stored entry with the same token and writes only when at least one was
     * removed.
     */
    synchronized void removeVerifiedPurchase(PurchaseCompat purchase) {
        List<PurchaseCompat> purchases = getVerifiedPurchases();

        boolean changed = false;
        for (Iterator<PurchaseCompat> iter= purchases.iterator(); iter.hasNext(); ) {
            PurchaseCompat x = iter.next();
            if (x.getToken().equals(purchase.getToken())) {
                iter.remove();
                changed = true;
            }
        }

        if (changed) {
            saveVerifiedPurchases(purchases);
        }
    }

    /**
     * Remove all the subscriptions of the receipt current list
     */
    synchronized void removeAllSubscriptions() {
        boolean changed = false;
        List<PurchaseCompat> purchases = getVerifiedPurchases();
        for (Iterator<PurchaseCompat> iter= purchases.iterator(); iter.hasNext(); ) {
            PurchaseCompat x = iter.next();
            if (x.isSubscription()) {
                iter.remove();
                changed = true;
            }
        }

        if (changed) {
            saveVerifiedPurchases(purchases);
        }
    }

    /**
     * Replaces the whole verified array; saving an empty list stores "[]".
     */
    private synchronized void saveVerifiedPurchases(List<PurchaseCompat> purchases) {
        try {
            JSONArray purchasesJson = new JSONArray();
            for (int i = 0; i < purchases.size(); ++i) {
                purchasesJson.put(purchases.get(i).toString());
            }
            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, purchasesJson.toString()).apply();
        }
        catch (Exception e) {
            if (debug) throw new RuntimeException(e);
            else Logger.warn(this, e);
        }
    }

    void setPayloadBuilder(@Nullable PayloadBuilder builder) {
        payloadBuilder = builder == null ? PayloadBuilder.EMPTY : builder;
    }

    void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider customPlayerIdProvider) {
        this.customPlayerIdProvider = customPlayerIdProvider == null ? CustomPlayerIdProvider.EMPTY : customPlayerIdProvider;
    }

    /**
     * Shared by all tasks of one attempt and used as their lock. finished marks that a final
     * answer has been handled, and failCount counts tasks that ended with an error or KEEP_TRYING.
     */
    private static class SyncData {
        boolean finished = false;
        int failCount = 0;
        int secondsToRetry = 2;
    }

    private class ValidateReceiptTask extends AsyncTask<Void, Void, Void> {
        private final String serverAddress;
        private final PurchaseCompat purchase;
        private final SyncData sync;
        private final String customPlayerId;
        private final String adId;
        private final String deviceModel;
        private final String fiu;
        @Nullable private final ReceiptValidatorListener listener;
        @Nullable private final JSONObject customPayload;
        private boolean aborted;

        ValidateReceiptTask(String serverAddress, PurchaseCompat purchase, SyncData sync, String fiu, String adId, @Nullable String deviceModel, @Nullable String customPlayerId, @Nullable ReceiptValidatorListener listener, JSONObject customPayload) {
            this.serverAddress = serverAddress;
            this.purchase = purchase;
            this.sync = sync;
            this.listener = listener;
            this.fiu = fiu;
            this.customPlayerId = customPlayerId;
            this.customPayload = customPayload;
            this.adId = adId;
            this.deviceModel = deviceModel;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject request = new JSONObject();
                request.accumulate("developerPayload", purchase.mDeveloperPayload);
                request.accumulate("itemType", purchase.mItemType);
                request.accumulate("orderId", purchase.mOrderId);
                request.accumulate("originalJson", purchase.mOriginalJson);
                request.accumulate("packageName", purchase.mPackageName);
                request.accumulate("signature", purchase.mSignature);
                request.accumulate("sku", purchase.mSku);
                request.accumulate("token", purchase.mToken);
                request.accumulate("currencyCode", purchase.currencyCode);
                // udid is always sent as an empty string.
                request.accumulate("udid", "");
                request.accumulate("fiu", fiu);
                request.accumulate("adId", adId);
                request.accumulate("deviceModel", deviceModel);

                if (customPayload != null) {
                    request.accumulate("payload", customPayload);
                }
                if (customPlayerId != null) {
                    request.accumulate("player_id", customPlayerId);
                }

                Logger.log(ReceiptVerifier.class, "Sending validation request: %s", request);

                ReceiptVerifierServer.Result result = server.verify(serverAddress, request);

                // Only the first SUCCESS or FAILURE among the attempt's tasks is acted on; later
                // results, and results of tasks marked aborted, are ignored.
                synchronized (sync) {
                    if (!aborted && !sync.finished) {
                        switch (result.code) {
                            case SUCCESS:
                                // Set before the signature check, so even a failed check ends the
                                // attempt.
                                sync.finished = true;
                                if (verifySignature(result)) {
                                    if (purchase.isSubscription() && result.subscriptionExpireTimestampSec > 0L) {
                                        // The server sends seconds but the expiry is kept in
                                        // milliseconds, e.g. 3600 becomes 3600000.
                                        purchase.setSubscriptionExpireTime(result.subscriptionExpireTimestampSec * 1000L);
                                    }

                                    addVerifiedPurchase(purchase);
                                    if (listener != null) {
                                        listener.onValidReceipt(purchase);
                                    }
                                } else if (listener != null) {
                                    listener.onInvalidReceipt(purchase);
                                }
                                // Cancels the other tasks and forgets the attempt, then takes the
                                // purchase off the unverified list whatever the signature result
                                // was.
                                stopTasksForPurchase(purchase);
                                removeUnverifiedPurchase(purchase);
                                break;
                            case KEEP_TRYING:
                                // KEEP_TRYING counts the same as a failed request.
                                handleError();
                                break;
                            case FAILURE:
                                sync.finished = true;
                                if (listener != null) {
                                    listener.onInvalidReceipt(purchase);
                                }
                                stopTasksForPurchase(purchase);
                                removeUnverifiedPurchase(purchase);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a network or parse error from verify, counts as one
                // failure for the attempt.
                Logger.warn(ReceiptVerifier.this, e);
                handleError();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            aborted = true;
        }

        /**
         * Only the failure that makes failCount equal to the number of servers schedules a retry,
         * so each attempt schedules at most one; e.g. with four servers, the fourth failure does
         * it.
         */
        private void handleError() {
            synchronized (sync) {
                sync.failCount += 1;
                if (sync.failCount == serversAddresses.length) {
                    // Doubles the previous delay, up to 32 seconds, e.g. 16 gives 32 and 32 stays
                    // 32.
                    final int secondsToRetry = Math.min(sync.secondsToRetry * 2, 32);
                    // Uses a new Timer for each retry. The retry runs on the timer's thread and
                    // calls the private verifyReceipt, which does not check activeTasks.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            verifyReceipt(purchase, listener, secondsToRetry);
                        }
                    }, secondsToRetry * 1000);
                    Logger.log(ReceiptVerifier.class, "Scheduling validation retry within %d seconds", secondsToRetry);
                }
            }
        }

        /**
         * The signed message is the token, sku, purchase signature and server timestamp joined
         * without separators, plus the expiry seconds when they are positive. It is checked with
         * Security.verify against result.signature and SECURITY_KEY.
         */
        private boolean verifySignature(ReceiptVerifierServer.Result result) {
            boolean valid = false;
            try {
                PublicKey key = Security.generatePublicKey(SECURITY_KEY);
                String sigVerString = purchase.mToken +
                        purchase.mSku +
                        purchase.mSignature +
                        result.timestamp;
                if (result.subscriptionExpireTimestampSec > 0L) {
                    sigVerString += result.subscriptionExpireTimestampSec;
                }
                valid = Security.verify(key, sigVerString, result.signature);
            } catch (Exception e) {
                // An exception here makes the method return false, so the purchase is reported
                // invalid, and it also adds one failure to the shared SyncData.
                Logger.warn(ReceiptVerifier.this, e);
                handleError();
            }
            return valid;
        }
    }
}
