package com.elravik.customer.webservices.models.etokens

/**
 * Result of the e-tokens API: the tokens the user bought and the offers on sale.
 */
data class ETokensModel(
    val history: List<History>?,
    val brands: List<Brand>?
)
