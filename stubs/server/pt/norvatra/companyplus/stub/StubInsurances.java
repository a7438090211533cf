package pt.norvatra.companyplus.stub;

import static pt.norvatra.companyplus.stub.PortalStub.status;
import static pt.norvatra.companyplus.stub.PortalStub.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Insurances of the portal stub: pages of items, the signing step and the upload of the signed PDF. */
final class StubInsurances {

    static final int PAGE_SIZE = 10;

    private StubInsurances() {
    }

    static PortalStub.Reply page(PortalStub stub, int page) {
        JsonArray all = stub.seed().getAsJsonArray("insurances");
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < all.size() && i < page * PAGE_SIZE; i++) items.add(all.get(i));
        JsonObject metadata = new JsonObject();
        metadata.addProperty("totalItems", all.size());
        metadata.addProperty("currentPage", page);
        metadata.addProperty("totalPages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("metadata", metadata);
        data.addProperty("conditionsUrl", "/clients/insurances/conditions");
        return PortalStub.reply(200, data, true, null);
    }

    static PortalStub.Reply pdf(PortalStub stub, int id, String action, byte[] raw) {
        JsonObject item = null;
        for (JsonElement i : stub.seed().getAsJsonArray("insurances")) {
            if (i.getAsJsonObject().get("id").getAsInt() == id) item = i.getAsJsonObject();
        }
        if (item == null) return status(404, false, "Seguro não encontrado.");
        if (!item.get("is_filled").getAsBoolean()) return status(400, false, "O seguro ainda não foi preenchido.");
        if (action.equals("upload")) {
            if (raw.length < 5 || !new String(raw, 0, 5).equals("%PDF-")) return status(400, false, "O ficheiro não é um PDF.");
            stub.putFile(str(item, "insurance_path"), raw);
            item.addProperty("is_signed", true);
        }
        JsonObject data = new JsonObject();
        data.add("item", item);
        return PortalStub.reply(200, data, true, action.equals("upload") ? "Seguro assinado e enviado." : null);
    }
}
