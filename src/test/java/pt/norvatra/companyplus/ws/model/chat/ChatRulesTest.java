package pt.norvatra.companyplus.ws.model.chat;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.norvatra.companyplus.helpers.enums.ChatAttachmentType;
import pt.norvatra.companyplus.helpers.enums.ChatState;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private static <T> void assertMapping(Map<String, T> expected, java.util.function.Function<String, T> mapping) {
        Map<String, T> actual = new LinkedHashMap<>();
        for (String value : expected.keySet()) actual.put(value, mapping.apply(value));
        assertEquals(expected, actual);
    }

    @Test
    public void stateAttachmentAndChatTypeMappings() {
        // Only "active", in any case, is active; anything else, none included, counts as archived.
        Map<String, ChatState> states = new LinkedHashMap<>();
        states.put("Active", ChatState.ACTIVE);
        for (String other : Arrays.asList("archived", "closed", " ", "", null)) states.put(other, ChatState.ARCHIVED);
        assertMapping(states, value -> ChatState.Companion.valueToEnum(value));

        Map<String, ChatAttachmentType> attachments = new LinkedHashMap<>();
        for (String image : Arrays.asList("png", "jpg", "jpeg", "bmp")) attachments.put(image, ChatAttachmentType.IMAGE);
        for (String gif : Arrays.asList("gif", "GIF")) attachments.put(gif, ChatAttachmentType.GIF);
        // Listed or not, any other extension is a file; matching is case-sensitive.
        for (String file : Arrays.asList("pdf", "mp4", "heic", "PNG")) attachments.put(file, ChatAttachmentType.FILE);
        attachments.put("", ChatAttachmentType.UNKNOWN);
        attachments.put(null, ChatAttachmentType.UNKNOWN);
        assertMapping(attachments, value -> ChatAttachmentType.Companion.valueOfStr(value));

        Map<String, ChatType> types = new LinkedHashMap<>();
        for (String direct : Arrays.asList("personal", "Direct", "direct_chat")) types.put(direct, ChatType.DIRECT_CHAT);
        for (String group : Arrays.asList("group", "GROUP_CHAT")) types.put(group, ChatType.GROUP_CHAT);
        for (String unknown : Arrays.asList("team", "", null)) types.put(unknown, ChatType.UNKNOWN);
        assertMapping(types, ChatType.Companion::toEnum);
        for (ChatType type : ChatType.values()) {
            assertEquals(type, ChatType.Companion.toEnum(ChatType.Companion.getValue(type)));
        }
    }

    private static Chat throughParcel(Chat chat) {
        Parcel parcel = Parcel.obtain();
        chat.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Chat copy = Chat.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void userStateFromTheServerAndThroughAParcel() {
        List<Chat> chats = new Gson().fromJson(
                "{\"chats\":[{\"id\":\"1\",\"user_state\":\"active\"},{\"id\":\"2\",\"user_state\":\"archived\"},{\"id\":\"3\"}]}",
                ChatResult.class).getChats();
        assertEquals(Arrays.asList(ChatState.ACTIVE, ChatState.ARCHIVED, null),
                Arrays.asList(chats.get(0).getUser_state(), chats.get(1).getUser_state(), chats.get(2).getUser_state()));

        assertEquals(chats.get(0), throughParcel(chats.get(0)));
        assertEquals(chats.get(1), throughParcel(chats.get(1)));
        // A chat without a state comes back archived.
        assertEquals(ChatState.ARCHIVED, throughParcel(chats.get(2)).getUser_state());
    }
}
