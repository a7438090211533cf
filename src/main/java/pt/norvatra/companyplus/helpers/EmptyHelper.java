/*
 * Holds only an empty final class with no members.
 */
package pt.norvatra.companyplus.helpers;

public final class EmptyHelper {
}
