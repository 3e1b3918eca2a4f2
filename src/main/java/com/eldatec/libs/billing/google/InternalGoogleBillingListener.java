/*
 * Wraps another BillingListener and re-delivers each of its nine callbacks on the main thread.
 * Every override captures its arguments in a Runnable and hands it to post, which queues it on a
 * Handler bound to the main Looper. Callbacks therefore arrive after the calling method has
 * returned, in the order they were posted. The wrapped listener and the handler are fixed at
 * construction and shared by every callback.
 */
package com.eldatec.libs.billing.google;

import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.PurchaseInfo;

/**
 * Hands each callback to the wrapped listener on the main thread, since the billing code calls it
 * from its own threads.
 */
public class InternalGoogleBillingListener implements BillingListener {

    /**
     * The listener that finally receives each callback. It is not checked for null, so a null one
     * fails only when a posted Runnable runs on the main thread.
     */
    private final BillingListener listener;
    /**
     * Built from the main Looper rather than the current thread's, so an instance can be created
     * on any thread, even one without a Looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public InternalGoogleBillingListener(BillingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBillingStarted(final boolean result) {
        post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread. result is final so the anonymous Runnable can capture
                // it.
                listener.onBillingStarted(result);
            }
        });
    }

    @Override
    public void onProductsUpdateFinished(final boolean result) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductsUpdateFinished(result);
            }
        });
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean result) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdateFinished(result);
            }
        });
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) {
        post(new Runnable() {
            @Override
            public void run() {
                // purchaseInfo is captured by reference, so if the caller changes it after this
                // call, the listener sees the changed object.
                listener.onPurchaseFinished(purchaseInfo, result);
            }
        });
    }

    @Override
    public void onConsumeFinished(final String sku, final boolean result) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(sku, result);
            }
        });
    }

    @Override
    public void onCancelProduct(final String sku) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onCancelProduct(sku);
            }
        });
    }

    @Override
    public void onRefundProduct(final String sku) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRefundProduct(sku);
            }
        });
    }

    @Override
    public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        });
    }

    @Override
    public void onException(final Exception exception) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onException(exception);
            }
        });
    }

    private void post(Runnable callback) {
        // Queues the callback at the end of the main thread's message queue. It runs after
        // whatever is already queued there, even when this is called from the main thread itself.
        mainHandler.post(callback);
    }
}
