package pt.norvatra.companyplus.activities

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /** The About screen lists clear cache, information and the version; clear cache empties the cache. */
    @Test
    fun versionAndClearCache() {
        StubHarness.reset() // the connection watch's probe goes to the stub, no outside host
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val list = about.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf("Limpar cache", "Informação", "Versão: 1.0.18 (40)"), rows)

        val cached = File(about.cacheDir, "picked/photo.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        list.getChildAt(0).performClick()
        assertFalse(cached.exists())
        assertEquals("Cache removida.", ShadowToast.getTextOfLatestToast())
    }
}
