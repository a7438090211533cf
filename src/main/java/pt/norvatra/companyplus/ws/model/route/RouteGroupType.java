/*
 * Turns a route group string into PENDING, MOVING, DONE or UNKNOWN, and turns a constant into a
 * Portuguese display label. The two directions do not mirror each other: toValue(PENDING) gives
 * "Pendente", which toEnum lowers to "pendente" and maps to UNKNOWN.
 */
package pt.norvatra.companyplus.ws.model.route;

import java.util.Locale;

public enum RouteGroupType {
    PENDING,
    MOVING,
    DONE,
    UNKNOWN;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public final RouteGroupType toEnum(String value) {
            // Null is treated as an empty string, which matches no literal and ends as UNKNOWN.
            if (value == null) {
                value = "";
            }
            String lowerCase = value.toLowerCase(Locale.ROOT);
            // The hash test only picks which single literal to compare against, and equals then
            // confirms it. A different string whose hash happens to match still falls through to
            // UNKNOWN.
            int hashCode = lowerCase.hashCode();
            if (hashCode != -1068259250) {
                if (hashCode != -682587753) {
                    if (hashCode == 3089282 && lowerCase.equals("done")) {
                        return RouteGroupType.DONE;
                    }
                } else if (lowerCase.equals("pending")) {
                    return RouteGroupType.PENDING;
                }
            } else if (lowerCase.equals("moving")) {
                return RouteGroupType.MOVING;
            }
            return RouteGroupType.UNKNOWN;
        }

        public final String toValue(RouteGroupType routeGroupType) {
            if (routeGroupType != null) {
                switch (routeGroupType) {
                    case PENDING:
                        return "Pendente";
                    case MOVING:
                        return "Activos";
                    case DONE:
                        return "Terminados";
                    // UNKNOWN lands here and yields "", the same result as a null argument.
                    default:
                        return "";
                }
            }
            return "";
        }
    }
}
