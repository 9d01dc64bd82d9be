package de.quarerix.kasse

/** Content-Type der MoveSheet (keine). */
internal object MoveSheetNullContentType : Function1<TableInfo, Nothing?> {
    /**
     * Returning null gives every row the same content type, so rows can be reused for each other.
     */
    override fun invoke(table: TableInfo): Nothing? = null
}
