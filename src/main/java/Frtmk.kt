/*
 * Runs the interpreter's interactive loop and lets a Long stand on the left of Rational arithmetic
 * and comparisons. main passes each input line to FrtmEvaluate.eval, and after every line the
 * evaluator's eval_mode chooses between the dictionary prompt and the normal one.
 */
import java.math.BigInteger

/////////////////////////////////////////////////////////////////////////
//
// FoRTh Modoki for Kotlin (frtmk)
//
/////////////////////////////////////////////////////////////////////////
const val prompt : String = "frtm> "
const val prompt2 : String = "dict> "
const val greeting1 : String = "FoRTh Modoki on Kotlin Ver. 1.7.0"
const val greeting2 : String = "Copyright (C) 1999-2019 Jiro Sample\nFoRTh Modoki comes with NO WARRANTY."

/**
 * Each operator lifts the Long to n/1 and delegates to Rational, so 2 - 1/3 gives 5/3.
 */
operator fun Long.plus(rat: Rational): Rational = Rational(BigInteger.valueOf(this), BigInteger.ONE).plus(rat)
operator fun Long.minus(rat: Rational): Rational = Rational(BigInteger.valueOf(this), BigInteger.ONE).minus(rat)
operator fun Long.times(rat: Rational): Rational = Rational(BigInteger.valueOf(this), BigInteger.ONE).times(rat)
operator fun Long.div(rat: Rational): Rational = Rational(BigInteger.valueOf(this), BigInteger.ONE).div(rat)
/**
 * Uses the sign of this*denom - numer, which is correct because Rational keeps denom positive; 3
 * against 5/2 gives 6-5=1, so 3 is greater.
 */
operator fun Long.compareTo(rat: Rational): Int = (BigInteger.valueOf(this)*rat.denom-rat.numer).signum()


/////////////////////////////////////////////////////////////////////////
//
//  メイン関数
//
//      evaluator の eval() で入力を一行ずつ処理する．
//
/////////////////////////////////////////////////////////////////////////
fun main(args: Array<String>) {

    val evaluator = FrtmEvaluate(200,200)
    var input : String? = null
    println(greeting1)
    println(greeting2)

    print(prompt)

    try {
        while(true) {

            // readLine returns null at end of input, which ends the loop.
            input = readLine() ?: break
            try {
                if (input != null) {
                    evaluator.eval(input)
                }

            } catch (err: RuntimeException) {

                println("ERROR : ${err.message}")
                // After a failed line the evaluator is cleared before the next prompt is printed.
                evaluator.clear()

            } finally {
                when(evaluator.eval_mode) {
                    FrtmEvaluate.MODE.DIC1, FrtmEvaluate.MODE.DIC2 -> print(prompt2)
                    else -> print(prompt)
                }
            }
        }

    } catch(err : Exception) {
        println("Exception: ${err.message}")
    }
}
