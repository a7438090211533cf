/*
 * Launches MainActivity for a signed-in user and follows its messaging setup through three
 * checkpoints: the stored topics after launch, the permission request it makes, and the token task
 * after a simulated grant. Each step reads state from CPreferences, so launch, grant and wait have
 * to happen in this order.
 */
package pt.norvatra.companyplus.helpers.firebase

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.activities.MainActivity
import pt.norvatra.companyplus.helpers.CPreferences

@RunWith(RobolectricTestRunner::class)
class FirebaseHelperTest {

    /**
     * API 33+: MainActivity asks for the notification permission and subscribes the default topic; on grant
     * the messaging token is requested. Google's server can't be reached here, so the request fails and
     * no token is stored.
     */
    @Test
    fun permissionGrantSetsUpMessaging() {
        StubHarness.signIn("1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("cplus"), CPreferences.Companion.getNotificationTopics())
        // Holds the request code and permissions that the activity passed to requestPermissions;
        // both are fed back in the result below.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        // The grant is applied to the app before onRequestPermissionsResult runs, so any
        // permission check inside the callback also sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once a result has been given, canRequestNotificationPermission returns false.
        assertFalse(CPreferences.Companion.canRequestNotificationPermission())

        val token = FirebaseMessaging.getInstance().token
        // Waits up to 60 seconds for the task to finish either way; failure is the expected
        // outcome.
        StubHarness.waitFor(60000) { token.isComplete }
        // Idling the main looper lets any completion listeners run before the stored token is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(token.isSuccessful)
        assertTrue(CPreferences.Companion.getFirebaseToken().isNullOrEmpty())
    }
}
