/*
 * Finds, fills and clears signature fields in PDF AcroForms with the Android port of PDFBox. The
 * loading functions open a PDF and keep fields whose partial name contains "signature". For each
 * such field they find its page and first widget rectangle and return them as CPDFSignature
 * records; the private overload closes the document on every path. The apply and remove functions
 * take an already loaded document, set or clear a named field's PDSignature value, and can draw a
 * bitmap into a new appearance stream. They then set the needs-update flag on the touched
 * dictionaries and their PARENT chain, which an incremental save uses to choose what to rewrite.
 * addSignature reserves space in the signature dictionary, finds or creates the field and widget,
 * and gives it either an empty invisible appearance or one taken from a template.
 */
package pt.norvatra.companyplus.helpers

import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSDocument
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.COSArrayList
import com.tom_roush.pdfbox.pdmodel.common.PDStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.toByteArray
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField

/**
 * Stateless singleton; the only outside state it reads is CompanyPlus.instance, in
 * getInsurancesDirectory.
 */
object PDFUtils {

    /**
     * Holds a signature field's page index, that page's media box, its lowercased partial name and
     * its first widget's rectangle, all in PDF user space where y grows upward from the page's
     * bottom.
     */
    class CPDFSignature(var page: Int, var pageBounds: PDRectangle, var fieldName: String, var bounds: PDRectangle) {

        fun getXAxis(): Float {
            // Returned unchanged, with no conversion of the coordinate space.
            return this.bounds.lowerLeftX
        }

        fun getYAxis(): Float {
            // Each term is taken as an absolute value, so the sign of any coordinate does not
            // change the result. Example: pageBounds.height = 842, bounds.lowerLeftY = 700 and
            // bounds.height = 50 give |842 - 700| + 50 = 192.
            val pageYAxis = Math.abs(pageBounds.height)
            val rectYAxis = Math.abs(bounds.lowerLeftY)
            val correctedYAxis = pageYAxis - rectYAxis

            return Math.abs(correctedYAxis) + Math.abs(this.bounds.height)
        }
    }

