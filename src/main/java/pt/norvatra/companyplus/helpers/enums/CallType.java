/*
 * Six call kinds, with UNKNOWN first so that it has ordinal zero.
 */
package pt.norvatra.companyplus.helpers.enums;

public enum  CallType {
    UNKNOWN,
    LOGIN_USER,
    LOGOUT_USER,
    RENEW_TOKEN,
    FORGOT_PASSWORD,
    GET_MENU;
}
