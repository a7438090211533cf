/*
 * Immutable pair of a user id and a store PIN, fixed at construction and read only through
 * getters.
 */
package pt.norvatra.companyplus.ws.model;

public final class StoreWorkerRequest {
    private final int user_id;
    /**
     * Boxed, so it may be null, unlike user_id, which always holds an int.
     */
    private final Integer store_pin;

    public StoreWorkerRequest(int user_id, Integer store_pin) {
        this.user_id = user_id;
        this.store_pin = store_pin;
    }

    public final Integer getStore_pin() {
        return this.store_pin;
    }

    public final int getUser_id() {
        return this.user_id;
    }
}
