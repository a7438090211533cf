/*
 * Top-level PDF reply that pairs its payload with a status; both default to null.
 */
package pt.norvatra.companyplus.ws.model.pdf

import pt.norvatra.companyplus.ws.model.Status

data class PDFResponse(
        var data: PDFData? = null,

        var status: Status? = null
)
