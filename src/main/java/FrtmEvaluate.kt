import java.math.BigInteger
import java.util.ArrayDeque
import java.util.Deque

class FrtmEvaluate internal constructor() {

    enum class MODE {
        RUN,
        SKIP,
        DIC1,
        DIC2,
        DEF,
        VAR,
        FGT
    }

    var stack: FrtmDataStack = FrtmDataStack()
    var cstack: ArrayList<FrtmCommand> = ArrayList()
    var dict: ArrayList<FrtmDict> = ArrayList()
    var rstack: Deque<Number> = ArrayDeque()
    var sstack: Deque<Any> = ArrayDeque()

    var builtin: Map<String, () -> Unit> = HashMap()
    var eval_mode: MODE = MODE.RUN

    var memory: Boolean = false
    var csp: Int = 0
    var old_csp: Int = 0
    var CSMAX = 4096
    public var prev_print: Any? = null
    public var tic: Long = 0
    var hlpwds: List<String>? = null

    init {
        cstack.add(FrtmCommand(INST.FIN))
        builtin = getBuiltinFunctions()
    }

    fun output(str: String): Unit {
        val out = str
        print(out)
    }

    fun f_dot(): Unit {
        val topp = stack.pop()
        prev_print = topp
        output(topp.toString())
    }

    fun f_echo(): Unit {
        val topp = stack.pop()
        output(topp.toString())
    }

