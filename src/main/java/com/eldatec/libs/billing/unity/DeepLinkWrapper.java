/*
 * Unity-facing entry point that forwards the deep-link listener's readiness signal to
 * DeepLinkSender.
 */
package com.eldatec.libs.billing.unity;

public class DeepLinkWrapper {
    public static void DeepLinkReceiverIsAlive() {
        DeepLinkSender.DeepLinkReceiverIsAlive();
    }
}
