/*
 * Builds a one-page A4 form PDF before each test and checks PDFUtils against it. The tests cover
 * whether a path is a loadable PDF, how signature fields are found and measured, how a bitmap is
 * stamped into a named field, and how a signature with a visible template is attached. buildForm
 * rewrites the file before every test, so each test starts from the unsigned form. NATIVE graphics
 * mode gives Bitmaps real pixels, and PDFBoxResourceLoader.init has to run before PDFBox loads its
 * resources.
 */
package pt.norvatra.companyplus.helpers

import android.graphics.Bitmap
import android.graphics.Color
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSNumber
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PDFUtilsTest {

    /**
     * TemporaryFolder deletes its files after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var pdf: File

    /** An insurance-like form: a 200x50 signature field at (100, 100) on an A4 page, and a text field. */
    @Before
    fun buildForm() {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        pdf = tmp.newFile("insurance.pdf")
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
            val form = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
            // Names the field, places its single widget on the page and registers the field with
            // the form. The widget is returned so it can also be listed among the page's
            // annotations, which puts it on the page.
            fun add(field: PDTerminalField, name: String, rect: PDRectangle) = field.widgets[0].also {
                field.partialName = name
                it.rectangle = rect
                it.page = page
                form.fields.add(field)
            }
            // The PDRectangle arguments are x, y, width and height. The signature field's
            // lower-left corner is (100, 100) at 200x50. The text field is not a signature field
            // and must not be reported.
            page.annotations = listOf(
                add(PDSignatureField(form), "Client_Signature", PDRectangle(100f, 100f, 200f, 50f)),
                add(PDTextField(form), "name", PDRectangle(100f, 300f, 200f, 20f))
            )
            doc.save(pdf)
        }
    }

    @Test
    fun signatureFieldsAreFoundInAValidDocument() {
        assertTrue(PDFUtils.isValidDoc(pdf.path))
        // isValidDoc must be false for an empty path, a missing file, and a file that is not a
        // PDF.
        assertFalse(PDFUtils.isValidDoc(""))
        assertFalse(PDFUtils.isValidDoc(File(tmp.root, "missing.pdf").path))
        assertFalse(PDFUtils.isValidDoc(tmp.newFile("broken.pdf").apply { writeText("<html>not a pdf</html>") }.path))

        val fields = PDFUtils.getPDFSignFields(pdf)
        // Field names come back in lower case, so Client_Signature is reported as
        // client_signature.
        assertEquals(listOf("client_signature"), fields.map { it.fieldName })
        assertEquals(listOf("client_signature"), PDFUtils.getPDFSignFields(pdf.path).map { it.fieldName })
        val field = fields.single()
        // Pages are counted from 0 here.
        assertEquals(0, field.page)
        assertEquals(listOf(100f, 200f, 50f), listOf(field.getXAxis(), field.bounds.width, field.bounds.height))
        // pageBounds is the whole page's box, so its height is A4's.
        assertEquals(PDRectangle.A4.height, field.pageBounds.height)
    }

    /** As InsuranceActivity stamps it: the field takes the signature and shows the image fitted and centred. */
    @Test
    fun theSignatureIsStampedVisiblyInTheField() {
        val signed = ByteArrayOutputStream()
        PDDocument.load(pdf).use { doc ->
            val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            val signature = PDSignature().apply { name = "client" }
            // Passes the lower-cased name, yet the saved form below is read by its original name,
            // so the test expects Client_Signature to be matched.
            PDFUtils.applyVisibleSignatureInField(doc, PDFUtils.getPDFSignFields(pdf).single().fieldName, signature, bitmap)
            doc.save(signed)
        }
        PDDocument.load(signed.toByteArray()).use { doc ->
            val field = doc.documentCatalog.acroForm.getField("Client_Signature") as PDSignatureField
            assertEquals("client", field.signature.name)
            val appearance = field.widgets[0].appearance.normalAppearance.appearanceStream
            // The appearance box takes the field's size of 200x50, not the bitmap's 400x200.
            assertEquals(listOf(200f, 50f), listOf(appearance.bBox.width, appearance.bBox.height))
            val image = appearance.resources.xObjectNames.map { appearance.resources.getXObject(it) }.single() as PDImageXObject
            assertEquals(400, image.width)
            // Splits the appearance content stream into operand and operator tokens; the six
            // numbers before cm are its matrix.
            val tokens = PDFStreamParser(appearance).apply { parse() }.tokens
            val cm = tokens.indexOfFirst { it is Operator && it.name == "cm" }
            // A 2:1 image in a 4:1 field: drawn 100x50, centred at x = 50, then painted.
            assertEquals(listOf(100f, 0f, 0f, 50f, 50f, 0f), tokens.subList(cm - 6, cm).map { (it as COSNumber).floatValue() })
            // The token between cm and Do names the image that Do paints.
            assertEquals("Do", (tokens[cm + 2] as Operator).name)
        }
    }

    /** A signature added with the library's visible template takes the template's place and look on the page. */
    @Test
    fun aVisibleSignatureTemplateGivesTheWidgetItsPlaceAndLook() {
        PDDocument.load(pdf).use { doc ->
            val image = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)
            // PDVisibleSignDesigner takes the 200x50 image, the page number 1 and a position of
            // (100, 100). Pages are counted from 1 here, unlike the field lookup above.
            val properties = PDVisibleSigProperties().setPdVisibleSignature(PDVisibleSignDesigner(doc, image, 1).xAxis(100f).yAxis(100f))
                .visualSignEnabled(true).page(1).apply { buildSignature() }
            val signature = PDSignature()
            PDFUtils.addSignature(doc, signature, SignatureOptions().apply { setVisualSignature(properties) })
            // The new field is found by matching its signature dictionary to the one passed in, so
            // the form's unsigned Client_Signature field is not picked.
            val field = doc.documentCatalog.acroForm.fields.filterIsInstance<PDSignatureField>().single { it.signature?.cosObject == signature.cosObject }
            val rect = field.widgets[0].rectangle
            assertEquals(listOf(100f, 200f, 50f), listOf(rect.lowerLeftX, rect.width, rect.height))
            assertNotNull(field.widgets[0].appearance.normalAppearance.appearanceStream)
            // The widget must sit among the first page's annotations, which getPage reaches by the
            // 0-based index.
            assertTrue(doc.getPage(0).annotations.any { it.cosObject == field.widgets[0].cosObject })
        }
    }
}
