package app.sync

/** One page of changed strings; nextCursor is null on the last page. */
data class DeltaPage(
    val products: List<Product>,
    val nextCursor: String?
)
