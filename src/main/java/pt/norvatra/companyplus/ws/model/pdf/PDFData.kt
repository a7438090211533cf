/*
 * PDF payload holding one item or an item list, plus paging counts and a conditions URL.
 */
package pt.norvatra.companyplus.ws.model.pdf

data class PDFData(
        var item: PDFItem? = null,

        var items: List<PDFItem>? = null,

        var metadata: Metadata? = null,

        var conditionsUrl: String? = null
)
