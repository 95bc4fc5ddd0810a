/**
 * Pairs an ID with any payload; both fields stay reassignable.
 */
data class FrtmCommand(var id: ID, var data: Any)
