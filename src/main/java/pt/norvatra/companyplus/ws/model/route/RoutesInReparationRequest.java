package pt.norvatra.companyplus.ws.model.route;

import java.util.ArrayList;

import app.collections.k_2;

public final class RoutesInReparationRequest {
    private final ArrayList<Long> tickets;

    /**
     * The list is kept as given rather than copied, so later changes to it show here.
     */
    public RoutesInReparationRequest(ArrayList<Long> arrayList) {
        k_2.f(arrayList, "tickets");
        this.tickets = arrayList;
    }

    public final ArrayList<Long> getTickets() {
        return this.tickets;
    }
}
