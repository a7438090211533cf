package pt.norvatra.companyplus.ws.model.route;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class RoutesInReparationRequest {
    private final ArrayList<Long> tickets;

    /**
     * The list is kept as given rather than copied, so later changes to it show here.
     */
    public RoutesInReparationRequest(ArrayList<Long> arrayList) {
        Intrinsics.checkNotNullParameter(arrayList, "tickets");
        this.tickets = arrayList;
    }

    public final ArrayList<Long> getTickets() {
        return this.tickets;
    }
}
