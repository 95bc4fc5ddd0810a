import java.math.BigInteger

class FrtmEvaluate {
    enum class MODE { RUN, SKIP, DIC1, DIC2, DEF, VAR, FGT };
    private lateinit var stack: FrtmDataStack;
    private lateinit var cstack: java.util.ArrayList<FrtmCommand>;
    private lateinit var dict: java.util.ArrayList<FrtmDict>;
    private lateinit var builtin: MutableMap<String,() -> Unit>;

    private var csp = 0;
    private var old_csp = 0;
    private var CSMAX = 0;
    private var prev_print: Any? = null;
    private var eval_mode = MODE.RUN;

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

    fun f_recip() {
        val val1 = stack.pop();
        when(val1) {
            is Rational -> {
                stack.push(div(1L, val1));
            }
            is Long -> {
                stack.push(Rational(BigInteger.valueOf(1L), BigInteger.valueOf(val1)));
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

    fun f_permut(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            val lval1 = val1.toLong();
            val lval2 = val2.toLong();
            if(lval1 > lval2) {
                throw RuntimeException(ErrorMessage.E_IVA);
            }
            var ans = lval2;
            for(i in lval2-1 downTo lval2-lval1+1){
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
            var ans = lval2;
            for(i in lval2-1 downTo lval2-lval1+1){
                ans *= i;
            }
            var b = 1L;
            for(i in 1L..lval1){
                b *= i;
            }
            stack.push(ans/b);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    };

    fun f_and(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            val lval1 = val1.toLong();
            val lval2 = val2.toLong();
            stack.push(lval1 and lval2);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    }

    fun f_or(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            val lval1 = val1.toLong();
            val lval2 = val2.toLong();
            stack.push(lval1 or lval2);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    }

    fun f_bnot(){
        val val1 = stack.pop();
        when(val1){
        is Long -> {
            val lval = val1.toLong();
            stack.push(lval.inv());
        }else -> {
        throw RuntimeException(ErrorMessage.E_IVA);
        }
        }
    }

    fun f_xor(){
        val val1 = stack.pop();
        val val2 = stack.pop();
        if(val1 is Long && val2 is Long){
            val lval1 = val1.toLong();
            val lval2 = val2.toLong();
            stack.push(lval1 xor lval2);
        } else {
            throw RuntimeException(ErrorMessage.E_IVA);
        }
    }

    fun f_repush() {
        val p = prev_print;
        if(p != null) {
            stack.push(p);
        }
    };

    fun f_quit() {
        System.exit(0);
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    };

    // time
    private var tic = 0L;

    fun f_tic(){
        tic = System.currentTimeMillis();
    }

    fun f_tac(){
        val tac = System.currentTimeMillis();
        println(String.format("time: %d [ms]", (tac -tic)));
    }

    fun reload_old_csp() {
        csp = old_csp;
    }

    fun cpush_data(data: Any) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.DATA, data));
    }

    fun cpush_csp(pt: Int) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.CSP, pt));
    }

    fun cpush_meth(meth: () -> Unit) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.METH, meth));
    }

    fun cpush_func(func: String) {
        if(csp == CSMAX){
            CSMAX = CSMAX + 1;
        }
        cstack.add(csp++, FrtmCommand(ID.FUNC, func));
    }

    fun add_dict_name(name: String) {
        dict.add(FrtmDict(name, csp));
    };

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

    fun search_dict(csp: Int): String {
        for(i in 0..dict.size-1) {
            val entry = dict[i];
            if(entry.point == csp){
                return entry.name;
            }
        }
        return "";
    }

    fun do_def(name: String)
    {
        val tail = dict.size;
        var pt = 0;
        var fp = -1;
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
                                output(String.format("(%s)", data));
                            }
                            else -> {
                                output(data.toString() + " ");
                            }
                        }
                    }
                    ID.METH -> {
                        @Suppress("UNCHECKED_CAST")
                        val fc = cstack[pt].data as () -> Unit;
                        output(search_meth(fc) + " ");
                    }
                    ID.FUNC -> {
                        output(cstack[pt].data.toString() + " ");
                    }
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

}
