package pt.norvatra.companyplus.helpers.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.activities.MainActivity
import pt.norvatra.companyplus.activities.SplashActivity
import pt.norvatra.companyplus.activities.chat.ChatActivity
import pt.norvatra.companyplus.helpers.CPreferences

@RunWith(RobolectricTestRunner::class)
class AppFirebaseMessagingServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /** Hands a message to the service as the messaging system does and returns the notification it posts. */
    private fun receive(vararg data: Pair<String, String>): Notification {
        manager.cancelAll()
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").apply { data.forEach { putExtra(it.first, it.second) } })
        StubHarness.waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        return shadowOf(manager).allNotifications.single()
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** A chat message is posted with its content and pictures; tapping it resumes the session and opens the chat. */
    @Test
    fun messagePostedAndItsTapOpensTheChat() {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        assertEquals(AppFirebaseMessagingService::class.java.name,
            app.packageManager.queryIntentServices(event, 0).single().serviceInfo.name)
        val base = StubHarness.signIn("1").base()
        CPreferences.Companion.setEnvironment(app, "NRV")
        val n = receive(
            "message" to """{"title":"Nova mensagem","body":"Bruno: Olá","color":"#1565C0",
                "icon":"$base/storage/avatars/2.png","image":"$base/storage/avatars/1.png"}""",
            "moredata" to """{"element_id":1,"element_type":"chat"}""")
        assertEquals("Nova mensagem", n.title)
        assertEquals("Bruno: Olá", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(0xFF1565C0.toInt(), n.color)
        assertNotNull(n.getLargeIcon())
        assertEquals("android.app.Notification\$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))

        val tap = shadowOf(n.contentIntent).savedIntent
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        StubHarness.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        val chat = shadowOf(splash).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals("1", chat.getStringExtra("chat_id"))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    /** The notification payload wins over the data map's "message"; without one the data map is read; colours are "#RRGGBB", others give the default. */
    @Test
    fun notificationPayloadOrDataMap() {
        val message = """{"title":"Do mapa","body":"corpo","color":"#1A2B3C"}"""
        var n = receive("gcm.n.e" to "1", "gcm.n.title" to "Da notificação", "gcm.n.body" to "texto",
            "gcm.n.color" to "#00897B", "message" to message)
        assertEquals("Da notificação" to 0xFF00897B.toInt(), n.title to n.color)

        n = receive("message" to message)
        assertEquals("Do mapa" to Color.argb(255, 0x1A, 0x2B, 0x3C), n.title to n.color)

        // A message without a colour keeps the app's title and default colour.
        n = receive("message" to """{"title":"Sem cor","body":"x"}""")
        assertEquals("Company Plus" to Color.argb(255, 49, 179, 238), n.title to n.color)

        // A colour in another form is shown with the default colour.
        n = receive("message" to """{"title":"Cor curta","body":"x","color":"#FFF"}""")
        assertEquals("Cor curta" to Color.argb(255, 49, 179, 238), n.title to n.color)
    }
}
