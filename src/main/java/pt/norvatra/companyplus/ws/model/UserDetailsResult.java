package pt.norvatra.companyplus.ws.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UserDetailsResult {
    @SerializedName("userDetails")
    private final UserDetails userDetails;

    /**
     * Fields are final with no setters, so both stay as set at construction.
     */
    private final UserDetails item;

    /**
     * Mask 3 sets both bits, so userDetails and item both start null.
     */
    public UserDetailsResult() {
        this(null, null, 3, null);
    }

    public UserDetailsResult(UserDetails userDetails, UserDetails item) {
        this.userDetails = userDetails;
        this.item = item;
    }

    public UserDetailsResult(UserDetails userDetails, UserDetails item, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : userDetails, (i & 2) != 0 ? null : item);
    }

    public final UserDetails getItem() {
        return this.item;
    }

    public final UserDetails getUserDetails() {
        return this.userDetails;
    }
}
