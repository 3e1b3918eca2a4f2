package com.eldatec.libs.billing;

/**
 * Gives the game's player id sent with each receipt verification.
 */
public interface CustomPlayerIdProvider {

    /**
     * Returns null, which leaves "player_id" out of the verification request.
     */
    CustomPlayerIdProvider EMPTY = new CustomPlayerIdProvider() {
        @Override
        public String onCustomPlayerIdRequested() {
            return null;
        }
    };

    String onCustomPlayerIdRequested();
}
