class FrtmDataStack(var max_sp: Int) {
    var stack = ArrayList<Any>(max_sp)
    var sp = 0

    fun clear() {
        stack.clear()
        sp = 0
    }

    fun push(o: Any) {
        // Never overflows: reaching max_sp raises it by one, so it acts only as initial capacity.
        if (sp == max_sp) {
            max_sp++
        }
        stack.add(sp++, o)
    }

    fun pop(): Any {
        if (sp == 0) throw RuntimeException(ErrorMessage.E_VSU)
        sp--
        return stack.removeAt(sp)
    }

    fun ndup(n: Int) {
        if (n > sp) throw RuntimeException(ErrorMessage.E_SOR)
        // n=1 duplicates the top; n=2 on [a,b,c] pushes b.
        val value = stack[sp - n]
        push(value)
    }

    // Moves the n-th element from the top to the top
    fun nrot(n: Int) {
        if (n > sp) throw RuntimeException(ErrorMessage.E_SOR)
        if (n == 1) return
        val value = stack[sp - n]
        for (i in n downTo 2) {
            stack[sp - i] = stack[sp - i + 1]
        }
        stack[sp - 1] = value
    }

    // Moves the top element down to the n-th position from the top
    fun nrotr(n: Int) {
        if (n > sp) throw RuntimeException(ErrorMessage.E_SOR)
        if (n == 1) return
        val value = stack[sp - 1]
        for (i in 1 until n) {
            stack[sp - i] = stack[sp - i - 1]
        }
        stack[sp - n] = value
    }

    fun ndrop(n: Int) {
        if (n > sp) throw RuntimeException(ErrorMessage.E_SOR)
        for (i in sp - 1 downTo sp - n) {
            stack.removeAt(i)
        }
        sp -= n
    }

    fun stackpointer() {
        // Pushes the depth before this push, as a Long.
        push(sp.toLong())
    }

    // Pushes copies of the top n elements, keeping their order
    fun copy(n: Int) {
        if (n > sp) throw RuntimeException(ErrorMessage.E_SOR)
        for (i in 0 until n) {
            // Each push raises sp, so this index walks forward: n=2 on [a,b] gives [a,b,a,b].
            push(stack[sp - n])
        }
    }

}
