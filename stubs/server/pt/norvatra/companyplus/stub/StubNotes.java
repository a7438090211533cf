package pt.norvatra.companyplus.stub;

import static pt.norvatra.companyplus.stub.PortalStub.now;
import static pt.norvatra.companyplus.stub.PortalStub.status;
import static pt.norvatra.companyplus.stub.PortalStub.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Notes of the portal stub: list per element, add, edit and delete (own notes only), highlight. */
final class StubNotes {

    private StubNotes() {
    }

    static PortalStub.Reply add(PortalStub stub, JsonObject user, JsonObject body) {
        if (isEmpty(str(body, "title")) || isEmpty(str(body, "message"))) {
            return status(400, false, "A nota precisa de título e mensagem.");
        }
        JsonObject note = new JsonObject();
        note.addProperty("id", stub.newId());
        for (String key : new String[]{"element_type", "element_id", "title", "message", "note_color"}) {
            note.addProperty(key, str(body, key));
        }
        note.addProperty("is_highlighted", "0");
        note.addProperty("created_by", str(user, "id"));
        note.addProperty("created_at", now());
        stub.seed().getAsJsonArray("notes").add(note);
        return status(200, true, "Nota adicionada.");
    }

    static PortalStub.Reply list(PortalStub stub, String type, String id) {
        JsonArray notes = new JsonArray();
        for (JsonElement n : stub.seed().getAsJsonArray("notes")) {
            if (!type.equals(str(n, "element_type")) || !id.equals(str(n, "element_id"))) continue;
            JsonObject note = n.getAsJsonObject().deepCopy();
            JsonObject author = stub.user(str(n, "created_by"));
            if (author != null) {
                note.addProperty("worker_name", str(author, "name"));
                note.addProperty("worker_photo", str(author, "photo"));
            }
            JsonObject editor = stub.user(str(n, "updated_by"));
            if (editor != null) note.addProperty("updated_by_name", str(editor, "name"));
            notes.add(note);
        }
        return PortalStub.data("notes", notes);
    }

    static PortalStub.Reply change(PortalStub stub, JsonObject user, String id, String action, String highlight,
                                   JsonObject body) {
        JsonArray notes = stub.seed().getAsJsonArray("notes");
        for (int i = 0; i < notes.size(); i++) {
            JsonObject note = notes.get(i).getAsJsonObject();
            if (!id.equals(str(note, "id"))) continue;
            if (highlight != null) {
                note.addProperty("is_highlighted", highlight);
                return status(200, true, "1".equals(highlight) ? "Nota destacada." : "Destaque removido.");
            }
            if (!str(user, "id").equals(str(note, "created_by"))) {
                return status(400, false, "Só pode alterar as suas notas.");
            }
            if (action.equals("delete")) {
                notes.remove(i);
                return status(200, true, "Nota apagada.");
            }
            for (String key : new String[]{"title", "message", "note_color"}) note.addProperty(key, str(body, key));
            note.addProperty("updated_by", str(user, "id"));
            note.addProperty("updated_at", now());
            return status(200, true, "Nota atualizada.");
        }
        return status(404, false, "Nota não encontrada.");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
