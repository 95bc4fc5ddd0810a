/*
 * Implements the evaluator of a small Forth-style stack language. eval splits a line into tokens,
 * eval_word turns numeric and parenthesized tokens into values, and interpret sends every other
 * token to a control word, to a built-in word from a name-to-function map, or to a user word
 * compiled into cstack. Values live on a data stack. User definitions, variables and recorded loop
 * bodies are FrtmCommand entries in cstack, reached through dict entries that hold a start index.
 * eval_mode and the memory flag decide whether each token is run, skipped, compiled or recorded.
 * rstack holds return addresses and loop counters, sstack holds if/do/for frames, and after a
 * failure clear rewinds all of this state to the last checkpoint.
 */
import java.math.BigInteger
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
import kotlin.system.exitProcess

/**
 * stacksize sizes the data stack; dictsize becomes the initial capacity of cstack and the starting
 * value of the address limit CSMAX.
 */
class FrtmEvaluate(stacksize: Int, dictsize: Int) {

  /**
   * Operand stack shared by every word. Values pushed here are Long, Double, Rational or the
   * string of a parenthesized token.
   */
  private var stack: FrtmDataStack = FrtmDataStack(stacksize)
  /**
   * Compiled command store. An entry's position is its address: dict points, CSP jump targets and
   * variable addresses are all indexes into this list, so entries are only added at csp and
   * removed from the tail end.
   */
  private var cstack: ArrayList<FrtmCommand> = ArrayList(dictsize)
  /**
   * Dictionary in definition order. Name lookups in interpret, do_def and do_forget scan from the
   * end, so the newest entry of a repeated name wins.
   */
  private var dict: ArrayList<FrtmDict> = ArrayList(50)
  /**
   * Return stack. It mixes Int code addresses, a -1 sentinel that makes exec_user_com return to
   * its caller, and Long loop bounds stacked as end, current, start address, with the start
   * address on top.
   */
  private var rstack: Deque<Number> = java.util.LinkedList()
  /**
   * Control stack for if/do/for. Each opener pushes a saved value (a MODE for if, the memory flag
   * for do/for) and then its STRUCT marker; each closer pops and checks the marker before
   * restoring the saved value.
   */
  private var sstack: Deque<Any> = java.util.LinkedList()
  /**
   * Word name to bound function. A LinkedHashMap keeps registration order, which is the order
   * search_meth scans.
   */
  private var builtin: MutableMap<String, () -> Unit> = LinkedHashMap()
  /**
   * Current interpreter state; see MODE. It is public so the caller can read or reset it.
   */
  var eval_mode: MODE = MODE.RUN
  /**
   * Upper bound for cstack addresses, checked by @, $ and exec_user_com. Every cpush_* and do_var
   * raises it by one when csp has reached it.
   */
  private var CSMAX: Int = dictsize
  private val hlp_fmt = "%8s"
  /**
   * True while a top-level do/for body runs for the first time: each word is then both executed
   * and appended to cstack, so later iterations can replay the body with exec_user_com.
   */
  private var memory: Boolean = false
  /**
   * Next free cstack index. Compiled entries are inserted here and it is then advanced.
   */
  private var csp = 0
  /**
   * Checkpoint of csp, saved after each finished definition, variable, forget or fgtall. clear
   * restores csp from it after an error.
   */
  private var old_csp = 0
  /**
   * Last value printed by ".", ".o" or ".h"; "#" pushes it again. It stays null until one of those
   * words has printed something.
   */
  private var prev_print: Any? = null
  /**
   * Lazily built, sorted list of word names for help. It is null until getHWords first runs.
   */
  private var hlpwds: List<String>? = null

  init {
    // table of built-in words, kept in insertion order
    builtin["."] = this::f_dot
    builtin["echo"] = this::f_echo
    builtin[".o"] = this::f_doto
    builtin[".h"] = this::f_doth
    builtin["cr"] = this::f_cr
    builtin["sp"] = this::f_sp
    builtin["+"] = this::f_sum
    builtin[":"] = this::f_dict_start
    builtin["-"] = this::f_sub
    builtin["*"] = this::f_mul
    builtin["/"] = this::f_div
    builtin["//"] = this::f_mkrat
    builtin["%"] = this::f_mod
    builtin["="] = this::f_eq
    builtin["<"] = this::f_lt
    builtin[">"] = this::f_gt
    builtin["<="] = this::f_le
    builtin[">="] = this::f_ge
    builtin["!"] = this::f_not
    builtin["1+"] = this::f_inc
    builtin["1-"] = this::f_dec
    builtin["0="] = this::f_eq0
    builtin["dup"] = this::f_dup
    builtin["swap"] = this::f_swap
    builtin["drop"] = this::f_drop
    builtin["over"] = this::f_over
    builtin["rot"] = this::f_rot
    builtin["rotr"] = this::f_rotr
    builtin["I"] = this::f_count
    builtin["ndup"] = this::f_ndup
    builtin["nrot"] = this::f_nrot
    builtin["nrotr"] = this::f_nrotr
    builtin["ndrop"] = this::f_ndrop
    builtin["copy"] = this::f_copy
    builtin["SP"] = this::f_stackpointer
    builtin["minus"] = this::f_minus
    builtin["abs"] = this::f_abs
    builtin["spaces"] = this::f_spaces
    builtin["max"] = this::f_max
    builtin["min"] = this::f_min
    builtin["pack"] = this::f_pack
    builtin["unpack"] = this::f_unpack
    builtin["help"] = this::f_help
    builtin["forget"] = this::f_forget
    builtin["fgtall"] = this::f_fgtall
    builtin["def"] = this::f_def
    builtin["var"] = this::f_var
    builtin["@"] = this::f_fetch
    // The escaped dollar sign makes this the single-character word "$", the store word.
    builtin["\$"] = this::f_store
    builtin["%PI"] = this::f_pi
    builtin["%E"] = this::f_E
    builtin["sin"] = this::f_sin
    builtin["cos"] = this::f_cos
    builtin["tan"] = this::f_tan
    builtin["asin"] = this::f_asin
    builtin["acos"] = this::f_acos
    builtin["exp"] = this::f_exp
    builtin["ln"] = this::f_ln
    builtin["log"] = this::f_log
    builtin["sqrt"] = this::f_sqrt
    builtin["ceil"] = this::f_ceil
    builtin["floor"] = this::f_floor
    builtin["round"] = this::f_round
    builtin["deg"] = this::f_deg
    builtin["rad"] = this::f_rad
    builtin["atan2"] = this::f_atan2
    builtin["pow"] = this::f_pow
    builtin["sinh"] = this::f_sinh
    builtin["cosh"] = this::f_cosh
    builtin["tanh"] = this::f_tanh
    builtin["asinh"] = this::f_asinh
    builtin["acosh"] = this::f_acosh
    builtin["atanh"] = this::f_atanh
    builtin["recip"] = this::f_recip
    builtin["fact"] = this::f_fact
    builtin["permut"] = this::f_permut
    builtin["combin"] = this::f_combin
    builtin["and"] = this::f_and
    builtin["or"] = this::f_or
    builtin["not"] = this::f_bnot
    builtin["xor"] = this::f_xor
    builtin["#"] = this::f_repush
    builtin["quit"] = this::f_quit
    builtin["tic"] = this::f_tic
    builtin["tac"] = this::f_tac
  }

