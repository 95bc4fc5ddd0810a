/**
 * Holds fixed message texts that callers such as FrtmDataStack pass to RuntimeException, and
 * internal visibility limits reads to the same module.
 */
object ErrorMessage {
    internal val E_OK = "OK"
    internal val E_VSO = "Stack Overflow"
    /**
     * Thrown by FrtmDataStack.pop when sp is zero.
     */
    internal val E_VSU = "Stack Underflow"
    internal val E_UKC = "Unknown Command"
    internal val E_DV0 = "Divided by 0"
    internal val E_IVN = "Invalid Name"
    internal val E_UCB = "Unclosed '('"
    internal val E_DSO = "Dictionary Table Overflow"
    internal val E_DSU = "Dictionary Table Underflow"
    internal val E_CSO = "Command Stack Overflow"

    internal val E_RSO = "Return Stack Overflow"
    internal val E_RSU = "Return Stack Underflow"

    internal val E_IVC = "Invalid Context"

    internal val E_SSO = "Structure Stack Overflow"
    internal val E_SSU = "Structure Stack Underflow"

    internal val E_ILM = "Illegal Mode"
    internal val E_ILS = "Illegal Structure"

    internal val E_ILC = "Illegal Loop Counter"

    internal val E_COR = "Command Stack Out of Range"
    /**
     * Thrown by ndup, nrot, nrotr, ndrop and copy when n exceeds the current depth sp, e.g.
     * ndup(3) on a two-item stack.
     */
    internal val E_SOR = "Stack Out of Range"
    internal val E_IDX = "Invalid Index: Not Variable"
    internal val E_IVA = "Invalid Argument"

    internal val E_AOR = "Invalid Argument -- out of range"
    internal val E_ILD = "Illegal denominator : 0"
}
