package pt.norvatra.companyplus.stub;

import static pt.norvatra.companyplus.stub.PortalStub.status;
import static pt.norvatra.companyplus.stub.PortalStub.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/** Evaluations of the portal stub: the form with the user's earlier answers, and storing answers. */
final class StubEvaluations {

    private StubEvaluations() {
    }

    private static JsonObject find(PortalStub stub, String id) {
        for (JsonElement e : stub.seed().getAsJsonArray("evaluations")) {
            if (id.equals(str(e, "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The answers kept per user, under "answers" -> user id -> question id -> answer. */
    private static JsonObject answersOf(JsonObject evaluation, JsonObject user) {
        if (!evaluation.has("answers")) evaluation.add("answers", new JsonObject());
        JsonObject all = evaluation.getAsJsonObject("answers");
        return all.has(str(user, "id")) ? all.getAsJsonObject(str(user, "id")) : null;
    }

    static PortalStub.Reply get(PortalStub stub, JsonObject user, String id) {
        JsonObject evaluation = find(stub, id);
        if (evaluation == null) return status(404, false, "Avaliação não encontrada.");
        JsonObject answers = answersOf(evaluation, user);
        JsonObject form = evaluation.deepCopy();
        form.remove("answers");
        form.addProperty("is_answered", answers != null);
        JsonArray given = new JsonArray();
        if (answers != null) {
            for (Map.Entry<String, JsonElement> a : answers.entrySet()) {
                JsonObject answer = new JsonObject();
                answer.addProperty("question_id", Integer.parseInt(a.getKey()));
                answer.add("answer", asText(a.getValue()));
                given.add(answer);
            }
        }
        JsonObject data = form.deepCopy();
        data.add("selectedEvaluation", form);
        data.add("userEvaluationAnswers", given);
        return PortalStub.reply(200, data, true, null);
    }

    /** Answers read back as the portal sends them: ids and texts as strings (a checkbox: a list of them). */
    private static JsonElement asText(JsonElement value) {
        if (!value.isJsonArray()) return value.isJsonPrimitive() ? new JsonPrimitive(value.getAsString()) : value;
        JsonArray list = new JsonArray();
        for (JsonElement v : value.getAsJsonArray()) list.add(v.getAsString());
        return list;
    }

    static PortalStub.Reply answer(PortalStub stub, JsonObject user, String id, JsonObject body) {
        JsonObject evaluation = find(stub, id);
        if (evaluation == null) return status(404, false, "Avaliação não encontrada.");
        if (answersOf(evaluation, user) != null) return status(400, false, "Esta avaliação já foi respondida.");
        if (!str(user, "id").equals(str(body, "created_by"))) return status(400, false, "Autor das respostas inválido.");
        JsonObject answers = body.getAsJsonObject("answers");
        for (JsonElement g : evaluation.getAsJsonArray("groups")) {
            for (JsonElement e : g.getAsJsonObject().getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                boolean required = entry.has("is_required") && entry.get("is_required").getAsInt() == 1;
                if (required && (answers == null || !answers.has(str(entry, "id")))) {
                    return status(400, false, "Falta responder a \"" + str(entry, "name") + "\".");
                }
            }
        }
        evaluation.getAsJsonObject("answers").add(str(user, "id"), answers);
        return status(200, true, "Respostas submetidas com sucesso.");
    }
}
