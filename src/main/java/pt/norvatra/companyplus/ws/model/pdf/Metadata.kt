/*
 * Paging counts for a list reply; each field defaults to null.
 */
package pt.norvatra.companyplus.ws.model.pdf

data class Metadata(
    var totalItems: Int? = null,

    var currentPage: Int? = null,

    var totalPages: Int? = null
)
