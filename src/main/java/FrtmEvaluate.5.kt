import java.util.Deque

class FrtmEvaluate {
  enum class MODE {
    RUN, SKIP, DIC1, DIC2, DEF, VAR, FGT
  }

  private lateinit var dict: ArrayList<FrtmDict>
  private lateinit var stack: FrtmDataStack
  private lateinit var rstack: Deque<Number>
  private lateinit var sstack: Deque<Any>
  private lateinit var eval_mode: MODE
  private lateinit var builtin: Map<String, () -> Unit>

  private var memory = false

  fun interpret(func: String) {
    when (eval_mode) {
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
            val meth = builtin[func]?.let { it } ?: throw NullPointerException()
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

  fun eval_word(word: String) {
    var len = word.length
    var lval = 0L
    var dval = 0.0
    var sgn = 1L
    var k = 0
    var error = false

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
        MODE.DIC1, MODE.VAR, MODE.DEF, MODE.FGT -> throw RuntimeException(ErrorMessage.E_IVN)
      }
    } else {
      if (word[k] == '+') k++
      else if (word[k] == '-') {
        sgn = -1L
        k++
      }
      if (k == len) return interpret(word)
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
      interpret(word)
    }
  }

  fun drop_dict() {
    dict.removeAt(dict.size - 1)
  }

  fun clear() {
    stack.clear()
    rstack.clear()
    sstack.clear()
    eval_mode = MODE.RUN
    memory = false
    reload_old_csp()
    // dict may be renewed by exception in dict building loop
    if (eval_mode == MODE.DIC2) drop_dict()
  }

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
      while ((i < len) && ((!line[i].isWhitespace()) || (quote == 1))) {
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
      if (quote == 1) throw RuntimeException(ErrorMessage.E_UCB)
      else if (quote == 2 && line[i - 1] != ')') throw RuntimeException(ErrorMessage.E_UCB)
      eval_word(subst)
      subst = ""
    }
  }
}
