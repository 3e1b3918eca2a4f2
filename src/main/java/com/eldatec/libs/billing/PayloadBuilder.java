package com.eldatec.libs.billing;

import java.util.Map;

/**
 * Gives the custom payload sent with each receipt verification.
 */
public interface PayloadBuilder {

    /**
     * A null or empty map leaves "payload" out of the verification request.
     */
    PayloadBuilder EMPTY = new PayloadBuilder() {
        @Override
        public Map<String, String> onPayloadRequested() {
            return null;
        }
    };

    Map<String, String> onPayloadRequested();
}