    fun f_doto(): Unit {
        val topp = stack.pop()
        when (topp) {
            is Long -> {
                prev_print = topp
                output(java.lang.String.format("%o", topp))
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA)
            }
        }
    }

    fun f_doth(): Unit {
        val topp = stack.pop()
        when (topp) {
            is Long -> {
                prev_print = topp
                output(java.lang.String.format("%x", topp))
            }
            else ->
                throw RuntimeException(ErrorMessage.E_IVA)
        }
    }

    fun f_cr(): Unit {
        output("\n")
    }

    fun f_sp(): Unit {
        output(" ")
    }

    fun f_sum(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()

        var dval1: Double = 0.0
        var dval2: Double = 0.0
        // TODO パターンたくさんない？
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            stack.push(dval1 + dval2)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        val rval = val1.toLong()
                        stack.push(lval + rval)
                    }
                    is Rational -> {
                        val rval = val1.toLong()
                        stack.push(rval + val2)
                    }
                } // TODO 対応してないの？
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        stack.push(val1 + lval)
                    }
                    is Rational -> {
                        stack.push(val1 + val2)
                    }
                }
            }
        }
    }

    fun f_dict_start(): Unit {
        if (eval_mode == MODE.RUN && !memory) {
            eval_mode = MODE.DIC1
        } else {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
    }


    fun f_sub(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var dval1: Double = 0.0
        var dval2: Double = 0.0
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // TODO パターンたくさんない？
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            stack.push(dval2 - dval1)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        val rval = val1.toLong()
                        stack.push(lval - rval)
                    }
                    is Rational -> {
                        val rval = val1.toLong()
                        stack.push(val2 - rval)
                    }
                }
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        stack.push(lval - val1)
                    }
                    is Rational -> {
                        stack.push(val2 - val1)
                    }
                }
            }
        }
    }

    fun f_mul() {
        val val1 = stack.pop()
        val val2 = stack.pop()

        var dval1: Double = 0.0
        var dval2: Double = 0.0
        // TODO パターンたくさんない？
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            stack.push(dval1 * dval2)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        val rval = val1.toLong()
                        stack.push(lval * rval)
                    }
                    is Rational -> {
                        val rval = val1.toLong()
                        stack.push(val2 * rval)
                    }
                } // TODO 対応してないの？
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        stack.push(lval * val1)
                    }
                    is Rational -> {
                        stack.push(val2 * val1)
                    }
                }
            }
        }
    }

    fun f_div(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var dval1: Double = 0.0
        var dval2: Double = 0.0
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // TODO パターンたくさんない？
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            stack.push(dval2 / dval1)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        val rval = val1.toLong()
                        stack.push(lval / rval)
                    }
                    is Rational -> {
                        val rval = val1.toLong()
                        stack.push(val2 / rval)
                    }
                } // TODO 対応してないの？
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        val lval = val2.toLong()
                        stack.push(lval / val1)
                    }
                    is Rational -> {
                        stack.push(val2 / val1)
                    }
                }
            }
        }
    }

    /* Builds a Rational: second value is the numerator, top value the denominator. */
    fun f_mkrat(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var lval1 = 0L
        var lval2 = 0L
        if (!((val1 is Long) && (val2 is Long))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        lval1 = (val1).toLong()
        lval2 = (val2).toLong()
        val bi_lval1 = BigInteger.valueOf(lval1)
        val bi_lval2 = BigInteger.valueOf(lval2)
        stack.push(Rational(bi_lval2, bi_lval1))
    }

    fun f_mod(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var lval1 = 0L
        var lval2 = 0L
        if (!((val1 is Long) && (val2 is Long))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }

        lval1 = val1.toLong()
        if (lval1 == 0L) throw RuntimeException(ErrorMessage.E_DV0)
        lval2 = val2.toLong()
        stack.push((lval2 % lval1))
    }

    fun f_eq(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var dval1: Double = 0.0
        var dval2: Double = 0.0
        var res = false
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // TODO パターンたくさんない？
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            res = (dval2 == dval1)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        res = (val2 == val1)
                    }
                    is Rational -> {
                        res = (val2 == val1)
                    }
                }

            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        res = (val2 == val1)
                    }
                    is Rational -> {
                        res = (val2 == val1)
                    }
                }
            }
        }
        if (res) {
            stack.push(1L)
        } else {
            stack.push(0L)
        }
    }

    fun f_lt(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var dval1: Double = 0.0
        var dval2: Double = 0.0
        var res = false
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // TODO パターンたくさんない？
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            res = (dval2 < dval1)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        res = (val2 < val1)
                    }
                    is Rational -> {
                        res = (val2 < val1)
                    }
                }

            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        res = val2 < val1
                    }
                    is Rational -> {
                        res = val2 < val1
                    }
                }
            }
        }
        if (res) {
            stack.push(1L)
        } else {
            stack.push(0L)
        }
    }

    fun f_gt(): Unit {
        var val1 = stack.pop()
        var val2 = stack.pop()

        var dval1: Double = 0.0
        var dval2: Double = 0.0
        var res = false
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // TODO パターンたくさんない？
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            res = (dval2 > dval1)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        res = (val2 > val1)
                    }
                    is Rational -> {
                        res = (val2 > val1)
                    }
                }

            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        res = val2 > val1
                    }
                    is Rational -> {
                        res = val2 > val1
                    }
                }
            }
        }
        if (res) {
            stack.push(1L)
        } else {
            stack.push(0L)
        }
    }

    fun f_le(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var dval1: Double = 0.0
        var dval2: Double = 0.0
        var res = false
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // TODO パターンたくさんない？
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            res = (dval2 <= dval1)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        res = (val2 <= val1)
                    }
                    is Rational -> {
                        res = (val2 <= val1)
                    }
                }

            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        res = val2 <= val1
                    }
                    is Rational -> {
                        res = val2 <= val1
                    }
                }
            }
        }
        if (res) {
            stack.push(1L)
        } else {
            stack.push(0L)
        }
    }

    fun f_ge(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()
        var dval1: Double = 0.0
        var dval2: Double = 0.0
        var res = false
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // TODO パターンたくさんない？
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            res = (dval2 >= dval1)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        res = (val2 >= val1)
                    }
                    is Rational -> {
                        res = (val2 >= val1)
                    }
                }

            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        res = val2 >= val1
                    }
                    is Rational -> {
                        res = val2 >= val1
                    }
                }
            }
        }
        if (res) {
            stack.push(1L)
        } else {
            stack.push(0L)
        }
    }

    fun f_not(): Unit {
        val val1 = stack.pop()
        var dval: Double = 0.0
        var res = false
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double) {
            dval = val1.toDouble()
            if (dval == 0.0) {
                res = true
            }
        }
        when (val1) {

            is Long -> {
                res = (val1 == 0L)
            }
            is Rational -> {
                res = (val1 == 0L)
            }
        }
        if (res) {
            stack.push(1L)
        } else {
            stack.push(0L)
        }
    }

    fun f_inc(): Unit {
        val val1 = stack.pop()
        var dval: Double = 0.0
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double) {
            dval = val1.toDouble()
            stack.push(dval + 1)
        }
        when (val1) {
            is Long -> {
                val i = val1.toLong() + 1L
                stack.push(i)
            }
            is Rational -> {
                val newRational = val1.plus(1L)
                stack.push(newRational)
            }
        }
    }
}
