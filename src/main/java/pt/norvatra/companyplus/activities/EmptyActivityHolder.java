/*
 * An empty final class with no members.
 */
package pt.norvatra.companyplus.activities;

public final class EmptyActivityHolder {}
