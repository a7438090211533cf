/*
 * Declares an empty final class with no members or behavior.
 */
package pt.norvatra.companyplus.adapters;

public final class AdaptersPlaceholder {
}
