package pt.norvatra.companyplus.stub;

import static pt.norvatra.companyplus.stub.PortalStub.now;
import static pt.norvatra.companyplus.stub.PortalStub.status;
import static pt.norvatra.companyplus.stub.PortalStub.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Chats of the portal stub: the user's chats with their state on the user's side, one chat with its
 * messages, new chats, archive/activate, and sending text or attachments (stored as files).
 */
final class StubChats {

    private StubChats() {
    }

    private static JsonObject find(PortalStub stub, JsonObject user, String id) {
        for (JsonElement c : stub.seed().getAsJsonArray("chats")) {
            JsonObject chat = c.getAsJsonObject();
            if (id.equals(str(chat, "id")) && chat.getAsJsonObject("states").has(str(user, "id"))) return chat;
        }
        return null;
    }

    /** A chat as the app reads Chat: the sides' states, the user's own state, members and last message. */
    private static JsonObject view(PortalStub stub, JsonObject user, JsonObject chat, boolean withMessages) {
        JsonObject states = chat.getAsJsonObject("states");
        String me = str(user, "id");
        String sender = str(chat, "created_by");
        String receiver = null;
        JsonArray members = new JsonArray();
        for (Map.Entry<String, JsonElement> s : states.entrySet()) {
            if (!s.getKey().equals(sender) && receiver == null) receiver = s.getKey();
            JsonObject u = stub.user(s.getKey());
            JsonObject member = new JsonObject();
            member.addProperty("user_uid", s.getKey());
            member.addProperty("user_name", str(u, "name"));
            member.addProperty("user_avatar_path", str(u, "photo"));
            members.add(member);
        }
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "title", "element_type", "created_by", "created_at"}) o.add(key, chat.get(key));
        o.addProperty("element_id", str(chat, "id"));
        o.addProperty("sender_uid", sender);
        o.addProperty("receiver_uid", me.equals(sender) ? receiver : me);
        o.addProperty("sender_state", states.get(sender).getAsString());
        o.addProperty("receiver_state", states.get(me.equals(sender) ? receiver : me).getAsString());
        o.addProperty("user_state", states.get(me).getAsString());
        o.addProperty("created_by_name", str(stub.user(sender), "name"));
        o.addProperty("created_by_avatar_path", str(stub.user(sender), "photo"));
        o.addProperty("total_members", String.valueOf(states.size()));
        o.add("members", members);
        JsonArray messages = chat.getAsJsonArray("messages");
        if (messages.size() > 0) {
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            o.addProperty("last_message", str(last, "text"));
            o.addProperty("last_message_by", str(stub.user(str(last, "sender")), "name"));
            o.addProperty("last_message_at", str(last, "time"));
        }
        if (withMessages) {
            JsonArray list = new JsonArray();
            for (int i = 0; i < messages.size(); i++) list.add(message(stub, messages.get(i).getAsJsonObject(), i + 1));
            o.add("messages", list);
        }
        return o;
    }

    /** A message as the app reads Message. */
    private static JsonObject message(PortalStub stub, JsonObject m, int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("sender_uid", str(m, "sender"));
        o.addProperty("remark", str(m, "text"));
        o.addProperty("time", str(m, "time"));
        if (m.has("attachment")) {
            o.addProperty("attach_path", str(m, "attachment"));
            o.addProperty("element_type", str(m, "type"));
            String path = str(m, "attachment");
            o.addProperty("attach_filename", path.substring(path.lastIndexOf('/') + 1));
        }
        return o;
    }

    static PortalStub.Reply all(PortalStub stub, JsonObject user) {
        JsonArray chats = new JsonArray();
        for (JsonElement c : stub.seed().getAsJsonArray("chats")) {
            if (c.getAsJsonObject().getAsJsonObject("states").has(str(user, "id"))) {
                chats.add(view(stub, user, c.getAsJsonObject(), false));
            }
        }
        JsonArray users = new JsonArray();
        for (JsonObject u : stub.allUsers()) {
            if (!u.equals(user) && !"store".equals(str(u, "user_type"))) users.add(stub.details(u));
        }
        JsonObject data = new JsonObject();
        data.add("chats", chats);
        data.add("users", users);
        return PortalStub.reply(200, data, true, null);
    }

    static PortalStub.Reply one(PortalStub stub, JsonObject user, String id) {
        JsonObject chat = find(stub, user, id);
        if (chat == null) return status(404, false, "Conversa não encontrada.");
        return PortalStub.data("chat", view(stub, user, chat, true));
    }

    static PortalStub.Reply create(PortalStub stub, JsonObject user, JsonObject body) {
        String title = str(body, "title");
        String text = str(body, "message");
        JsonArray receivers = body.getAsJsonArray("receivers");
        if (title == null || title.isEmpty() || text == null || text.isEmpty()) {
            return status(400, false, "A conversa precisa de título e mensagem.");
        }
        if (receivers == null || receivers.size() == 0) return status(400, false, "Escolha pelo menos um destinatário.");
        JsonObject states = new JsonObject();
        states.addProperty(str(user, "id"), "active");
        for (JsonElement r : receivers) {
            if (stub.user(r.getAsString()) == null) return status(400, false, "Destinatário desconhecido: " + r);
            states.addProperty(r.getAsString(), "active");
        }
        JsonObject chat = new JsonObject();
        chat.addProperty("id", stub.newId());
        chat.addProperty("title", title);
        chat.addProperty("element_type", receivers.size() > 1 ? "group_chat" : "direct_chat");
        chat.addProperty("created_by", str(user, "id"));
        chat.addProperty("created_at", now());
        chat.add("states", states);
        chat.add("messages", new JsonArray());
        addMessage(chat, str(user, "id"), text, null, null);
        stub.seed().getAsJsonArray("chats").add(chat);
        JsonObject data = new JsonObject();
        data.addProperty("chat_id", str(chat, "id"));
        return PortalStub.reply(200, data, true, "Conversa criada.");
    }

    static PortalStub.Reply state(PortalStub stub, JsonObject user, String id, String state) {
        JsonObject chat = find(stub, user, id);
        if (chat == null) return status(404, false, "Conversa não encontrada.");
        chat.getAsJsonObject("states").addProperty(str(user, "id"), state);
        return status(200, true, state.equals("archived") ? "Conversa arquivada." : "Conversa ativada.");
    }

    static PortalStub.Reply send(PortalStub stub, JsonObject user, String id, boolean attachment, JsonObject body) {
        JsonObject chat = find(stub, user, id);
        if (chat == null) return status(404, false, "Conversa não encontrada.");
        if (!"active".equals(chat.getAsJsonObject("states").get(str(user, "id")).getAsString())) {
            return status(400, false, "A conversa está arquivada.");
        }
        if (!attachment) {
            String text = str(body, "remark");
            if (text == null || text.isEmpty()) return status(400, false, "A mensagem está vazia.");
            addMessage(chat, str(user, "id"), text, null, null);
            return status(200, true, "Mensagem enviada.");
        }
        String type = str(body, "element_type");
        String name = str(body, "name");
        String content = str(body, "attachment");
        if (type == null || name == null || content == null) return status(400, false, "Anexo incompleto.");
        String path;
        if (content.startsWith("data:")) {
            path = stub.storeDataUri("/storage/chat/", name.contains(".") ? name : name + "." + type, content);
        } else if (content.startsWith("http")) {
            // a URL of the stub's own files (its GIFs) is kept as their path: the app reads attachments on the portal
            path = content.startsWith(stub.base()) ? content.substring(stub.base().length()) : content;
        } else {
            return status(400, false, "Anexo inválido.");
        }
        addMessage(chat, str(user, "id"), name, path, type);
        return status(200, true, "Anexo enviado.");
    }

    private static void addMessage(JsonObject chat, String sender, String text, String attachment, String type) {
        JsonObject m = new JsonObject();
        m.addProperty("sender", sender);
        m.addProperty("text", text);
        m.addProperty("time", now());
        if (attachment != null) {
            m.addProperty("attachment", attachment);
            m.addProperty("type", type);
        }
        chat.getAsJsonArray("messages").add(m);
    }
}
