/*
 * Seven element kinds: four request stages plus car, driver and trip.
 */
package pt.norvatra.companyplus.helpers.enums;

public enum  ElementTypes {
    DRIVERS_REQUESTS,
    CANCEL_DRIVERS_REQUESTS,
    CANCELED_DRIVERS_REQUESTS,
    COMPLETED_DRIVERS_REQUESTS,
    CAR,
    DRIVER,
    TRIP
}
