package pt.norvatra.companyplus.helpers.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Constants carry lowercase SerializedName strings that do not follow renames.
 */
public enum UserType {
    @SerializedName("owner")
    OWNER,
    @SerializedName("driver")
    DRIVER,
    @SerializedName("user")
    USER
}
