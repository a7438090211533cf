/*
 * Wraps a list of ticket numbers as a single request object.
 */
package pt.norvatra.companyplus.ws.model.route;

import java.util.ArrayList;

public final class RoutesInReparationRequest {
    private final ArrayList<Long> tickets;

    public RoutesInReparationRequest(ArrayList<Long> tickets) {
        // Keeps the caller's list itself, so later changes to that list show up in this request.
        this.tickets = tickets;
    }

    public final ArrayList<Long> getTickets() {
        return this.tickets;
    }
}