    /**
     * Loads the path as a file; a missing or unparsable file is printed and gives an empty list.
     * The private overload closes the loaded document.
     */
    @Suppress("unused")
    fun getPDFSignFields(filePath: String): List<CPDFSignature> {
        return try {
            val file = File(filePath)
            val document = PDDocument.load(file)
            getPDFSignFields(document)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Same as the path overload; a load failure gives an empty list.
     */
    fun getPDFSignFields(file: File): List<CPDFSignature> {
        return try {
            val document = PDDocument.load(file)
            getPDFSignFields(document)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Collects the signature fields of the document and closes it.
     */
    private fun getPDFSignFields(document: PDDocument): List<CPDFSignature> {
        return try {
            val mCPDFSignatures = mutableListOf<CPDFSignature>()
            // With no form in the catalog this can be null; the dereference on the next line then
            // throws, and the catch closes the document and returns an empty list.
            val acroForm = document.documentCatalog.getAcroForm(null)
            for (field in acroForm.fields) {
                val partialName = field.partialName
                // Case-insensitive substring test, so both "Signature1" and "mySIGNATUREbox" are
                // kept.
                if (partialName.contains("signature", true)) {
                    val pageIndex = getPageIndexByPField(document, field)
                    val pageBounds = getPDRectangle(document, pageIndex)
                    // Only the first widget's rectangle is used, while the page index may come
                    // from any widget of the field.
                    val widget = field.widgets.firstOrNull()
                    val rect = widget?.rectangle

                    // A field whose page is not found (-1), whose first widget has no rectangle,
                    // or whose page lookup failed is dropped without notice.
                    if (pageIndex >= 0 && rect != null && pageBounds != null) {
                        mCPDFSignatures.add(
                            CPDFSignature(
                                page = pageIndex,
                                fieldName = field.partialName.lowercase(),
                                pageBounds = pageBounds,
                                bounds = rect
                            )
                        )
                    }
                }
            }
            // The document is closed on both paths, so a caller must not use it after this
            // returns.
            document.close()
            mCPDFSignatures.toList()
        } catch (e: Exception) {
            e.printStackTrace()
            document.close()
            emptyList()
        }
    }

    /**
     * Returns the page's media box. An index out of range, including -1, makes getPage throw, and
     * that is caught and turned into null.
     */
    fun getPDRectangle(document: PDDocument, pageIndex: Int): PDRectangle? {
        return try {
            val page = document.getPage(pageIndex)
            page.mediaBox
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the index of the page holding one of the field's widgets, or -1.
     */
    fun getPageIndexByPField(document: PDDocument, field: PDField): Int {
        try {
            val widgets = field.widgets
            // A widget with a page reference returns at once. Otherwise every page is scanned,
            // comparing cosObject by identity. If no page matches, the next widget is tried.
            for (annotation in widgets) {
                val associatedPage = annotation.page
                if(associatedPage != null) {
                    // indexOf gives -1 when the referenced page is not in the page tree, and that
                    // -1 is returned at once without trying the other widgets.
                    val pageNum: Int = document.pages.indexOf(associatedPage)
                    System.out.println("found at page: " + pageNum)
                    return pageNum
                } else {
                    // No page reference: search every page's annotations for the widget
                    val documentTotalPages = document.numberOfPages
                    for (pgIndex in 0 until documentTotalPages) {
                        val annotations: List<PDAnnotation> = document.getPage(pgIndex).annotations
                        for(documentAnnotation in annotations) {
                            // Identity comparison of the underlying dictionaries, so a copy with
                            // equal contents does not match.
                            if(documentAnnotation.cosObject === annotation.cosObject) {
                                println("found at page: $pgIndex");
                                return pgIndex;
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception ends the search, and -1 is returned below.
            e.printStackTrace()
        }
        return -1
    }

    /**
     * True only when the path is non-empty, the file exists, PDFBox can load it and it has at
     * least one page; any exception gives false.
     */
    @Suppress("unused")
    fun isValidDoc(filePath: String): Boolean {
        try {
            if (filePath.isEmpty()) {
                return false
            }
            val file = File(filePath)
            if (!file.exists()) {
                return false
            }
            val document = PDDocument.load(file)
            val totalPages = document.numberOfPages
            document.close()
            return totalPages > 0
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun getInsurancesDirectory(): File {
        // On Android 10 (API 29) and later, the app-specific external directory is used, which
        // needs no storage permission; older versions use the root of shared external storage.
        val useAppSpecificDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        return File(
            if(useAppSpecificDir)
                CompanyPlus.instance.applicationContext.getExternalFilesDir(null)
            else
                Environment.getExternalStorageDirectory(),
            "insurances"
        ).apply {
            if(!exists())
                // mkdir creates only this last level, and its result is not checked.
                mkdir()
        }
    }

    /**
     * Copies a visual signature template into the widget. The first dictionary typed /Annot gives
     * the rectangle. The first dictionary with FT /Sig and an AP dictionary gives the appearance
     * and the form's default resources. Throws IllegalArgumentException if either is not found.
     * One dictionary can meet both tests in a single pass.
     */
    fun prepareVisibleSignature(
        firstWidget: PDAnnotationWidget,
        acroForm: PDAcroForm,
        visualSignature: COSDocument
    ) {
        var annotNotFound = true
        var sigFieldNotFound = true

        // Look through the template's objects for the rectangle and the appearance
        val signatureObjects = visualSignature.objects

        for (signatureObject in signatureObjects) {
            // Stops scanning once both parts have been taken.
            if (!annotNotFound && !sigFieldNotFound) break

            // getObject resolves an indirect reference to the object it points to, so the type
            // test sees the real dictionary.
            val pObject = signatureObject.getObject()
            if (pObject is COSDictionary) {
                val dictionary = pObject

                // Dictionaries lacking any of these entries are passed over, and the scan goes on.
                val type = dictionary.getDictionaryObject(COSName.TYPE)
                if (annotNotFound && COSName.ANNOT == type) {
                    assignSignatureRectangle(firstWidget, dictionary)
                    annotNotFound = false
                }

                val fieldType = dictionary.getDictionaryObject(COSName.FT)
                val appearanceDict = dictionary.getDictionaryObject(COSName.AP)

                if (sigFieldNotFound && COSName.SIG == fieldType && appearanceDict is COSDictionary) {
                    assignAppearanceDictionary(firstWidget, appearanceDict)
                    assignAcroFormDefaultResource(acroForm, dictionary)
                    sigFieldNotFound = false
                }
            }
        }
        if (annotNotFound || sigFieldNotFound) {
            throw IllegalArgumentException("Template is missing required objects")
        }
    }

    private fun assignSignatureRectangle(
        firstWidget: PDAnnotationWidget,
        dictionary: COSDictionary
    ) {
        val rect = firstWidget.rectangle
        // An existing rectangle with exactly four entries is kept; the template's RECT array is used
        // only otherwise. The cast throws if RECT is absent or not a COSArray.
        if (rect == null || rect.cosArray.size() != 4) {
            // Set bounding box
            val rectArray = dictionary.getDictionaryObject(COSName.RECT) as COSArray
            firstWidget.rectangle = PDRectangle(rectArray)
        }
    }

    private fun assignAppearanceDictionary(widget: PDAnnotationWidget, appearanceDict: COSDictionary) {
        // Set the appearance of the widget
        val appearance = PDAppearanceDictionary(appearanceDict)
        // Marked direct so the appearance dictionary is written inline in the widget rather than
        // as a separate indirect object.
        appearanceDict.isDirect = true
        widget.appearance = appearance
    }

    /**
     * Gives the AcroForm the template's DR resources, or merges only the template's XObject
     * entries into the resources the form already has.
     */
    private fun assignAcroFormDefaultResource(
        acroForm: PDAcroForm,
        dictionary: COSDictionary
    ) {
        val dict = dictionary.getDictionaryObject(COSName.DR)
        if (dict is COSDictionary) {
            // Use the template's resources unless the AcroForm already has some to merge into
            val acroFormDefaultResources = acroForm.defaultResources
            if (acroFormDefaultResources == null) {
                acroForm.cosObject.setItem(COSName.DR, dict)
                // Stored inline and flagged so that an incremental save writes the new resources.
                dict.isDirect = true
                dict.setNeedToBeUpdated(true)
            } else {
                val xObjectDict = dict.getItem(COSName.XOBJECT)
                val acroFormXObjectDict = acroFormDefaultResources.cosObject.getItem(COSName.XOBJECT)
                // If either side lacks an XObject dictionary, nothing is merged and the AcroForm is
                // left unmarked.
                if (xObjectDict is COSDictionary && acroFormXObjectDict is COSDictionary) {
                    // Copies the template's XObject entries into the form's XObject dictionary,
                    // then flags that resources dictionary.
                    acroFormXObjectDict.addAll(xObjectDict)
                    acroFormDefaultResources.cosObject.setNeedToBeUpdated(true)
                }
            }
        }
    }

    /**
     * Sets the signature value on the field whose name matches partialName ignoring case. If a
     * bitmap is given, it is drawn into a new appearance stream of the widget's size. The page and
     * its ancestors are then flagged. Returns without change when there is no form, no matching
     * field, no widget or no page for the widget.
     */
    @Suppress("unused")
    fun applyVisibleSignatureInField(
        document: PDDocument,
        partialName: String,
        externalSignature: PDSignature?,
        bitmapSignature: Bitmap?
    ) {
        try {
            val acroForm = document.documentCatalog.getAcroForm(null) ?: return

            // The cast is unchecked: elements are not checked to be PDSignatureField here, so the
            // name filter alone selects them.
            @Suppress("UNCHECKED_CAST")
            val mAcroFormSignatureFields: MutableList<PDSignatureField> =
                acroForm.fields.filter { it.partialName.contains("signature", true) }
                        as MutableList<PDSignatureField>

            if (!mAcroFormSignatureFields.isEmpty()) {

                val mAcroFormSignatureField = mAcroFormSignatureFields.firstOrNull {
                    it.partialName.equals(partialName, true)
                } ?: return

                // Only the first widget is used, and its rectangle gives the appearance size.
                val widget = mAcroFormSignatureField.widgets.firstOrNull() ?: return
                val associatedPage = widget.page ?: return
                val signatureWidth = widget.rectangle.width
                val signatureHeight = widget.rectangle.height

                mAcroFormSignatureField.setValue(externalSignature)
                mAcroFormSignatureField.cosObject.setNeedToBeUpdated(true)

                bitmapSignature?.let { mBitmap ->
                    // Create a new empty visualSignature
                    val builder = PDFormXObject(PDStream(document))
                    builder.resources = PDResources()
                    builder.formType = 1
                    builder.bBox = PDRectangle(signatureWidth, signatureHeight)

                    // Wraps the same stream dictionary as the form, so content written to xFormVS
                    // fills the widget's normal appearance.
                    val xFormVS = PDAppearanceStream(builder.cosObject)

                    // Create the AppearanceDictionary
                    val appearance = PDAppearanceDictionary()
                    appearance.cosObject.isDirect = true
                    appearance.setNormalAppearance(xFormVS)

                    // The appearance is set before the bytes are checked. Because let is inline,
                    // the return below leaves the whole function, so the widget keeps a blank
                    // appearance and the PARENT loop is skipped.
                    widget.appearance = appearance

                    val bytes = mBitmap.toByteArray ?: return

                    // Fit the image into the field keeping its ratio, centred on the free axis
                    val bitmapRatio = mBitmap.height.toFloat() / mBitmap.width.toFloat()
                    var imageHeight = signatureHeight
                    var imageWidth = signatureHeight / bitmapRatio
                    var imageX = 0f
                    val imageY: Float

                    if(imageWidth < signatureWidth) {
                        imageX = signatureWidth / 2f - imageWidth / 2f
                        imageY = 0f
                    } else if(imageWidth > signatureWidth) {
                        imageHeight = signatureWidth * bitmapRatio
                        imageWidth = signatureWidth

                        imageY = signatureHeight / 2f - imageHeight / 2f
                    } else
                        imageY = 0f

                    // PDFBox detects the image format from the bytes; the name is only a label
                    // used in its error messages.
                    val pdImage = PDImageXObject.createFromByteArray(document, bytes, "signature image")

                    // Writes into the appearance stream, not into the page content.
                    val contentStream = PDPageContentStream(document, xFormVS)

                    contentStream.drawImage(pdImage, imageX, imageY, imageWidth, imageHeight)
                    // Closing writes out the drawing operators; without it the appearance would
                    // stay empty.
                    contentStream.close()
                }

                // Walk up from the page through each parent dictionary
                var element: COSDictionary? = associatedPage.cosObject
                // Marks each dictionary reached through PARENT and stops at the first entry that is
                // not a COSDictionary.
                while (element != null) {
                    element.setNeedToBeUpdated(true)
                    val p = element.getDictionaryObject(COSName.PARENT)
                    element = if (p is COSDictionary) p else null
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the signature value on the field whose name matches partialName ignoring case, and
     * flags the field and its ancestors, without touching the appearance. Returns without change
     * when there is no form or no match, and any exception is printed and swallowed.
     */
    fun applySignatureInField(
        document: PDDocument,
        partialName: String,
        externalSignature: PDSignature?
    ) {
        try {
            val acroForm = document.documentCatalog.getAcroForm(null) ?: return

            @Suppress("UNCHECKED_CAST")
            val mAcroFormSignatureFields =
                acroForm.fields.filter { it.partialName.contains("signature", true) }
                        as MutableList<PDSignatureField>

            if (!mAcroFormSignatureFields.isEmpty()) {

                val mAcroFormSignatureField =
                    mAcroFormSignatureFields.firstOrNull {
                        it.partialName.equals(partialName, ignoreCase = true)
                    } ?: return

                mAcroFormSignatureField.setValue(externalSignature)
                mAcroFormSignatureField.isReadOnly()

                // Starts from the field's own dictionary, so this walk follows the field
                // hierarchy, while the visible variant walks up from the page.
                var element: COSDictionary? = mAcroFormSignatureField.cosObject
                while (element != null) {
                    element.setNeedToBeUpdated(true)
                    val p = element.getDictionaryObject(COSName.PARENT)
                    element = if (p is COSDictionary) p else null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reserves space in externalSignature, places its widget on a clamped page, and registers the
     * field with the AcroForm. Returns without change when either the signature or the options are
     * null. prepareVisibleSignature may throw IllegalArgumentException, which is not declared.
     */
    @Throws(IOException::class)
    fun addSignature(
        document: PDDocument,
        externalSignature: PDSignature?,
        options: SignatureOptions?
    ) {
        if (externalSignature == null)
            return

        if (options == null)
            return

        val contentLength = options
            .preferredSignatureSize

        // A preferredSignatureSize of 0 or less gives a zero-filled Contents of 9472 bytes; a
        // value of 8192 gives 8192 bytes.
        if (contentLength > 0)
            externalSignature.setContents(ByteArray(contentLength))
        else
            externalSignature.setContents(ByteArray(9472))

        // Placeholder byte range values; they are not the real offsets of this document.
        externalSignature.setByteRange(intArrayOf(0, 1000000000, 1000000000, 1000000000))

        val pages = document.pages

        val pageCount = pages.count
        // Guards the clamp below: with zero pages, pageCount - 1 would be -1.
        if (pageCount == 0)
            throw IllegalStateException("Cannot sign an empty document")

        // Requested page, clamped to the document's pages
        val page = pages.get(
            min(max(options.page, 0), pageCount - 1)
        )

        // Get AcroForm from Catalog (existing or create new)
        val catalog = document.documentCatalog
        var acroForm = catalog.getAcroForm(null)
        // The catalog is flagged in every case, since it may receive a new AcroForm.
        catalog.cosObject.setNeedToBeUpdated(true)

        if (acroForm == null) {
            acroForm = PDAcroForm(document)
            catalog.acroForm = acroForm
        } else
            acroForm.cosObject.setNeedToBeUpdated(true)

        var signatureField: PDSignatureField? = null
        val fieldArray = acroForm.cosObject.getDictionaryObject(COSName.FIELDS)

        // An existing field is searched for only when FIELDS already holds an array. Otherwise an
        // empty array is stored and a new field is always created.
        if (fieldArray is COSArray) {
            fieldArray.setNeedToBeUpdated(true)
            // Matches only when a field already holds this same signature dictionary, for example
            // when the signature was attached before.
            signatureField = findSignatureField(acroForm.fieldIterator, externalSignature)
        } else {
            acroForm.cosObject.setItem(COSName.FIELDS, COSArray())
        }

        var visualSignature: PDAnnotationWidget

        if (signatureField == null) {
            // "Create" the main signature field, with dictionary
            signatureField = PDSignatureField(acroForm)
            signatureField.setValue(externalSignature)

            visualSignature = signatureField
                .widgets[0]

            visualSignature.page = page
        } else {

            // Assign the new signature to the existing signature field
            visualSignature = signatureField.widgets[0]
            // An existing field's widget keeps its current page.
            externalSignature.cosObject.setNeedToBeUpdated(true)
        }

        visualSignature.isPrinted = true
        // Kept for the add below, which appends to the form's root field list.
        val fields = acroForm.fields;
        acroForm.cosObject.isDirect = true
        // Sets the SignaturesExist and AppendOnly signature flags of the form.
        acroForm.isSignaturesExist = true
        acroForm.isAppendOnly = true
        val fieldIterator = acroForm.fieldIterator
        // Takes a fresh iterator because checkSignatureField consumes the one it is given.
        val signatureFieldFound =
            checkSignatureField(fieldIterator, signatureField)

        if (signatureFieldFound)
            // A field already in the form is only flagged, so it is not added twice.
            signatureField.cosObject.setNeedToBeUpdated(true)
        else
            fields.add(signatureField)

        val visualSignatureTemplate = options.visualSignature

        if (visualSignatureTemplate == null) {
            // With no template the widget gets a zero-size rectangle and an empty appearance, and
            // page annotations are left untouched.
            prepareNonVisibleSignature(document, visualSignature)
            return
        }

        // Set the appearance for the widget
        prepareVisibleSignature(visualSignature, acroForm, visualSignatureTemplate)

        // Add the widget to the page annotations unless it is already there
        val annotations = page
            .annotations

        // Writing the list back stores it as the page's Annots entry, so the add below lands in
        // the page.
        page.annotations = annotations

        // The annotation check is skipped only when the field was already present, both lists are
        // COSArrayList, and their toList() values are equal.
        if (!signatureFieldFound || annotations !is COSArrayList<*> || fields !is COSArrayList<*> || annotations.toList() != fields.toList()) {
            // Adds the widget only when no entry in the annotations list has an equal dictionary,
            // so repeated calls do not duplicate it.
            val signatureFound = checkSignatureAnnotation(annotations, visualSignature)

            if (signatureFound) visualSignature.cosObject.setNeedToBeUpdated(true)
            else annotations.add(visualSignature)
        }

        page.cosObject.setNeedToBeUpdated(true)
        // The safe calls skip pages that have no resources or no XObject dictionary.
        page.resources?.cosObject?.setNeedToBeUpdated(true)
        page.resources?.cosObject?.getCOSDictionary(COSName.XOBJECT)?.setNeedToBeUpdated(true)
    }

    /**
     * Makes the widget invisible: a zero-size rectangle and an empty normal appearance with a zero
     * bounding box.
     */
    private fun prepareNonVisibleSignature(document: PDDocument,
                                           visualSignature: PDAnnotationWidget
    ) {
        visualSignature.rectangle = PDRectangle()
        val appearance = PDAppearanceDictionary()
        val appearanceStream = PDAppearanceStream(document)
        appearanceStream.bBox = PDRectangle()
        appearance.setNormalAppearance(appearanceStream)
        visualSignature.appearance = appearance
    }

    /**
     * Consumes the iterator; matches by equality of cosObject, not identity.
     */
    private fun checkSignatureField(iterator: Iterator<PDField>,
                                    signatureField: PDSignatureField
    ): Boolean {
        while (iterator.hasNext()) {
            val checkField = iterator.next()

            if (checkField is PDSignatureField) {
                val field = checkField

                if (field.cosObject == signatureField.cosObject) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Linear scan comparing each annotation's dictionary with the widget's using equals; an empty
     * list gives false.
     */
    private fun checkSignatureAnnotation(annotations: List<PDAnnotation>,
                                         widget: PDAnnotationWidget
    ): Boolean {
        annotations.forEach {
            if(it.cosObject == widget.cosObject) {
                return true
            }
        }

        return false
    }

    /**
     * Returns the signature field whose signature matches [externalSignature], or null.
     */
    private fun findSignatureField(iterator: Iterator<PDField>,
                                   externalSignature: PDSignature
    ): PDSignatureField? {
        // fieldIterator walks the whole field tree, so nested signature fields are found too, not
        // just the root fields.
        while (iterator.hasNext()) {
            val s = iterator.next()

            // Entries that are not PDSignatureField, or whose signature is null, are skipped.
            if (s !is PDSignatureField) {
                continue
            }

            val signatureField = s
            val signature = signatureField
                .signature

            if (signature != null && signature.cosObject == externalSignature.cosObject) {

                return signatureField
            }
        }
        return null
    }

    /**
     * For each field whose name contains "signature", clears its value and replaces its appearance
     * with an empty stream of the widget's size, then flags the page and its ancestors. Exceptions
     * are printed and swallowed.
     */
    fun removeSignatureAnnotationsFromFields(document: PDDocument) {
        try {
            val acroForm = document.documentCatalog.getAcroForm(null) ?: return

            @Suppress("UNCHECKED_CAST")
            val mAcroFormSignatureFields =
                acroForm.fields.filter { it.partialName.contains("signature", true) }
                        as MutableList<PDSignatureField>

            if (!mAcroFormSignatureFields.isEmpty()) {

                for (mAcroFormSignatureField in mAcroFormSignatureFields) {
                    // These returns leave the whole function, so a field with no widget or no page
                    // stops the processing of all later fields.
                    val widget = mAcroFormSignatureField.widgets.firstOrNull() ?: return
                    val associatedPage = widget.page ?: return

                    // The cast picks the PDSignature overload of setValue for the null argument.
                    mAcroFormSignatureField.setValue(null as PDSignature?)
                    mAcroFormSignatureField.cosObject.setNeedToBeUpdated(true)

                    val builder = PDFormXObject(PDStream(document))
                    builder.resources = PDResources()
                    builder.formType = 1
                    // The bounding box keeps the widget's size, so the blank appearance covers the
                    // same area as the removed one.
                    builder.setBBox(
                        PDRectangle(
                            widget.rectangle.width,
                            widget.rectangle.height
                        )
                    )

                    val xFormVS = PDAppearanceStream(builder.cosObject)
                    val appearance = PDAppearanceDictionary()
                    appearance.cosObject.isDirect = true
                    appearance.setNormalAppearance(xFormVS)

                    widget.appearance = appearance

                    var element: COSDictionary? = associatedPage.cosObject
                    while (element != null) {
                        element.setNeedToBeUpdated(true)
                        val p = element.getDictionaryObject(COSName.PARENT)
                        element = if (p is COSDictionary) p else null
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