  /**
   * RUN executes, and SKIP passes over an untaken if branch. DIC1 waits for the name after ":",
   * DIC2 compiles the body until ";". DEF, VAR and FGT each wait for one name, for def, var and
   * forget respectively.
   */
  enum class MODE { RUN, SKIP, DIC1, DIC2, DEF, VAR, FGT }
  /**
   * Markers pushed onto sstack so that else/endif, while and loop can check that they close the
   * kind of block they expect.
   */
  enum class STRUCT { IF, DO, FOR }

    /**
     * Every word's output except tac's goes through here.
     */
    fun output(str: String): Unit {
        print(str)
    }

    /**
     * Pops and prints the top value using its toString, and remembers it for "#".
     */
    fun f_dot(): Unit {
        val topp = stack.pop()
        prev_print = topp
        output(topp.toString())
    }

    /**
     * Like "." but does not update the value that "#" re-pushes.
     */
    fun f_echo(): Unit {
        val topp = stack.pop()
        output(topp.toString())
    }

    /**
     * Prints a Long in octal, e.g. 8 .o prints 10. Java's %o prints a negative Long as its
     * two's-complement bit pattern rather than with a minus sign.
     */
    fun f_doto(): Unit {
        val topp = stack.pop()
        when (topp) {
            is Long -> {
                prev_print = topp
                output(String.format("%o", topp))
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA)
            }
        }
    }

    /**
     * Prints a Long in hexadecimal, e.g. 255 .h prints ff; any other type raises E_IVA.
     */
    fun f_doth(): Unit {
        val topp = stack.pop()
        when (topp) {
            is Long -> {
                prev_print = topp
                output(String.format("%x", topp))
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

    /**
     * val1 is the top of the stack and val2 the one below it. If either is Double the sum is
     * computed in Double, e.g. 1 2.5 + gives 3.5. Otherwise Long and Rational pairs use their own
     * + operators, and Long plus Long wraps on overflow as Kotlin Long arithmetic does.
     */
    fun f_sum(): Unit {
        val val1 = stack.pop()
        val val2 = stack.pop()

        var dval1: Double = 0.0
        var dval2: Double = 0.0
        // TODO パターンたくさんない？
        if (!((val1 is Number) && (val2 is Number))) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        // The when that follows has no Double branch, so for Long, Rational and Double operands
        // exactly one result is pushed: either here or in the matching when branch.
        if (val1 is Double || val2 is Double) {
            dval1 = (val1).toDouble()
            dval2 = (val2).toDouble()
            stack.push(dval1 + dval2)
        }
        when (val1) {
            is Long -> {
                when (val2) {
                    is Long -> {
                        stack.push(val2 + val1)
                    }
                    is Rational -> {
                        stack.push(val1 + val2)
                    }
                } // TODO 対応してないの？
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        stack.push(val1 + val2)
                    }
                    is Rational -> {
                        stack.push(val1 + val2)
                    }
                }
            }
        }
    }

    /**
     * ":" is accepted only in RUN and not while a loop body is being recorded. The next token
     * becomes the new word's name in interpret's DIC1 branch.
     */
    fun f_dict_start(): Unit {
        if (eval_mode == MODE.RUN && !memory) {
            eval_mode = MODE.DIC1
        } else {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
    }


    /**
     * Subtracts the top from the value below it, e.g. 10 3 - gives 7; a Double operand makes the
     * result Double.
     */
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
                        stack.push(val2 - val1)
                    }
                    is Rational -> {
                        stack.push(val2 - val1)
                    }
                }
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        stack.push(val2 - val1)
                    }
                    is Rational -> {
                        stack.push(val2 - val1)
                    }
                }
            }
        }
    }

    /**
     * Multiplies the two top values, with the same Double-first type handling as "+".
     */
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
                        stack.push(val2 * val1)
                    }
                    is Rational -> {
                        stack.push(val2 * val1)
                    }
                } // TODO 対応してないの？
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        stack.push(val2 * val1)
                    }
                    is Rational -> {
                        stack.push(val2 * val1)
                    }
                }
            }
        }
    }

    /**
     * Divides the second value by the top one, e.g. 7 2 / gives 3. Long division truncates toward
     * zero, so -7 2 / gives -3. A Long zero divisor raises the JVM's ArithmeticException, while a
     * Double zero divisor yields an infinity or NaN.
     */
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
                        stack.push(val2 / val1)
                    }
                    is Rational -> {
                        stack.push(val2 / val1)
                    }
                } // TODO 対応してないの？
            }
            is Rational -> {
                when (val2) {
                    is Long -> {
                        stack.push(val2 / val1)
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
        // For example 1 3 // pushes Rational(1, 3). Both operands must be Long; Double or Rational
        // inputs raise E_IVA.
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

    /**
     * Long-only remainder of the second value by the top. Kotlin's % takes the sign of the
     * dividend, so 7 3 % gives 1 and -7 3 % gives -1; a zero divisor raises E_DV0 before the
     * operation runs.
     */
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

    /**
     * Pushes 1L when the second value equals the top and 0L otherwise. A Double operand makes both
     * sides Double first, so 2 2.0 = gives 1.
     */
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
                        res = (val1 == val2)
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

    /**
     * Compares second < top and pushes 1L or 0L, e.g. 2 3 < gives 1. The Double check runs first,
     * like the arithmetic words.
     */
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

    /**
     * Compares second > top and pushes 1L or 0L, e.g. 3 2 > gives 1.
     */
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

    /**
     * Compares second <= top and pushes 1L or 0L.
     */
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

    /**
     * Compares second >= top and pushes 1L or 0L.
     */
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

    /**
     * Logical not with a 1/0 result: 0 ! gives 1, and 5 ! or 2.5 ! gives 0.
     */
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

    /**
     * Adds one while keeping the operand's type, e.g. 2.5 1+ gives 3.5.
     */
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
                stack.push(val1 + 1L)
            }
            is Rational -> {
                stack.push(val1 + 1L)
            }
        }
    }

    /**
     * Subtracts one while keeping the operand's type.
     */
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

    /**
     * Pushes 1L if the value is zero, else 0L. It has the same result as "!", with each numeric
     * type checked separately.
     */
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
        // During a for loop the start address (an Int) sits on top of rstack with the current
        // counter (a Long) just below. Both are popped and pushed back unchanged, so only a copy
        // of the counter reaches the data stack.
        val ret = rstack.pop() as Int
        val v1 = rstack.pop() as Long
        stack.push(v1)
        rstack.push(v1)
        rstack.push(ret)
    }

    /**
     * The count must be a positive Long: a non-Long raises E_IVA and zero or less raises E_SOR.
     * The rearrangement itself is done by FrtmDataStack.ndup.
     */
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

    /**
     * Same count checks as ndup; the rotation is done by FrtmDataStack.nrot.
     */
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

    /**
     * Same count checks as ndup; the rotation is done by FrtmDataStack.nrotr.
     */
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

    /**
     * Same count checks as ndup; the elements are removed by FrtmDataStack.ndrop.
     */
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

    /**
     * Same count checks as ndup; the nth element is chosen and copied by FrtmDataStack.copy.
     */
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

    /**
     * Delegates entirely to FrtmDataStack.stackpointer.
     */
    fun f_stackpointer() {
        stack.stackpointer()
    }

    /**
     * Negates the top value, keeping its type.
     */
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

    /**
     * Absolute value, keeping the type: -3 abs gives 3 and -1.5 abs gives 1.5.
     */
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

    /**
     * Prints the given number of spaces. The range 1..n is empty when n is below 1, so zero or a
     * negative count prints nothing, and a Double count is truncated by toLong.
     */
    fun f_spaces() {
        val o = stack.pop()
        if (o !is Number)
            throw RuntimeException(ErrorMessage.E_IVA)
        for (i in 1..o.toLong()) {
            output(" ")
        }
    }

    /**
     * Pushes the larger of the two top values. If either is Double both are compared and returned
     * as Double, so 2 1.5 max gives 2.0.
     */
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

    /**
     * Pushes the smaller of the two top values, with the same Double handling as max.
     */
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
        // Characters are appended in pop order, so the code on top of the stack becomes the first
        // character. Pushing 0 and then the codes of 'c', 'b', 'a' yields "abc". A non-Long before
        // the 0 terminator raises E_IVA.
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

    /**
     * The inverse of pack. It pushes a 0 terminator and then the characters from last to first, so
     * the first character ends up on top and pack rebuilds the same string.
     */
    fun f_unpack() { // str -- 0 charn ... char2 char1
        val o = stack.pop()
        if (o !is String) {
            throw RuntimeException(ErrorMessage.E_IVA)
        }
        stack.push(0L)
        for (i in o.length - 1 downTo 0) {
            stack.push(o[i].toLong())
        }
    }

    /**
     * Built on first use and cached. The compile-time words listed here are handled directly in
     * interpret and do not appear in the builtin map, so they are added by hand before sorting.
     */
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

    /**
     * Prints built-in names, then user dictionary names, each right-aligned in an 8-column field
     * with eight per row. A final newline is added only when the last row is partial.
     */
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

    /**
     * Only switches mode; interpret hands the next token to do_forget. Like ":", it is rejected
     * outside RUN or while a loop is being recorded.
     */
    fun f_forget() {
        if (eval_mode != MODE.RUN || memory) {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
        eval_mode = MODE.FGT
    }

    /**
     * Drops every user word and variable and resets both csp and its checkpoint to zero.
     */
    fun f_fgtall() {
        dict.clear()
        cstack.clear()
        csp = 0
        keep_old_csp()
    }

    /**
     * Records the current csp as the rollback point used by clear.
     */
    fun keep_old_csp() {
        old_csp = csp
    }

    /**
     * Only switches mode; the next token is printed by do_def.
     */
    fun f_def() {
        if (eval_mode != MODE.RUN || memory) {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
        eval_mode = MODE.DEF
    }

    /**
     * Only switches mode; the next token becomes a variable through do_var.
     */
    fun f_var() {
        if (eval_mode != MODE.RUN || memory) {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
        eval_mode = MODE.VAR
    }

    /**
     * Usage is "addr @". A variable word pushes its own cstack index as addr, and the value stored
     * in that entry is pushed. The local csp hides the field of the same name, and the address is
     * checked only against CSMAX.
     */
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

    /**
     * Usage is "value addr $". The address is popped first and the value second. Only entries with
     * id IDX, which are created by do_var, can be written; any other entry raises E_IDX.
     */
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

    /**
     * This and the following one-argument math words accept any Number, convert it to Double and
     * push a Double result.
     */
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

    /**
     * Base-10 logarithm; ln is the natural one.
     */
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

    /**
     * Rounds up and pushes a Long, e.g. 2.1 ceil gives 3 and -2.1 ceil gives -2.
     */
    fun f_ceil() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                val res: Double = Math.ceil(dval);
                stack.push(res.toLong());
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    /**
     * Rounds down and pushes a Long, e.g. -2.1 floor gives -3.
     */
    fun f_floor() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                val res: Double = Math.floor(dval);
                stack.push(res.toLong());
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    /**
     * Math.round rounds halves upward and returns a Long: 2.5 gives 3 and -2.5 gives -2.
     */
    fun f_round() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                stack.push(Math.round(dval));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    fun f_deg() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                stack.push(Math.toDegrees(dval));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    fun f_rad() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                stack.push(Math.toRadians(dval));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    /**
     * Usage is "y x atan2": the top is x and the value below it is y, so 1 1 atan2 gives pi/4.
     */
    fun f_atan2() {
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Number && val2 is Number) {
            val dval1 = val1.toDouble();
            val dval2 = val2.toDouble();
            stack.push(Math.atan2(dval2, dval1));
            return;
        }else{
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    };

    /**
     * Usage is "base exponent pow" and the result is always Double, e.g. 2 10 pow gives 1024.0.
     */
    fun f_pow() {
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Number && val2 is Number) {
            val dval1 = val1.toDouble();
            val dval2 = val2.toDouble();
            stack.push(Math.pow(dval2, dval1));
            return;
        }else{
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    };

    fun f_sinh() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                stack.push(Math.sinh(dval));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    fun f_cosh() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                stack.push(Math.cosh(dval));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    fun f_tanh() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                stack.push(Math.tanh(dval));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    fun f_asinh() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                // Inverse hyperbolic sine computed as ln(x + sqrt(x*x + 1)), which is defined for
                // every x.
                stack.push(Math.log(dval + Math.sqrt(dval*dval+1.0)));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    fun f_acosh() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                // acosh is defined only for x >= 1; smaller inputs raise E_AOR instead of
                // producing NaN.
                if(dval < 1.0){
                    throw RuntimeException(ErrorMessage.E_AOR);
                }
                stack.push(Math.log(dval + Math.sqrt(dval*dval-1.0)));
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    fun f_atanh() {
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val dval = val1.toDouble();
                // atanh needs -1 < x < 1, because (ln(1+x) - ln(1-x)) / 2 diverges at the ends.
                if(dval <= -1.0 || 1.0 <= dval){
                    throw RuntimeException(ErrorMessage.E_AOR);
                }
                stack.push((Math.log(1.0+dval) - Math.log(1.0-dval))/2.0);
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    /**
     * The branch order matters. Rational and Long must be matched before the generic Number case
     * so that they do not become Double. A Long n becomes the exact Rational 1/n, and only the
     * Double path checks for zero.
     */
    fun f_recip() {
        val val1 = stack.pop();
        when(val1) {
            is Rational -> {
                stack.push(1L / val1);
            }
            is Long -> {
                stack.push(Rational(BigInteger.ONE, BigInteger.valueOf(val1)));
            }
            is Number -> {
                val dval = val1.toDouble();
                if(dval == 0.0){
                    throw RuntimeException(ErrorMessage.E_DV0);
                }
                stack.push(1.0 / dval);
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    /**
     * Computes n! by repeated multiplication after truncating the input with toLong: 5 gives 120
     * and 5.9 also gives 120. 0 gives 1 because the range 1..0 is empty. The product fits in a
     * Long only up to 20!.
     */
    fun f_fact(){
        val val1 = stack.pop();
        when(val1) {
            is Number -> {
                val lval = val1.toLong();
                if(lval < 0L){
                    throw RuntimeException(ErrorMessage.E_AOR);
                }
                var ans = 1L;
                for (i in 1L..lval) {
                    ans *= i;
                }
                stack.push(ans);
                return;
            }
            else -> {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
        }
    };

    /**
     * Usage is "n r permut", giving n!/(n-r)! as the product n*(n-1)*...*(n-r+1): 5 2 permut gives
     * 20. r = 0 gives 1 because the range is empty, and r > n raises E_IVA.
     */
    fun f_permut(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            val lval1 = val1.toLong();
            val lval2 = val2.toLong();
            if(lval1 > lval2) {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
            var ans = 1L;
            for(i in lval2 downTo lval2-lval1+1){
                ans *= i;
            }
            stack.push(ans);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    };

    fun f_combin(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            val lval1 = val1.toLong();
            val lval2 = val2.toLong();
            if(lval1 > lval2) {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
            var ans = 1L;
            for(i in 1L..lval1){
                // Multiplying before dividing keeps every step exact, since after step i the value
                // is C(n-r+i, i). For 5 2 combin the steps go from 1*4/1 = 4 to 4*5/2 = 10.
                ans = ans * (lval2 - lval1 + i) / i;
            }
            stack.push(ans);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    };

    /**
     * Bitwise operations on Long only; any other type raises E_IVA.
     */
    fun f_and(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            stack.push(val1 and val2);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    }

    fun f_or(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            stack.push(val1 or val2);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    }

    /**
     * Bitwise complement, e.g. 0 not gives -1.
     */
    fun f_bnot(){
        val val1 = stack.pop();
        when(val1){
        is Long -> {
            stack.push(val1.inv());
        }else -> {
        throw RuntimeException(ErrorMessage.E_IVA);
        }
        }
    }

    fun f_xor(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            stack.push(val1 xor val2);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    }

    /**
     * Pushes the last value printed by ".", ".o" or ".h". It does nothing if nothing has been
     * printed yet.
     */
    fun f_repush() {
        val p = prev_print;
        if(p != null) {
            stack.push(p);
        }
    };

    /**
     * Terminates the whole JVM process with status 0.
     */
    fun f_quit() {
        exitProcess(0);
    };

    // time
    private var tic = 0L;

    /**
     * Starts a millisecond timer that tac reports against.
     */
    fun f_tic(){
        tic = System.currentTimeMillis();
    }

    /**
     * Prints the milliseconds elapsed since the last tic using println directly, not through
     * output.
     */
    fun f_tac(){
        val tac = System.currentTimeMillis();
        println(String.format("time: %d [ms]", (tac -tic)));
    }

    /**
     * Rewinds csp to the last checkpoint; clear uses this when recovering from an error.
     */
    fun reload_old_csp() {
        csp = old_csp;
    }

    /**
     * Appends a literal at csp. ArrayList.add(index, …) needs csp to be no greater than the list
     * size, which holds because entries are only removed from the tail and csp is reset along with
     * them.
     */
    fun cpush_data(data: Any) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.DATA, data));
    }

    /**
     * Appends a jump: pt is a word's start index to call, or -1, which marks a return and
     * therefore the end of a definition or of a recorded loop body.
     */
    fun cpush_csp(pt: Int) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.CSP, pt));
    }

    /**
     * Appends a built-in function to be invoked when the entry runs.
     */
    fun cpush_meth(meth: () -> Unit) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.METH, meth));
    }

    /**
     * Appends a control word by name; exec_user_com dispatches on that string.
     */
    fun cpush_func(func: String) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.FUNC, func));
    }

    /**
     * The new entry points at the current csp, so the body compiled next starts exactly at its
     * point.
     */
    fun add_dict_name(name: String) {
        dict.add(FrtmDict(name, csp));
    };

    /**
     * Finds the newest entry with this name and removes it, together with every later dictionary
     * entry and every cstack entry from its point to the end. It then sets csp to that point and
     * checkpoints it. An unknown name raises E_IVN after the scan, and the mode returns to RUN
     * only on success.
     */
    fun do_forget(name: String)
    {
        val tail = dict.size - 1;
        var etp = -1;
        for(i in tail downTo 0) {
            val entry = dict[i];
            if(entry.name.equals(name)){
                // remove entries i..tail
                for(j in tail downTo i){
                    dict.removeAt(j);
                }
                val point = entry.point;
                for(j in csp-1 downTo point){
                    cstack.removeAt(j);
                }
                // restore csp
                csp = entry.point;
                keep_old_csp();  // current csp state is kept back
                etp = i;
                break;
            }
        }

        if(etp < 0){
            throw RuntimeException(ErrorMessage.E_IVN);
        }

        output(String.format("Froget after %s[%d]\n", name, csp));
        eval_mode = MODE.RUN;
    }

    /**
     * Maps a compiled function back to its word name by scanning the builtin map in registration
     * order; it returns "" if no entry matches.
     */
    fun search_meth(meth: () -> Unit): String {
        var name = "";
        for ((key, method) in builtin) {
            if(method.equals(meth)){
                name = key;
                break;
            }
        }
        return name;
    }

    /**
     * Finds the name of the word starting at a given address. This scan runs oldest first, and it
     * returns "" when no entry starts there.
     */
    fun search_dict(csp: Int): String {
        for(i in 0..dict.size-1) {
            val entry = dict[i];
            if(entry.point == csp){
                return entry.name;
            }
        }
        return "";
    }

    /**
     * Prints the source of the newest definition with this name by walking its cstack entries
     * until the CSP -1 that closes it. A variable prints as "var name". An unknown name raises
     * E_IVN.
     */
    fun do_def(name: String)
    {
        val tail = dict.size;
        var pt = 0;
        var fp = -1;
        // With an empty dictionary this first lookup already throws ArrayList's index exception,
        // before the name search begins.
        var entry = dict[tail-1];
        var flag = true;
        for(i in tail-1 downTo 0) {
            entry = dict[i];
            if(entry.name.equals(name)){
                fp = i;
                break;
            }
        }

        if(fp < 0){
            throw RuntimeException(ErrorMessage.E_IVN);
        }

        pt = entry.point;

        // printer
        if(cstack[pt].id == ID.IDX){
            output(String.format("var %s\n", name));
        } else {
            output(String.format(": %s ", name));
            while(flag){
                when (cstack[pt].id) {
                    ID.DATA -> {
                        val data = cstack[pt].data;
                        when(data){
                            is String -> {
                                // String literals are printed back inside parentheses, the same
                                // syntax eval_word reads them from.
                                output(String.format("(%s)", data));
                            }
                            else -> {
                                output(data.toString() + " ");
                            }
                        }
                    }
                    // METH entries hold functions taken from the builtin map, which search_meth
                    // can match back to their names.
                    ID.METH -> {
                        @Suppress("UNCHECKED_CAST")
                        val fc = cstack[pt].data as () -> Unit;
                        output(search_meth(fc) + " ");
                    }
                    ID.FUNC -> {
                        output(cstack[pt].data.toString() + " ");
                    }
                    // A CSP entry other than -1 is a call, printed as the callee's name. -1 is the
                    // return appended by ";", which ends the listing.
                    ID.CSP -> {
                        val i = cstack[pt].data as Int;
                        if(i != -1){
                            output(search_dict(i) + " ");
                        }else{
                            output(";\n");
                            flag = false;
                        }
                    }
                    else -> {
                    }
                }
                // printer_end

                pt++;
            }
        }
        eval_mode = MODE.RUN;
    }

    /**
     * A variable is a single IDX entry initialized to 0L. It is both the stored value and the
     * word's whole code, since exec_user_com pushes its address and returns on reaching it.
     */
    fun do_var(name: String) {
        if (csp == CSMAX) {
            CSMAX++
        }
        dict.add(FrtmDict(name, csp))
        cstack.add(csp++, FrtmCommand(ID.IDX, 0L))
        eval_mode = MODE.RUN
    }

    /**
     * ";" is valid only while compiling a body. It appends the closing return, checkpoints csp so
     * the definition survives later errors, and reports the address range used, e.g. "Memory sq
     * [10-13]".
     */
    fun do_dict_end() {
        if (eval_mode == MODE.DIC2) {
            val dic = dict[dict.size - 1]
            cpush_csp(-1)
            keep_old_csp()
            eval_mode = MODE.RUN
            output(
                String.format(
                    "Memory %s [%d-%d]\n",
                    dic.name, dic.point, csp - 1
                )
            )
        } else {
            throw RuntimeException(ErrorMessage.E_IVC)
        }
    }

    /**
     * Saves the mode that was in effect before the if, then pushes the IF marker. In RUN a zero
     * condition switches to SKIP, and a non-Long condition raises E_IVA. Inside an already skipped
     * branch the saved SKIP lets nested if/else/endif balance without looking at the stack.
     */
    fun do_if() {
        var st: Any?
        var v: Long
        when (eval_mode) {
            MODE.RUN -> {
                sstack.push(eval_mode)
                st = stack.pop()
                if (st !is Long) {
                    throw RuntimeException(ErrorMessage.E_IVA)
                } else {
                    v = st.toLong()
                    if (v == 0L) {
                        eval_mode = MODE.SKIP
                    }
                }
            }
            MODE.SKIP -> {
                sstack.push(eval_mode)
            }
            else -> throw RuntimeException(ErrorMessage.E_ILM)
        }
        sstack.push(STRUCT.IF) // mark
    }

    /**
     * If the enclosing code was running (saved RUN), the current mode flips between RUN and SKIP.
     * If the enclosing code was already skipping, the mode stays SKIP. For example, 0 if 1 else 2
     * endif skips 1, runs 2, and leaves 2 on the stack.
     */
    fun do_else() {
        var st = sstack.pop()
        if (st !is STRUCT || st != STRUCT.IF) throw RuntimeException(ErrorMessage.E_ILS)
        st = sstack.pop()
        if (st !is MODE) throw RuntimeException(ErrorMessage.E_ILM)
        when (st) {
            MODE.RUN -> when (eval_mode) {
                MODE.RUN -> {
                    eval_mode = MODE.SKIP
                    sstack.push(st)
                    sstack.push(STRUCT.IF) // mark
                    return
                }
                MODE.SKIP -> {
                    eval_mode = st
                    sstack.push(st)
                    sstack.push(STRUCT.IF) // mark
                    return
                }
                else -> throw RuntimeException(ErrorMessage.E_ILM)
            }
            MODE.SKIP -> {
            }
            else -> throw RuntimeException(ErrorMessage.E_ILM)
        }
        sstack.push(st)
        sstack.push(STRUCT.IF) // mark
    }

    /**
     * Restores the mode saved by the matching if, closing the block. A missing IF marker raises
     * E_ILS.
     */
    fun do_endif() {
        var st = sstack.pop()
        if (st !is STRUCT || st != STRUCT.IF) throw RuntimeException(ErrorMessage.E_ILS)
        st = sstack.pop()
        if (st !is MODE) throw RuntimeException(ErrorMessage.E_ILM); else eval_mode = st
    }

    /**
     * c_sp is -1 when called from the command line. Recording then starts and the loop's first
     * address is the current csp. Inside compiled code, the loop starts at the entry after the do
     * command.
     */
    fun do_do(c_sp: Int) {
        sstack.push(memory)
        sstack.push(STRUCT.DO)
        if (c_sp == -1) {
            memory = true
            rstack.push(csp)
        } else {
            rstack.push(c_sp + 1)
        }
    }

    fun do_for(c_sp: Int) {
        var st: Any?
        var v1: Long
        var v2: Long
        st = stack.pop()
        sstack.push(memory)
        sstack.push(STRUCT.FOR)
        if (st !is Long) throw RuntimeException(ErrorMessage.E_ILC)
        v1 = st.toLong()
        st = stack.pop()
        if (st !is Long) throw RuntimeException(ErrorMessage.E_ILC)
        v2 = st.toLong()
        if (v1 < 0 || v2 < 0) throw RuntimeException(ErrorMessage.E_ILC)
        rstack.push(v2)
        rstack.push(v1)
        if (c_sp == -1) {
            memory = true
            rstack.push(csp)
        } else {
            rstack.push(c_sp + 1)
        }
    }

    /**
     * Runs at the first "while" of a do loop typed at the command line. If the condition is true,
     * the recorded body is closed with "while" and a return, recording stops, and exec_user_com
     * replays the body from its start address until the condition is false. The -1 pushed first
     * makes that final return come back here.
     */
    fun do_while() {
        var st = sstack.pop()
        var v: Long
        if (st !is STRUCT || st != STRUCT.DO) throw RuntimeException(ErrorMessage.E_ILS)
        st = sstack.pop()
        if (st !is Boolean) throw RuntimeException(ErrorMessage.E_ILS)
        val oldmemory = st
        st = stack.pop()
        if (st !is Long) throw RuntimeException(ErrorMessage.E_IVA)
        v = st.toLong()
        if (v != 0L) {
            if (memory) {
                cpush_func("while")
                cpush_csp(-1)
            }
            memory = false
            // peek leaves the start address on rstack. The compiled "while" in exec_user_com jumps
            // to it on each true condition and pops it when the loop ends.
            val new_cpp = rstack.peek().toInt()
            rstack.push(-1)
            rstack.push(new_cpp)
            sstack.push(oldmemory)
            sstack.push(STRUCT.DO) // mark
            exec_user_com(new_cpp)
        }
        // Once the loop is finished, a command-line loop's recorded entries are removed and csp
        // goes back to the loop start. When an enclosing loop is still recording, only the newest
        // entry is dropped.
        memory = oldmemory
        val old_cpp = rstack.pop().toInt()
        if (!memory) { // release cstack for iff exists in do-while-end
            for (i in csp - 1 downTo old_cpp) {
                cstack.removeAt(i)
            }
            csp = old_cpp
        } else {
            cstack.removeAt(--csp)
        }
    }

    /**
     * Runs at the first "loop" of a for loop typed at the command line, after the first pass has
     * already executed. Example: 3 0 for I . loop prints 0 while recording. Here the counter
     * becomes 1, the body is closed with "loop" and a return, and replay prints 1 and 2. At 3 the
     * compiled loop falls through to the return.
     */
    fun do_loop() {
        var st: Any?
        var v1: Long
        var v2: Long
        st = sstack.pop()
        val oldmemory: Boolean
        val new_cpp = rstack.pop().toInt()
        v1 = rstack.pop().toLong()
        v2 = rstack.pop().toLong()
        if (st !is STRUCT || st != STRUCT.FOR) throw RuntimeException(ErrorMessage.E_ILS)
        val o2: Any = sstack.pop()
        if (o2 is Boolean) oldmemory = o2 else throw RuntimeException(ErrorMessage.E_ILS)
        v1++
        if (v2 > v1) {
            if (memory) {
                cpush_func("loop")
                cpush_csp(-1)
            }
            memory = false
            rstack.push(-1)
            rstack.push(v2) //end
            rstack.push(v1) //now
            rstack.push(new_cpp)
            sstack.push(oldmemory)
            sstack.push(STRUCT.FOR) // mark
            exec_user_com(new_cpp)
        }
        memory = oldmemory
        // As in do_while, a finished command-line loop frees its recorded entries and rewinds csp
        // to the loop start.
        if (!memory) { // release cstack for iff exists in do-loop-end
            for (i in csp - 1 downTo new_cpp) {
                cstack.removeAt(i)
            }
            csp = new_cpp
        } else {
            cstack.removeAt(--csp)
        }
    }

    /**
     * Same as do_loop except that the step is popped from the data stack, e.g. 10 0 for I . 3
     * +loop prints 0 3 6 9.
     */
    fun do_loopp() {
        var st: Any?
        var v: Long
        var v1: Long
        var v2: Long
        st = sstack.pop()
        val oldmemory: Boolean
        val new_cpp = rstack.pop().toInt()
        v1 = rstack.pop().toLong()
        v2 = rstack.pop().toLong()
        if (st !is STRUCT || st != STRUCT.FOR) throw RuntimeException(ErrorMessage.E_ILS)
        val o2: Any = sstack.pop()
        if (o2 is Boolean) oldmemory = o2 else throw RuntimeException(ErrorMessage.E_ILS)
        st = stack.pop()
        if (st !is Long) throw RuntimeException(ErrorMessage.E_IVA)
        v = st.toLong()
        v1 += v
        if (v2 > v1) {
            if (memory) {
                cpush_func("+loop")
                cpush_csp(-1)
            }
            memory = false
            rstack.push(-1)
            rstack.push(v2) //end
            rstack.push(v1) //now
            rstack.push(new_cpp)
            sstack.push(oldmemory)
            sstack.push(STRUCT.FOR) // mark
            exec_user_com(new_cpp)
        }
        memory = oldmemory
        if (!memory) { // release cstack for iff exists in do-loop-end
            for (i in csp - 1 downTo new_cpp) {
                cstack.removeAt(i)
            }
            csp = new_cpp
        } else {
            cstack.removeAt(--csp)
        }
    }

    /**
     * Runs compiled code starting at acpp until a return pops a negative address, normally the -1
     * that the caller pushed onto rstack. Calls between user words push cpp + 1 and jump, so
     * rstack grows with nesting depth. DATA, METH and CSP entries act only in RUN mode, while
     * if/else/endif always run so that skipped branches still balance.
     */
    fun exec_user_com(acpp: Int) {
        var cpp = acpp
        var data: () -> Unit
        var n: Number = 0
        var v1: Long
        var v2: Long
        var st: Any? = null
        var st2: Any
        var i: Int
        while (true) {
            // Addresses at or above CSMAX raise E_COR before cstack is indexed.
            if (cpp >= CSMAX) {
                throw RuntimeException(ErrorMessage.E_COR)
            }
            i = 0
            val id = cstack[cpp].id
            when (id) {
                ID.DATA -> when (eval_mode) {
                    MODE.RUN -> {
                        stack.push(cstack[cpp].data)
                    }

                    else -> {
                    }
                }

                // A variable pushes its own address and then returns at once, regardless of mode,
                // because its IDX cell is its whole body.
                ID.IDX -> {
                    when (eval_mode) {
                        MODE.RUN -> {
                            stack.push(cpp.toLong())
                        }

                        else -> {
                        }
                    }
                    // return to the caller's address
                    n = rstack.pop()
                    cpp = n.toInt()
                    if (cpp < 0) return
                    continue
                }

                ID.METH -> when (eval_mode) {
                    MODE.RUN -> {
                        data = cstack[cpp].data as () -> Unit
                        try {
                            data.invoke()
                        } catch (e: Exception) {
                            // Any failure inside a built-in is re-thrown as a RuntimeException
                            // with the same message.
                            throw RuntimeException(e.message)
                        }
                    }

                    else -> {
                    }
                }

                ID.FUNC -> {
                    val func = cstack[cpp].data.toString()
                    if (func == "if") {
                        do_if()
                    } else if (func == "else") {
                        do_else()
                    } else if (func == "endif") {
                        do_endif()
                    } else if (func == "do") {
                        // In a skipped branch, loop words are passed over without touching sstack
                        // or rstack.
                        if (eval_mode == MODE.SKIP) {
                            cpp++
                            continue
                        }
                        do_do(cpp)
                    } else if (func == "for") {
                        if (eval_mode == MODE.SKIP) {
                            cpp++
                            continue
                        }
                        do_for(cpp)
                    } else if (func == "while") {
                        if (eval_mode == MODE.SKIP) {
                            cpp++
                            continue
                        }
                        // The compiled counterpart of do_while's replay. A true condition jumps
                        // back to the start address still on rstack and restores the DO frame. A
                        // false one pops that address and continues after the while.
                        st = sstack.pop()
                        if (st !is STRUCT) throw RuntimeException(ErrorMessage.E_ILS)
                        if (st != STRUCT.DO) throw RuntimeException(ErrorMessage.E_ILS)
                        st2 = sstack.pop()
                        n = stack.pop() as Number
                        v1 = n.toLong()
                        if (v1 != 0L) {
                            i = rstack.peek().toInt()
                            cpp = i
                            sstack.push(st2)
                            sstack.push(st)
                            continue
                        } else {
                            rstack.pop()
                        }
                    } else if (func == "loop") {
                        if (eval_mode == MODE.SKIP) {
                            cpp++
                            continue
                        }
                        st = sstack.pop()
                        if (st !is STRUCT) throw RuntimeException(ErrorMessage.E_ILS)
                        if (st != STRUCT.FOR) throw RuntimeException(ErrorMessage.E_ILS)
                        st2 = sstack.pop()
                        // Pops start address, counter and end, then increments the counter. The
                        // three are pushed back only when another pass is due, so a finished loop
                        // leaves rstack as it was before its for.
                        i = rstack.pop().toInt()
                        v1 = rstack.pop().toLong()
                        v2 = rstack.pop().toLong()
                        v1++
                        if (v2 > v1) {
                            rstack.push(v2)
                            rstack.push(v1)
                            rstack.push(i)
                            cpp = i
                            sstack.push(st2)
                            sstack.push(st)
                            continue
                        }
                    } else if (func == "+loop") {
                        if (eval_mode == MODE.SKIP) {
                            cpp++
                            continue
                        }
                        st = sstack.pop()
                        if (st !is STRUCT) throw RuntimeException(ErrorMessage.E_ILS)
                        if (st != STRUCT.FOR) throw RuntimeException(ErrorMessage.E_ILS)
                        st2 = sstack.pop()
                        i = rstack.pop().toInt()
                        v1 = rstack.pop().toLong()
                        v2 = rstack.pop().toLong()
                        // The +loop step comes from the data stack and can be any Number; it is
                        // truncated by toLong.
                        n = stack.pop() as Number
                        v1 += n.toLong()
                        if (v2 > v1) {
                            rstack.push(v2)
                            rstack.push(v1)
                            rstack.push(i)
                            cpp = i
                            sstack.push(st2)
                            sstack.push(st)
                            continue
                        }
                    }
                }

                // In RUN, -1 returns to the address popped from rstack, and a negative address
                // ends this call. Any other value calls that word: the address after this entry is
                // pushed and execution continues at the callee. In SKIP the call is passed over.
                ID.CSP -> when (eval_mode) {
                    MODE.RUN -> {
                        st = cstack[cpp].data
                        if (st is Int) {
                            i = st
                            if (i == -1) {
                                n = rstack.pop()
                                cpp = n.toInt()
                                if (cpp < 0) return
                                continue
                            }
                            rstack.push((cpp + 1))
                            cpp = i
                        }
                        continue
                    }

                    else -> {
                    }
                }

                else -> {
                }
            }
            cpp++
        }
    }

  /**
   * Handles every token that is not a literal. The pending-name modes consume the token as a name.
   * Otherwise the order of checks is: ";", control words, built-ins, then the dictionary, newest
   * entry first, so a user word cannot replace a built-in name. Anything left raises E_UKC.
   */
  fun interpret(func: String) {
    when (eval_mode) {
      // ":" has just been read, so this token names the new definition. A checkpoint is taken
      // before compilation begins, so that clear can drop a half-built body.
      MODE.DIC1 -> {
        add_dict_name(func)
        keep_old_csp()
        eval_mode = MODE.DIC2
        return
      }
      MODE.DEF -> {
        do_def(func)
        return
      }
      MODE.VAR -> {
        do_var(func)
        keep_old_csp()
        return
      }
      MODE.FGT -> {
        do_forget(func)
        return
      }
      else -> { // MODE.RUN, MODE.SKIP, MODE.DIC2
        when (func) {
          ";" -> {
            do_dict_end()
            return
          }
          "if", "else", "endif" -> {
            // While compiling, control words are only stored. Outside compilation they are
            // recorded if a loop body is being captured and then run, even in SKIP, so that
            // nesting stays balanced.
            if (eval_mode == MODE.DIC2) cpush_func(func)
            else {
              if (memory) cpush_func(func)
              when (func) {
                "if" -> do_if()
                "else" -> do_else()
                else -> do_endif()
              }
            }
            return
          }
          "do", "for" -> {
            // do/for start a loop only in RUN; in SKIP they are just recorded when a loop body is
            // being captured.
            if (eval_mode == MODE.DIC2) cpush_func(func)
            else {
              if (memory) cpush_func(func)
              if (eval_mode == MODE.RUN)
                when (func) {
                  "do" -> do_do(-1)
                  else -> do_for(-1)
                }
            }
            return
          }
          "while", "loop", "+loop" -> {
            // While compiling these words are stored. In RUN, the do_* methods record them
            // themselves when the loop continues, and in SKIP they are ignored.
            if (eval_mode == MODE.DIC2) cpush_func(func)
            else if (eval_mode == MODE.RUN)
                when (func) {
                  "while" -> do_while()
                  "loop" -> do_loop()
                  else -> do_loopp()
                }
            return
          }
          else -> { /* not leaf compile words */ }
        }
        // built-ins should be predefined with executable lambda expressions
        if (builtin.containsKey(func)) {
          try {
            // containsKey has already matched, so the elvis throw does not run for entries added
            // in init.
            val meth = builtin[func] ?: throw NullPointerException()
            if (eval_mode == MODE.RUN || eval_mode == MODE.SKIP) {
              if (memory) cpush_meth(meth)
              if (eval_mode == MODE.RUN) meth()
              return
            } else if (eval_mode == MODE.DIC2) {
              cpush_meth(meth)
              return
            }
          } catch (e: Exception) {
            throw RuntimeException(e.message)
          }
        }
        // search funcs in dictionary and execute forth program
        var entry: FrtmDict? = null
        var cm = 0
        for (i in dict.size - 1 downTo 0) {
          entry = dict[i]
          if (entry.name == func) {
            cm = entry.point
            if (eval_mode == MODE.RUN || eval_mode == MODE.SKIP) {
              if (memory) cpush_csp(cm)
              if (eval_mode == MODE.RUN) {
                // The -1 sentinel tells exec_user_com to return here once the word's closing
                // return is reached.
                rstack.push(-1)
                exec_user_com(cm)
              }
              return
            } else if (eval_mode == MODE.DIC2) {
              cpush_csp(cm)
              return
            }
          }
        }
        throw RuntimeException(ErrorMessage.E_UKC)
      }
    }
  }

  /**
   * Parses one token into a value: a parenthesized string, 0x hexadecimal, a Double when it
   * contains '.', 'e' or 'E', octal with a leading 0, or decimal. Depending on eval_mode the value
   * is pushed, recorded or compiled. A token that fails to parse is passed to interpret as a word,
   * so "exp" and "." become words.
   */
  fun eval_word(word: String) {
    var len = word.length
    var lval = 0L
    var dval = 0.0
    var sgn = 1L
    var k = 0
    var error = false

    // eval never passes an empty token, so index 0 always exists. subSequence strips the outer
    // parentheses: (ab) becomes ab.
    if (word[k] == '(') {
      val subword = word.subSequence(1, len - 1)
      when (eval_mode) {
        MODE.DIC2 -> {
          cpush_data(subword)
          return
        }
        MODE.RUN -> {
          stack.push(subword)
          if (memory) cpush_data(subword)
          return
        }
        MODE.SKIP -> {
          if (memory) cpush_data(subword)
          return
        }
        // A literal cannot stand where a name is expected, as after ":", var, def or forget.
        MODE.DIC1, MODE.VAR, MODE.DEF, MODE.FGT -> throw RuntimeException(ErrorMessage.E_IVN)
      }
    } else {
      if (word[k] == '+') k++
      else if (word[k] == '-') {
        sgn = -1L
        k++
      }
      // A bare "+" or "-" is a word, not a number.
      if (k == len) return interpret(word)
      // Hex is tested before the Double check, so 0x1e is read as hex 30, not as a float. The sign
      // is parsed separately, so -0x10 gives -16.
      if ((word[k] == '0') && (k + 1 < len) && (word[k + 1] == 'x')) {
        try {
          lval = word.substring(k + 2, len).toLong(16)
        } catch (e: NumberFormatException) {
          error = true
        }
        if (!error) {
          lval *= sgn
          when (eval_mode) {
            MODE.RUN -> {
              stack.push(lval)
              if (memory) cpush_data(lval)
              return
            }
            MODE.SKIP -> {
              if (memory) cpush_data(lval)
              return
            }
            MODE.DIC2 -> {
              cpush_data(lval)
              return
            }
            MODE.DIC1, MODE.VAR, MODE.DEF, MODE.FGT -> throw RuntimeException(ErrorMessage.E_IVN)
          }
        }
      } else if (word.indexOf('.') != -1 || word.indexOf('e') != -1 || word.indexOf('E') != -1) {
        try {
          dval = word.toDouble()
        } catch (e: NumberFormatException) {
          error = true
        }
        if (!error) {
          when (eval_mode) {
            MODE.RUN -> {
              stack.push(dval)
              if (memory) cpush_data(dval)
              return
            }
            MODE.SKIP -> {
              if (memory) cpush_data(dval)
              return
            }
            MODE.DIC2 -> {
              cpush_data(dval)
              return
            }
            MODE.DIC1, MODE.VAR, MODE.DEF, MODE.FGT -> throw RuntimeException(ErrorMessage.E_IVN)
          }
        }
      } else if ((word[k] == '0') && (k + 1 < len)) {
        try {
          lval = word.substring(k + 1, len).toLong(8)
        } catch (e: NumberFormatException) {
          error = true
        }
        if (!error) {
          lval *= sgn
          when (eval_mode) {
            MODE.RUN -> {
              stack.push(lval)
              if (memory) cpush_data(lval)
              return
            }
            MODE.SKIP -> {
              if (memory) cpush_data(lval)
              return
            }
            MODE.DIC2 -> {
              cpush_data(lval)
              return
            }
            MODE.DIC1, MODE.VAR, MODE.DEF, MODE.FGT -> throw RuntimeException(ErrorMessage.E_IVN)
          }
        }
      } else {
        try {
          lval = word.toLong()
        } catch (e: NumberFormatException) {
          error = true
        }
        if (!error) {
          when (eval_mode) {
            MODE.RUN -> {
              stack.push(lval)
              if (memory) cpush_data(lval)
              return
            }
            MODE.SKIP -> {
              if (memory) cpush_data(lval)
              return
            }
            MODE.DIC2 -> {
              cpush_data(lval)
              return
            }
            MODE.DIC1, MODE.VAR, MODE.DEF, MODE.FGT -> throw RuntimeException(ErrorMessage.E_IVN)
          }
        }
      }
      // Reached only when parsing failed, since every successful branch above returns or throws.
      interpret(word)
    }
  }

  /**
   * Removes the newest dictionary entry, which is the half-built definition when clear runs during
   * DIC2.
   */
  fun drop_dict() {
    dict.removeAt(dict.size - 1)
  }

  /**
   * Error recovery: empties all three stacks, drops an unfinished definition, leaves recording and
   * returns to RUN. It rewinds csp to the last checkpoint so that new compiled entries are added
   * from there.
   */
  fun clear() {
    stack.clear()
    rstack.clear()
    sstack.clear()
    // dict may be renewed by exception in dict building loop
    if (eval_mode == MODE.DIC2) drop_dict()
    eval_mode = MODE.RUN
    memory = false
    reload_old_csp()
  }

  /**
   * Splits the line on whitespace and passes each token to eval_word. A token that starts with '('
   * extends across whitespace until a ')' is reached. Backslash escapes are translated in every
   * token: \t, \b, \n, \0 with two octal digits, and any other escaped character stands for
   * itself. An escaped ')' therefore does not end a quote.
   */
  fun eval(line: String) {
    var i = 0
    var len: Int = 0
    var quote: Int = 0 /* 1: not terminated, 2: terminated */
    var subst: String = ""

    i = 0
    len = line.length
    while (i < len) {
      if (line[i].isWhitespace()) {
        i++
        continue
      }
      quote = 0
      if (line.get(i) == '(') quote = 1
      // quote == 1 keeps whitespace inside the token until the closing parenthesis sets quote to
      // 2.
      while ((i < len) && ((!line[i].isWhitespace()) || (quote == 1))) {
        // Any unescaped ')' sets quote to 2, even in a token that did not start with '(', so the
        // token must then end right after it.
        if (line.get(i) == ')') {
          quote = 2
          subst += line[i++]
        } else if (line.get(i) == '\\') {
          // a trailing backslash falls through to the default branch
          when (if (i + 1 < len) line[i + 1] else line[i]) {
            't' -> {
              subst += "\t"
              i += 2
            }
            'b' -> {
              subst += "\b"
              i += 2
            }
            'n' -> {
              subst += "\n"
              i += 2
            }
            '0' -> {
              // try 2 digit octal character
              if ((len > i + 3) && ('0' <= line[i + 2]) && ('7' >= line[i + 2]) &&
                      ('0' <= line[i + 3]) && ('7' >= line[i + 3])) {
                  // Two octal digits after \0 give the character with that code, e.g. \012 gives
                  // the character with code 10.
                  subst += "%c".format(line.substring(i + 2, i + 4).toInt(8))
                  i += 4
              } else {
                  subst += line[i + 1]
                  i += 2
              }
            }
            else -> {
              if (i + 1 < len) {
                subst += line[i + 1]
                i += 2
              } else subst += line[i++]
            }
          }
        } else subst += line[i++]
      }
      // An open parenthesis that never closes, or text after the closing one such as (ab)cd,
      // raises E_UCB.
      if (quote == 1) throw RuntimeException(ErrorMessage.E_UCB)
      else if (quote == 2 && line[i - 1] != ')') throw RuntimeException(ErrorMessage.E_UCB)
      eval_word(subst)
      subst = ""
    }
  }
}
