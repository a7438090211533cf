package pt.norvatra.companyplus.helpers.enums;

import ab.c_2;

/**
 * Constants carry lowercase c_2 strings that do not follow renames.
 */
public enum UserType {
    @c_2("owner")
    OWNER,
    @c_2("driver")
    DRIVER,
    @c_2("user")
    USER
}
