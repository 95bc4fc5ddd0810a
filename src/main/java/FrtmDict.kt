/**
 * Immutable name with an integer point, compared by value.
 */
data class FrtmDict(val name: String, val point: Int)
