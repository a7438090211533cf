/*
 * An empty final class with no members.
 */
package pt.norvatra.companyplus;

public final class EmptyAppHolder {}
