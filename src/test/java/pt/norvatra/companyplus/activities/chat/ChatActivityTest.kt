package pt.norvatra.companyplus.activities.chat

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.norvatra.companyplus.StubHarness

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private fun open(chatId: String): ChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra(ChatActivity.KEY_CHAT_ID, chatId)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        StubHarness.waitFor { activity.recyclerView.adapter != null }
        return activity
    }

    /** The input shows only when the user's own side is active: the sender's state for the sender, else the receiver's. */
    @Test
    fun inputOnlyWhenTheUsersSideIsActive() {
        StubHarness.signIn("1")
        // Chat 1: the user is the receiver and active there, while chat 2 the user created and archived.
        val receiving = open("1")
        assertEquals("Encomenda 1001", receiving.appBarView.tvTitle.text.toString())
        assertEquals(View.VISIBLE, receiving.chatInput.visibility)
        assertEquals(View.GONE, open("2").chatInput.visibility)
    }
}
