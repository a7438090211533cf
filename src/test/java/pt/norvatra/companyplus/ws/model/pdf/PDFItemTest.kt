package pt.norvatra.companyplus.ws.model.pdf

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.helpers.PDFUtils

@RunWith(RobolectricTestRunner::class)
class PDFItemTest {

    /**
     * The document is fetched from the portal's base URL over HTTPS, and kept in the insurances folder under
     * the last segment of its path, with ".pdf" added when it has none.
     */
    @Test
    fun urlAndLocalFileFromTheInsurancePath() {
        CompanyPlus.instance.mBaseUrl = "http://portal.example/"
        val item = PDFItem(insurancePath = "/storage/insurances/seguro_7.pdf")
        assertTrue(item.hasInsurance)
        assertEquals("https://portal.example/storage/insurances/seguro_7.pdf", item.resourceUrl)
        assertEquals(File(PDFUtils.getInsurancesDirectory(), "seguro_7.pdf"), item.insuranceFile)
        assertEquals(PDFUtils.getInsurancesDirectory().path, item.iParentFilePath)

        CompanyPlus.instance.mBaseUrl = "https://portal.example"
        assertEquals("https://portal.example/docs/ins_12", PDFItem(insurancePath = "docs/ins_12").resourceUrl)
        assertEquals("ins_12.pdf", PDFItem(insurancePath = "docs/ins_12").filename)
        assertEquals("INS_12.PDF", PDFItem(insurancePath = "docs/INS_12.PDF").filename)

        val none = PDFItem(insurancePath = "")
        assertFalse(none.hasInsurance)
        assertEquals("", none.resourceUrl)
        assertEquals("", none.filename)
    }

    /** A document the portal doesn't have is reported, and the item is no longer taken as downloading. */
    @Test
    fun aFailedDownloadEnds() {
        CompanyPlus.instance.mBaseUrl = StubHarness.reset().base()
        val item = PDFItem(insurancePath = "/storage/insurances/seguro_9.pdf")
        var error = ""
        val job = CoroutineScope(Dispatchers.IO).launch { item.download(null, {}, { error = it }) }
        StubHarness.waitFor { job.isCompleted }
        assertEquals("Server returned HTTP 404 Not Found", error)
        assertFalse(item.isDownloading)
    }
}
