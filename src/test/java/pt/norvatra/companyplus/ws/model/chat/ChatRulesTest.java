package pt.norvatra.companyplus.ws.model.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.norvatra.companyplus.helpers.enums.ChatAttachmentType;
import pt.norvatra.companyplus.helpers.enums.ChatState;
import pt.norvatra.companyplus.helpers.utils;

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

    private static String label(String time) {
        Context context = RuntimeEnvironment.getApplication();
        TextView view = new TextView(context);
        view.setText("-");
        utils.INSTANCE.parseAndDisplayMessageDate(context, time, view);
        return view.getText().toString();
    }

    @Test
    public void messageDateIsTheTimeTodayOntemYesterdayElseTheDay() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), label(format.format(now)));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Ontem", label(format.format(yesterday.getTime())));
        assertEquals("05 Mar 2020", label("2020-03-05 10:00:00"));
        // A time that does not parse leaves the label as it was.
        assertEquals("-", label("05/03/2020"));
    }

    private static File sized(long length) throws IOException {
        File file = File.createTempFile("attachment", ".bin");
        file.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    @Test
    public void attachmentSizeLimitIsFiveMegabytesUnlessGiven() throws IOException {
        long mb = 1024 * 1024;
        assertTrue(utils.INSTANCE.isFileSizePermittedToShare(sized(5 * mb), null));
        assertFalse(utils.INSTANCE.isFileSizePermittedToShare(sized(5 * mb + 1), null));
        assertTrue(utils.INSTANCE.isFileSizePermittedToShare(sized(5 * mb + 1), 25 * 1024 * 1024));
        assertFalse(utils.INSTANCE.isFileSizePermittedToShare(null, null));
    }
}
