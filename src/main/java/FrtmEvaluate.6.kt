class FrtmEvaluate(stacksize: Int, dictsize: Int) {

  private var stack: FrtmDataStack = FrtmDataStack(stacksize)
  private var cstack: ArrayList<FrtmCommand> = ArrayList(dictsize)
  private var dict: ArrayList<FrtmDict> = ArrayList(50)
  private var rstack: java.util.Deque<Number> = java.util.LinkedList()
  private var sstack: java.util.Deque<Any> = java.util.LinkedList()
  private var builtin: MutableMap<String, () -> Unit> = LinkedHashMap()
  private var eval_mode: MODE = MODE.RUN
  private var CSMAX: Int = dictsize
  private val hlp_fmt = "%8s"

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

  enum class MODE { RUN, SKIP, DIC1, DIC2, DEF, VAR, FGT }
  enum class STRUCT { IF, DO, FOR }

}
