import java.util.Deque
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class FrtmEvaluate {
    enum class MODE {
        RUN, SKIP, DIC1, DIC2, DEF, VAR, FGT
    }

    private lateinit var stack: FrtmDataStack
    private lateinit var cstack: ArrayList<FrtmCommand>
    private lateinit var dict: ArrayList<FrtmDict>
    private lateinit var rstack: Deque<Number>
    private lateinit var builtin: MutableMap<String, () -> Unit>

    private var eval_mode: MODE = MODE.RUN // RUN, SKIP, DIC1, DIC2, DEF, VAR, FGT
    private var memory: Boolean = false
    private var csp = 0
    private var old_csp = 0
    private var CSMAX = 0
    private var hlpwds: List<String>? = null
    private val hlp_fmt: String

    fun f_dec() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double) {
            val dval = val1.toDouble()
            stack.push(dval - 1)
        }
        if (val1 is Long)
            stack.push(val1 - 1L)
        else if (val1 is Rational)
            stack.push(val1 - 1L)
    }

    fun f_eq0() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double) {
            val dval = val1.toDouble()
            if (dval == 0.0)
                stack.push(1L)
            else
                stack.push(0L)
        }
        if (val1 is Long)
            if (val1 == 0L)
                stack.push(1L)
            else
                stack.push(0L)
        else if (val1 is Rational)
            if (val1 == 0L)
                stack.push(1L)
            else
                stack.push(0L)
    }

    fun f_dup() { // (a -- a a )
        val o = stack.pop()
        stack.push(o)
        stack.push(o)
    }

    fun f_swap() { // (a b -- b a )
        val o1 = stack.pop()
        val o2 = stack.pop()
        stack.push(o1)
        stack.push(o2)
    }

    fun f_drop() { // (a -- )
        stack.pop()
    }

    fun f_over() { // (a b -- a b a )
        val v1 = stack.pop()
        val v2 = stack.pop()
        stack.push(v2)
        stack.push(v1)
        stack.push(v2)
    }

    fun f_rot() { // (a b c -- b c a )
        val v1 = stack.pop()
        val v2 = stack.pop()
        val v3 = stack.pop()
        stack.push(v2)
        stack.push(v1)
        stack.push(v3)
    }

    fun f_rotr() { // (a b c -- c a b )
        val v1 = stack.pop()
        val v2 = stack.pop()
        val v3 = stack.pop()
        stack.push(v1)
        stack.push(v3)
        stack.push(v2)
    }

    fun f_count() { // ( -- i ) copies the loop counter from the return stack
        val ret = rstack.pop() as Int
        val v1 = rstack.pop() as Long
        stack.push(v1)
        rstack.push(v1)
        rstack.push(ret)
    }

    fun f_ndup() { // (a b ... z n -- a b ... z a b ... z )
        var v1: Long
        val o = stack.pop()
        if (o !is Long)
            throw RuntimeException(ErrorMessage.E_IVA)
        v1 = o
        if (v1 <= 0)
            throw RuntimeException(ErrorMessage.E_SOR)
        stack.ndup(v1.toInt())
    }

    fun f_nrot() { // (a b ... z n -- b c ... z a )
        var v1: Long
        val o = stack.pop()
        if (o !is Long)
            throw RuntimeException(ErrorMessage.E_IVA)
        v1 = o
        if (v1 <= 0)
            throw RuntimeException(ErrorMessage.E_SOR)
        stack.nrot(v1.toInt())
    }

    fun f_nrotr() { // (a b ... z n -- z a b .. y )
        var v1: Long
        val o = stack.pop()
        if (o !is Long)
            throw RuntimeException(ErrorMessage.E_IVA)
        v1 = o
        if (v1 <= 0)
            throw RuntimeException(ErrorMessage.E_SOR)
        stack.nrotr(v1.toInt())
    }

    fun f_ndrop() { // (a b ... z n -- )
        var v1: Long
        val o = stack.pop()
        if (o !is Long)
            throw RuntimeException(ErrorMessage.E_IVA)
        v1 = o
        if (v1 <= 0)
            throw RuntimeException(ErrorMessage.E_SOR)
        stack.ndrop(v1.toInt())
    }

    fun f_copy() { // (a b ... z n -- a a ) a = n th element
        var v1: Long
        val o = stack.pop()
        if (o !is Long)
            throw RuntimeException(ErrorMessage.E_IVA)
        v1 = o
        if (v1 <= 0)
            throw RuntimeException(ErrorMessage.E_SOR)
        stack.copy(v1.toInt())
    }

    fun f_stackpointer() {
        stack.stackpointer()
    }

    fun f_minus() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double) {
            val dval = val1.toDouble()
            stack.push(-dval)
        }
        if (val1 is Long)
            stack.push(-val1)
        else if (val1 is Rational)
            stack.push(-val1)
    }

    fun f_abs() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        if (val1 is Double) {
            val dval = val1.toDouble()
            stack.push(if (dval > 0.0) dval else -dval)
        }
        if (val1 is Long)
            stack.push(if (val1 > 0L) val1 else -val1)
        else if (val1 is Rational)
            stack.push(if (val1 > 0L) val1 else -val1)
    }

    fun f_spaces() {
        val o = stack.pop()
        if (o !is Number)
            throw RuntimeException(ErrorMessage.E_IVA)
        val ival = o
        for (i in 1..ival.toLong()) {
            output(" ")
        }
    }

    fun f_max() {
        val val1 = stack.pop()
        val val2 = stack.pop()
        if (val1 !is Number || val2 !is Number)
            throw RuntimeException(ErrorMessage.E_IVA)
        if (val1 is Double || val2 is Double) {
            val dval1 = val1.toDouble()
            val dval2 = val2.toDouble()
            stack.push(if (dval1 > dval2) dval1 else dval2)
        }
        if (val1 is Long) {
            if (val2 is Long)
                stack.push(if (val1 > val2) val1 else val2)
            else if (val2 is Rational)
                stack.push(if (val1 > val2) val1 else val2)
        } else if (val1 is Rational) {
            if (val2 is Long)
                stack.push(if (val1 > val2) val1 else val2)
            else if (val2 is Rational)
                stack.push(if (val1 > val2) val1 else val2)
        }
    }

    fun f_min() {
        val val1 = stack.pop()
        val val2 = stack.pop()
        if (val1 !is Number || val2 !is Number)
            throw RuntimeException(ErrorMessage.E_IVA)
        if (val1 is Double || val2 is Double) {
            val dval1 = val1.toDouble()
            val dval2 = val2.toDouble()
            stack.push(if (dval1 < dval2) dval1 else dval2)
        }
        if (val1 is Long) {
            if (val2 is Long)
                stack.push(if (val1 < val2) val1 else val2)
            else if (val2 is Rational)
                stack.push(if (val1 < val2) val1 else val2)
        } else if (val1 is Rational) {
            if (val2 is Long)
                stack.push(if (val1 < val2) val1 else val2)
            else if (val2 is Rational)
                stack.push(if (val1 < val2) val1 else val2)
        }
    }

    fun f_pack() { // 0 charn ... char2 char1 -- str
        var str: String = ""
        var lval: Long
        while (true) {
            val o = stack.pop()
            if (o !is Long) {
                throw RuntimeException(ErrorMessage.E_IVA)
            }
            lval = o
            if (lval == 0L) break
            str += String.format("%c", lval.toInt())
        }
        stack.push(str)
    }

    fun f_unpack() { // str -- 0 charn ... char2 char1
        val o = stack.pop()
        if (o !is String) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val sval = o
        stack.push(0L)
        for (i in sval.length - 1 downTo 0) {
            stack.push(sval[i].toLong())
        }
    }

    fun getHWords(): List<String> {
        if (hlpwds == null) {
            val wds = mutableListOf(
                ";", "if", "else", "endif", "do", "while", "for", "loop", "+loop"
            )
            wds.addAll(builtin.keys)
            hlpwds = wds.sorted()
        }
        return hlpwds!!
    }

    fun f_help() {
        var cnt = 0
        output("Built-in Words: \n")
        for (word in getHWords()) {
            output(String.format(hlp_fmt, word))
            cnt = (cnt + 1) % 8
            if (cnt == 0)
                output("\n")
        }
        if (cnt != 0)
            output("\n")
        output("User Defined Words:\n")
        cnt = 0
        for (i in 0..(dict.size - 1)) {
            output(String.format(hlp_fmt, dict[i].name))
            cnt = (cnt + 1) % 8
            if (cnt == 0)
                output("\n")
        }
        if (cnt != 0)
            output("\n")
    }

    fun f_forget() {
        if (eval_mode != MODE.RUN || memory) {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
        eval_mode = MODE.FGT
    }

    fun f_fgtall() {
        dict.clear()
        cstack.clear()
        csp = 0
        keep_old_csp()
    }

    fun keep_old_csp() {
        old_csp = csp
    }

    fun f_def() {
        if (eval_mode != MODE.RUN || memory) {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
        eval_mode = MODE.DEF
    }

    fun f_var() {
        if (eval_mode != MODE.RUN || memory) {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
        eval_mode = MODE.VAR
    }

    fun f_fetch() {
        var csp: Int
        val o = stack.pop()
        if (o !is Long) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        csp = o.toInt()
        if (csp < 0 || csp >= CSMAX) {
            throw RuntimeException(ErrorMessage.E_CSO)
        }
        stack.push(cstack[csp].data)
    }

    fun f_store() {
        var csp: Int
        var o = stack.pop()
        if (o !is Long) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        csp = o.toInt()
        if (csp < 0 || csp >= CSMAX) {
            throw RuntimeException(ErrorMessage.E_CSO)
        }
        o = stack.pop()
        if (cstack[csp].id != ID.IDX)
            throw RuntimeException(ErrorMessage.E_IDX)
        cstack[csp].data = o
    }

    fun f_pi() {
        stack.push(Math.PI)
    }

    fun f_E() {
        stack.push(Math.E)
    }

    fun f_sin() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(sin(dval))
    }

    fun f_cos() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(cos(dval))
    }

    fun f_tan() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(tan(dval))
    }

    fun f_asin() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(asin(dval))
    }

    fun f_acos() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(acos(dval))
    }

    fun f_exp() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(exp(dval))
    }

    fun f_ln() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(ln(dval))
    }

    fun f_log() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(log10(dval))
    }

    fun f_sqrt() {
        val val1 = stack.pop()
        if (val1 !is Number) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        val dval = val1.toDouble()
        stack.push(sqrt(dval))
    }

}
