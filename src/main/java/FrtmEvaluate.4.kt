import java.util.Deque

class FrtmEvaluate {

    private lateinit var stack: FrtmDataStack
    private lateinit var cstack: ArrayList<FrtmCommand>
    private lateinit var dict: ArrayList<FrtmDict>
    private lateinit var rstack: Deque<Number>
    private lateinit var sstack: Deque<Any>
    private lateinit var eval_mode: MODE
    private var memory = false
    private var csp = 0
    private var CSMAX = 0

    enum class MODE {
        RUN, SKIP,
        DIC1, DIC2,
        DEF, VAR, FGT
    }

    enum class STRUCT {
        IF, DO, FOR
    }

    fun do_var(name: String) {
        if (csp == CSMAX) {
            CSMAX++
        }
        dict.add(FrtmDict(name, csp))
        cstack.add(csp++, FrtmCommand(ID.IDX, 0L))
        eval_mode = MODE.RUN
    }

    fun do_dict_end() {
        val dic = dict[dict.size - 1]
        if (eval_mode == MODE.DIC2) {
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

    fun do_endif() {
        var st = sstack.pop()
        if (st !is STRUCT || st != STRUCT.IF) throw RuntimeException(ErrorMessage.E_ILS)
        st = sstack.pop()
        if (st !is MODE) throw RuntimeException(ErrorMessage.E_ILM); else eval_mode = st
    }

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
            val new_cpp = rstack.peek().toInt()
            rstack.push(-1)
            rstack.push(new_cpp)
            sstack.push(oldmemory)
            sstack.push(STRUCT.DO) // mark
            exec_user_com(new_cpp)
        }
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
        if (!memory) { // release cstack for iff exists in do-loop-end
            for (i in csp - 1 downTo new_cpp) {
                cstack.removeAt(i)
            }
            csp = new_cpp
        } else {
            cstack.removeAt(--csp)
        }
    }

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

}
