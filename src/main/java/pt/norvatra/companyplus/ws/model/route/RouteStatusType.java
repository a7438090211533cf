/*
 * Parses a route status string, ignoring case, into one of six stages or UNKNOWN; there is no
 * reverse mapping here.
 */
package pt.norvatra.companyplus.ws.model.route;

import java.util.Locale;

public enum RouteStatusType {
    REQUEST_SCHEDULED,
    WAY_TO_PICKUP,
    WAY_TO_STORE,
    READY_TO_DELIVER,
    WAY_TO_DELIVERY,
    DELIVERED,
    UNKNOWN;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public final RouteStatusType toEnum(String value) {
            // Switching on a null String would throw NullPointerException, so null is first
            // replaced by "", which matches no case.
            if (value == null) {
                value = "";
            }
            // Lowering with Locale.ROOT lets "Way_To_Store" match "way_to_store" and give
            // WAY_TO_STORE.
            String lowerCase = value.toLowerCase(Locale.ROOT);
            switch (lowerCase) {
                case "request_scheduled":
                    return RouteStatusType.REQUEST_SCHEDULED;
                case "way_to_pickup":
                    return RouteStatusType.WAY_TO_PICKUP;
                case "way_to_store":
                    return RouteStatusType.WAY_TO_STORE;
                case "ready_to_deliver":
                    return RouteStatusType.READY_TO_DELIVER;
                case "way_to_delivery":
                    return RouteStatusType.WAY_TO_DELIVERY;
                case "delivered":
                    return RouteStatusType.DELIVERED;
            }
            // Any unmatched text, including the empty string, gives UNKNOWN instead of an
            // exception.
            return RouteStatusType.UNKNOWN;
        }
    }
}
