package pt.norvatra.companyplus.helpers

import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import cd.c_2
import cd.f_2
import cd.h_2
import dd.g_2
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import pd.m_2
import pd.o_2
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.toByteArray
import sd.d_2
import sd.j_2
import sd.q_2
import xc.i_2

object PDFUtils {

    class CPDFSignature(var page: Int, var pageBounds: g_2, var fieldName: String, var bounds: g_2) {

        fun getXAxis(): Float {
            return this.bounds.f()
        }

        fun getYAxis(): Float {
            // Each term is taken as an absolute value, so the sign of any coordinate does not
            // change the result. Example: pageBounds.c() = 842, bounds.e() = 700 and bounds.c() =
            // 50 give |842 - 700| + 50 = 192.
            val pageYAxis = Math.abs(pageBounds.c())
            val rectYAxis = Math.abs(bounds.e())
            val correctedYAxis = pageYAxis - rectYAxis

            return Math.abs(correctedYAxis) + Math.abs(this.bounds.c())
        }
    }

    @Suppress("unused")
    fun getPDFSignFields(filePath: String): List<CPDFSignature> {
        return try {
            val file = File(filePath)
            val document = c_2.R(file)
            getPDFSignFields(document)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun getPDFSignFields(file: File): List<CPDFSignature> {
        return try {
            val document = c_2.R(file)
            getPDFSignFields(document)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Collects the signature fields of the document and closes it.
     */
    private fun getPDFSignFields(document: c_2): List<CPDFSignature> {
        return try {
            val mCPDFSignatures = mutableListOf<CPDFSignature>()
            val acroForm = document.g().a(null)
            for (field in acroForm.f()) {
                val partialName = field.h()
                // Only names containing "signature", in any case, count. A field is dropped if its
                // page is not found, its first widget has no rectangle, or the page bounds fail to
                // load.
                if (partialName.contains("signature", true)) {
                    val pageIndex = getPageIndexByPField(document, field)
                    val pageBounds = getPDRectangle(document, pageIndex)
                    val widget = field.i().firstOrNull()
                    val rect = widget?.h()

                    if (pageIndex >= 0 && rect != null && pageBounds != null) {
                        mCPDFSignatures.add(
                            CPDFSignature(
                                page = pageIndex,
                                fieldName = field.h().lowercase(),
                                pageBounds = pageBounds,
                                bounds = rect
                            )
                        )
                    }
                }
            }
            // The document is closed only on this success path.
            document.close()
            mCPDFSignatures.toList()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun getPDRectangle(document: c_2, pageIndex: Int): g_2? {
        return try {
            val page = document.C(pageIndex)
            page.e()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the index of the page holding one of the field's widgets, or -1.
     */
    fun getPageIndexByPField(document: c_2, field: j_2): Int {
        try {
            val acroFormFields = field.i()
            // A widget with a page reference returns at once. Otherwise every page is scanned,
            // comparing g() by identity. If no page matches, the next widget is tried.
            for (annotation in acroFormFields) {
                val associatedPage = annotation.f()
                if(associatedPage != null) {
                    val pageNum: Int = document.H().o(associatedPage)
                    System.out.println("found at page: " + pageNum)
                    return pageNum
                } else {
                    // No page reference: search every page's annotations for the widget
                    val documentTotalPages = document.A()
                    for (pgIndex in 0 until documentTotalPages) {
                        val annotations: List<pd.b_2> = document.C(pgIndex).c()
                        for(documentAnnotation in annotations) {
                            if(documentAnnotation.g() === annotation.g()) {
                                println("found at page: $pgIndex");
                                return pgIndex;
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Also returned when the field has no widgets or an exception occurs.
        return -1
    }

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
            val document = c_2.R(file)
            val totalPages = document.A()
            document.close()
            // True only if the document opens and has at least one page; every failure path
            // returns false.
            return totalPages > 0
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun getInsurancesDirectory(): File {
        // From Android Q on, the app-specific external directory is used; earlier versions use
        // shared external storage.
        val isDevicePaper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        return File(
            if(isDevicePaper)
                CompanyPlus.instance.applicationContext.getExternalFilesDir(null)
            else
                Environment.getExternalStorageDirectory(),
            "insurances"
        ).apply {
            if(!exists())
                // mkdir creates this one level only, and its result is not checked.
                mkdir()
        }
    }

    fun prepareVisibleSignature(
        firstWidget: m_2,
        acroForm: d_2,
        visualSignature: xc.e_2
    ) {
        var hasMinimumRequiredTemplate = true
        var hasNamedIdentifier = true

        // Look through the template's objects for the rectangle and the appearance
        val signatureObjects = visualSignature.X()

        for (`object` in signatureObjects) {
            // Stops scanning once both the rectangle and the appearance have been assigned; each
            // is taken from the first matching object only.
            if (!hasMinimumRequiredTemplate && !hasNamedIdentifier) break

            val pObject = `object`.P()
            if (pObject is xc.d_2) {
                val dictionary = pObject

                // A missing pa, g5 or p1 entry returns from the whole method without reaching the
                // check below, so no exception is thrown in that case.
                val type = dictionary.p0(i_2.pa) ?: return
                if (hasMinimumRequiredTemplate && i_2.k1 == type) {
                    assignSignatureRectangle(firstWidget, dictionary)
                    hasMinimumRequiredTemplate = false
                }

                val subtype = dictionary.p0(i_2.g5) ?: return
                val elementNode = dictionary.p0(i_2.p1) ?: return

                if (hasNamedIdentifier && i_2.f9 == subtype && elementNode is xc.d_2) {
                    assignAppearanceDictionary(firstWidget, elementNode)
                    assignAcroFormDefaultResource(acroForm, dictionary)
                    hasNamedIdentifier = false
                }
            }
        }
        // Thrown only when the scan ends with the rectangle or the appearance still unassigned.
        if (hasMinimumRequiredTemplate || hasNamedIdentifier) {
            throw IllegalArgumentException("Template is missing required objects")
        }
    }

    private fun assignSignatureRectangle(
        firstWidget: m_2,
        dictionary: xc.d_2
    ) {
        val rect = firstWidget.h()
        // An existing rectangle with exactly four entries is kept; the template's F8 array is used
        // only otherwise. The cast throws if F8 is absent or not an xc.a_2.
        if (rect == null || rect.b().size != 4) {
            // Set bounding box
            val rectArray = dictionary.p0(i_2.F8) as xc.a_2
            firstWidget.p(g_2(rectArray))
        }
    }

    private fun assignAppearanceDictionary(widget: m_2, elementNode: xc.d_2) {
        // Set the appearance of the widget
        val appearance = o_2(elementNode)
        elementNode.w(true)
        widget.k(appearance)
    }

    private fun assignAcroFormDefaultResource(
        acroForm: d_2,
        dictionary: xc.d_2
    ) {
        val dict = dictionary.p0(i_2.Z3)
        if (dict is xc.d_2) {
            // Use the template's resources unless the AcroForm already has some to merge into
            val acroFormDefaultResources = acroForm.b()
            if (acroFormDefaultResources == null) {
                acroForm.g().a1(i_2.Z3, dict)
                dict.w(true)
                dict.e1(true)
            } else {
                val fontDictElement = dict.B0(i_2.Ya)
                val acroFormDr = acroFormDefaultResources.g().B0(i_2.Ya)
                // If either side lacks a Ya dictionary, nothing is merged and the AcroForm is left
                // unmarked.
                if (fontDictElement is xc.d_2 && acroFormDr is xc.d_2) {
                    acroFormDr.A(fontDictElement)
                    acroFormDefaultResources.g().e1(true)
                }
            }
        }
    }

    @Suppress("unused")
    fun applyVisibleSignatureInField(
        document: c_2,
        partialName: String,
        externalSignature: qd.a_2?,
        bitmapSignature: Bitmap?
    ) {
        try {
            val acroForm = document.g().a(null) ?: return

            @Suppress("UNCHECKED_CAST")
            val mAcroFormSignatureFields: MutableList<q_2> =
                acroForm.f().filter { it.h().contains("signature", true) }
                        as MutableList<q_2>

            if (!mAcroFormSignatureFields.isEmpty()) {

                val mAcroFormSignatureField = mAcroFormSignatureFields.firstOrNull {
                    // The name is matched case-insensitively, and only among fields whose names
                    // contain "signature". The first match wins; a missing match, widget or page
                    // returns silently.
                    it.h().equals(partialName, true)
                } ?: return

                val widget = mAcroFormSignatureField.i().firstOrNull() ?: return
                val associatedPage = widget.f() ?: return
                val signatureWidth = widget.h().i()
                val signatureHeight = widget.h().c()

                mAcroFormSignatureField.q(externalSignature)
                mAcroFormSignatureField.g().e1(true)

                bitmapSignature?.let { mBitmap ->
                    // Create a new empty visualSignature
                    val builder = ld.a_2(dd.h_2(document))
                    builder.l(h_2())
                    builder.j(1)
                    builder.i(g_2(signatureWidth, signatureHeight))

                    val xFormVS = pd.q_2(builder.g())

                    // Create the AppearanceDictionary
                    val appearance = o_2()
                    appearance.g().w(true)
                    appearance.c(xFormVS)

                    widget.k(appearance)

                    // With no bytes the widget keeps the empty appearance set above, and the
                    // parent walk below is skipped.
                    val bytes = mBitmap.toByteArray ?: return

                    // Fit the image into the field keeping its ratio, centred on the free axis
                    val bitmapRatio = mBitmap.height.toFloat() / mBitmap.width.toFloat()
                    // Example: a 200x50 field and a 400x200 bitmap give a ratio of 0.5 and a width
                    // of 100, so the image is drawn 100x50 at x = 50. A 400x50 bitmap gives a
                    // ratio of 0.125 and a width of 400, so it is drawn 200x25 at y = 12.5.
                    var differenceHeightByRatio = Math.min(signatureHeight, signatureWidth)
                    var differenceWidthByRatio = signatureHeight / bitmapRatio
                    var delSignatureX = 0f
                    val delSignatureY: Float

                    if(differenceWidthByRatio < signatureWidth) {
                        delSignatureX = signatureWidth / 2f - differenceWidthByRatio / 2f
                        delSignatureY = 0f
                    } else if(differenceWidthByRatio > signatureWidth) {
                        differenceHeightByRatio = signatureWidth * bitmapRatio
                        differenceWidthByRatio = signatureWidth

                        delSignatureY = signatureHeight / 2f - differenceHeightByRatio / 2f
                    } else
                        delSignatureY = 0f

                    val pdImage = md.d_2.e(document, bytes, "signature image")

                    val contentStream = f_2(document, xFormVS)

                    contentStream.r(pdImage, delSignatureX, delSignatureY, differenceWidthByRatio, differenceHeightByRatio)
                    contentStream.close()
                }

                // Walk up from the page through each parent dictionary
                var element: xc.d_2? = associatedPage.g()
                // Marks each dictionary reached through U7 and stops at the first entry that is
                // not an xc.d_2.
                while (element != null) {
                    element.e1(true)
                    val p = element.p0(i_2.U7)
                    element = if (p is xc.d_2) p else null
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun applySignatureInField(
        document: c_2,
        partialName: String,
        externalSignature: qd.a_2?
    ) {
        try {
            val acroForm = document.g().a(null) ?: return

            @Suppress("UNCHECKED_CAST")
            val mAcroFormSignatureFields =
                acroForm.f().filter { it.h().contains("signature", true) }
                        as MutableList<q_2>

            if (!mAcroFormSignatureFields.isEmpty()) {

                val mAcroFormSignatureField =
                    mAcroFormSignatureFields.firstOrNull {
                        it.h().equals(partialName, ignoreCase = true)
                    } ?: return

                mAcroFormSignatureField.q(externalSignature)
                mAcroFormSignatureField.j()

                // Unlike the visible variant, this walk starts from the field's own dictionary,
                // not its page.
                var element: xc.d_2? = mAcroFormSignatureField.g()
                while (element != null) {
                    element.e1(true)
                    val p = element.p0(i_2.U7)
                    element = if (p is xc.d_2) p else null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    fun addSignature(
        document: c_2,
        externalSignature: qd.a_2?,
        options: qd.c_2?
    ) {
        if (externalSignature == null)
            return

        if (options == null)
            return

        val contentLength = options
            .b()

        // A non-positive length from options falls back to a fixed 9472-byte buffer.
        if (contentLength > 0)
            externalSignature.d(ByteArray(contentLength))
        else
            externalSignature.d(ByteArray(9472))

        externalSignature.b(intArrayOf(0, 1000000000, 1000000000, 1000000000))

        val pages = document.H()

        val htotal = pages.k()
        // Guards the clamp below: with zero pages, htotal - 1 would be -1.
        if (htotal == 0)
            throw IllegalStateException("Cannot sign an empty document")

        // Requested page, clamped to the document's pages
        val page = pages.h(
            min(max(options.a(), 0), htotal - 1)
        )

        // Get AcroForm from Catalog (existing or create new)
        val catalog = document.g()
        var acroForm = catalog.a(null)
        catalog.g().e1(true)

        if (acroForm == null) {
            acroForm = d_2(document)
            catalog.d(acroForm)
        } else
            acroForm.g().e1(true)

        var signatureField: q_2? = null
        val existingVS = acroForm.g().p0(i_2.H4)

        // An existing field is searched for only when H4 already holds an array. Otherwise an
        // empty array is stored and a new field is always created.
        if (existingVS is xc.a_2) {
            existingVS.p0(true)
            signatureField = findSignatureField(acroForm.d(), externalSignature)
        } else {
            acroForm.g().a1(i_2.H4, xc.a_2())
        }

        var visualSignature: m_2

        if (signatureField == null) {
            // "Create" the main signature field, with dictionary
            signatureField = q_2(acroForm)
            signatureField.q(externalSignature)

            // Takes the first widget by index; an empty widget list throws here.
            visualSignature = signatureField
                .i()[0]

            visualSignature.n(page)
        } else {

            // Assign the new signature to the existing signature field
            visualSignature = signatureField.i()[0]
            externalSignature.g().e1(true)
        }

        visualSignature.o(true)
        val fields = acroForm.f();
        acroForm.g().w(true)
        acroForm.l(true)
        acroForm.j(true)
        val fieldIterator = acroForm.d()
        val visualSignatureFound =
            checkSignatureField(fieldIterator, signatureField)

        // The field is added to the list only when the iterator did not already contain it, so it
        // never appears twice.
        if (visualSignatureFound)
            signatureField.g().e1(true)
        else
            fields.add(signatureField)

        val visualSignatureTemplate = options.g()

        // With no template the signature gets an empty appearance, and the page annotations are
        // left untouched.
        if (visualSignatureTemplate == null) {
            prepareNonVisibleSignature(document, visualSignature)
            return
        }

        // Set the appearance for the widget
        prepareVisibleSignature(visualSignature, acroForm, visualSignatureTemplate)

        // Add the widget to the page annotations unless it is already there
        val annotations = page
            .c()

        page.l(annotations)

        // The annotation check is skipped only when the field was already present, both lists are
        // dd.a_2, and their f() values are equal.
        if (!visualSignatureFound || annotations !is dd.a_2<*> || fields !is dd.a_2<*> || annotations.f() != fields.f()) {
            val signatureFound = checkSignatureAnnotation(annotations, visualSignature)

            // Prevents adding the same widget to the page annotations twice.
            if (signatureFound) visualSignature.g().e1(true)
            else annotations.add(visualSignature)
        }

        page.g().e1(true)
        page.j().g().e1(true)
        page.j().g().b0(i_2.Ya).e1(true)
    }

    private fun prepareNonVisibleSignature(document: c_2,
                                           visualSignature: m_2
    ) {
        visualSignature.p(g_2())
        val appearance = o_2()
        val appearanceStream = pd.q_2(document)
        appearanceStream.i(g_2())
        appearance.c(appearanceStream)
        visualSignature.k(appearance)
    }

    /**
     * Consumes the iterator; matches by equality of g(), not identity.
     */
    private fun checkSignatureField(iterator: Iterator<j_2>,
                                    signatureField: q_2
    ): Boolean {
        while (iterator.hasNext()) {
            val checkField = iterator.next()

            if (checkField is q_2) {
                val field = checkField

                if (field.g() == signatureField.g()) {
                    return true
                }
            }
        }

        return false
    }

    private fun checkSignatureAnnotation(annotations: List<pd.b_2>,
                                         widget: m_2
    ): Boolean {
        annotations.forEach {
            if(it.g() == widget.g()) {
                return true
            }
        }

        return false
    }

    /**
     * Returns the signature field whose signature matches [externalSignature], or null.
     */
    private fun findSignatureField(iterator: Iterator<j_2>,
                                   externalSignature: qd.a_2
    ): q_2? {
        while (iterator.hasNext()) {
            val s = iterator.next()

            // Entries that are not q_2, or whose o() is null, are skipped.
            if (s !is q_2) {
                continue
            }

            val signatureField = s
            val acroFormRef1 = signatureField
                .o()

            if (acroFormRef1 != null && acroFormRef1.g() == externalSignature.g()) {

                return signatureField
            }
        }
        return null
    }

    fun removeSignatureAnnotationsFromFields(document: c_2) {
        try {
            val acroForm = document.g().a(null) ?: return

            @Suppress("UNCHECKED_CAST")
            val mAcroFormSignatureFields =
                acroForm.f().filter { it.h().contains("signature", true) }
                        as MutableList<q_2>

            if (!mAcroFormSignatureFields.isEmpty()) {

                for (mAcroFormSignatureField in mAcroFormSignatureFields) {
                    // These returns leave the whole method, so one field without a widget or page
                    // stops the remaining fields from being cleared.
                    val widget = mAcroFormSignatureField.i().firstOrNull() ?: return
                    val associatedPage = widget.f() ?: return

                    // Passing null here, with an empty appearance of the widget's size, replaces
                    // whatever the field showed before.
                    mAcroFormSignatureField.q(null)
                    mAcroFormSignatureField.g().e1(true)

                    val builder = ld.a_2(dd.h_2(document))
                    builder.l(h_2())
                    builder.j(1)
                    builder.i(
                        g_2(
                            widget.h().i(),
                            widget.h().c()
                        )
                    )

                    val xFormVS = pd.q_2(builder.g())
                    val appearance = o_2()
                    appearance.g().w(true)
                    appearance.c(xFormVS)

                    widget.k(appearance)

                    var element: xc.d_2? = associatedPage.g()
                    while (element != null) {
                        element.e1(true)
                        val p = element.p0(i_2.U7)
                        element = if (p is xc.d_2) p else null
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
