package pt.norvatra.companyplus.ws.model.route;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum RouteStatusType {
    REQUEST_SCHEDULED,
    WAY_TO_PICKUP,
    WAY_TO_STORE,
    READY_TO_DELIVER,
    WAY_TO_DELIVERY,
    DELIVERED,
    UNKNOWN;

    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final RouteStatusType toEnum(String str) {
            // A string switch on null would throw, so null becomes "", which matches no case and
            // returns UNKNOWN.
            if (str == null) {
                str = "";
            }
            // Matching ignores case, so "Delivered" also gives DELIVERED.
            String lowerCase = str.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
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
            return RouteStatusType.UNKNOWN;
        }
    }
}
