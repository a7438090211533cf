/*
 * Wraps up to two UserDetails objects read from JSON, one under the key userDetails and one under
 * item. Both are final and are set by the constructor or by Gson.
 */
package pt.norvatra.companyplus.ws.model;

import com.google.gson.annotations.SerializedName;

public final class UserDetailsResult {
    @SerializedName("userDetails")
    private final UserDetails userDetails;

    /**
     * With no annotation, Gson reads this under its field name, item, unless a field naming policy
     * is configured.
     */
    private final UserDetails item;

    /**
     * userDetails and item both start null.
     */
    public UserDetailsResult() {
        this(null, null);
    }

    public UserDetailsResult(UserDetails userDetails, UserDetails item) {
        this.userDetails = userDetails;
        this.item = item;
    }

    public final UserDetails getItem() {
        return this.item;
    }

    public final UserDetails getUserDetails() {
        return this.userDetails;
    }
}
