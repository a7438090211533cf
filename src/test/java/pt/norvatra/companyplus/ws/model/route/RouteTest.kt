package pt.norvatra.companyplus.ws.model.route

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteTest {

    /** The server's keys map to the route enums ignoring case; anything else, and null, is UNKNOWN. */
    @Test
    fun keysToEnums() {
        with(RouteStatusType.Companion) {
            assertEquals(RouteStatusType.REQUEST_SCHEDULED, toEnum("request_scheduled"))
            assertEquals(RouteStatusType.WAY_TO_PICKUP, toEnum("way_to_pickup"))
            assertEquals(RouteStatusType.WAY_TO_STORE, toEnum("Way_To_Store"))
            assertEquals(RouteStatusType.READY_TO_DELIVER, toEnum("ready_to_deliver"))
            assertEquals(RouteStatusType.WAY_TO_DELIVERY, toEnum("way_to_delivery"))
            assertEquals(RouteStatusType.DELIVERED, toEnum("DELIVERED"))
            assertEquals(RouteStatusType.UNKNOWN, toEnum("cancelled"))
            assertEquals(RouteStatusType.UNKNOWN, toEnum(null))
        }
        with(RouteGroupType.Companion) {
            assertEquals(RouteGroupType.PENDING, toEnum("pending"))
            assertEquals(RouteGroupType.MOVING, toEnum("Moving"))
            assertEquals(RouteGroupType.DONE, toEnum("done"))
            assertEquals(RouteGroupType.UNKNOWN, toEnum(toValue(RouteGroupType.PENDING)))
            assertEquals(RouteGroupType.UNKNOWN, toEnum(null))
        }
    }

    /** A Route passed in a Parcel comes back equal, its enums through their lowercased names. */
    @Test
    fun parcelRoundTrip() {
        val route = Route(id = "7", client_name = "Ana Silva", scheduled_at = "2024-03-05 14:07:09",
            status_key = RouteStatusType.WAY_TO_STORE, group_key = RouteGroupType.MOVING)
        val parcel = Parcel.obtain()
        route.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(route, Route.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
