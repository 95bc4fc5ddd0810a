/*
 * Checks FrtmEvaluate one feature at a time. Each test feeds source lines to session, which runs
 * them on a single evaluator while standard output is redirected into a buffer, then compares the
 * captured text with the expected printout. Errors are caught line by line, printed as "ERROR :
 * message" and followed by clear(), so a later line shows whether the evaluator recovered. After
 * the numbered jobs come cases that cross features, such as mixed numeric types, failing
 * definitions and nested control flow.
 */
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FrtmEvaluateTest {

    // Evaluates each line as main does (an error is printed, then clear()) and returns what was printed.
    private fun session(vararg lines: String): String {
        val evaluator = FrtmEvaluate(200, 200)
        val oldOut = System.out
        val buf = ByteArrayOutputStream()
        // Autoflush is on, so every print reaches buf before toString reads it.
        System.setOut(PrintStream(buf, true))
        try {
            for (line in lines) {
                try {
                    evaluator.eval(line)
                } catch (err: RuntimeException) {
                    println("ERROR : ${err.message}")
                    // clear() runs only after an error, so state from successful lines, such as
                    // user words, carries over to the next line.
                    evaluator.clear()
                }
            }
        } finally {
            // Restoring stdout in finally keeps a failed assertion or exception from leaving later
            // tests writing into this buffer.
            System.setOut(oldOut)
        }
        return buf.toString()
    }

    @Test
    fun `job 2 - literals and strings`() {
        // 010 is read as octal, giving 8, while -1.5e2 stays a Double and prints as -150.0; the
        // doubled backslashes pass escapes such as \t and \041 through to the parser.
        assertEquals("31 8 -150.0 5 a\tb\bc\nd!", session("0x1F . sp 010 . sp -1.5e2 . sp +5 . sp (a\\tb\\bc\\nd\\041) echo"))
        assertEquals("ERROR : Unclosed '('\n", session("(unclosed"))
    }

    @Test
    fun `job 3 - output`() {
        assertEquals("377 ff 510  x\n", session("255 .o sp 255 .h sp 5 . # # + . 2 spaces (x) echo cr"))
    }

    @Test
    fun `job 4 - arithmetic`() {
        // 1/3 + 1/6 reduces to 1/2, 7 2 / gives the integer 3, and 2.5 1+ keeps the Double 3.5.
        assertEquals("1/2 1/4 3 1 -4 3.5", session("1 3 // 1 6 // + . sp 4 recip . sp 7 2 / . sp 7 2 % . sp 4 minus . sp 2.5 1+ ."))
        assertEquals("ERROR : Illegal denominator : 0\n", session("1 0 //"))
    }

    @Test
    fun `job 5 - comparison and logic, a Rational equal to a Long on either side`() {
        // 12 xor 10 gives 6, and 3 equals 6/2 whichever side the Rational is on.
        assertEquals("1 6 1 1 1", session("1 2 < . sp 12 10 xor . sp 3 6 2 // = . sp 6 2 // 3 = . sp 0 0= ."))
    }

    @Test
    fun `job 6 - stack words`() {
        // rot turns 1 2 3 into 2 3 1, so popping prints 1, 3, 2; 2 ndrop removes 3 and 4.
        assertEquals("132 5 21", session("1 2 3 rot . . . sp 1 2 3 2 copy SP . sp 1 2 3 4 2 ndrop . ."))
    }

    @Test
    fun `job 7 - maths`() {
        assertEquals("8.0 10 120 2", session("2 3 pow . sp 5 2 combin . sp 5 fact . sp 1.5 ceil ."))
        assertEquals("ERROR : Invalid Argument -- out of range\n", session("0.5 acosh"))
        // 30 15 combin gives 155117520 exactly, and choosing zero items gives 1.
        assertEquals("155117520 1 1", session("30 15 combin . sp 5 0 combin . sp 5 0 permut ."))
    }

    @Test
    fun `job 8 - strings`() {
        assertEquals("abc", session("(abc) unpack pack echo"))
    }

    @Test
    fun `job 9 - control flow at the prompt`() {
        assertEquals("0 1 2 3 4 5 6 7 8 9 ", session("10 0 for I . sp loop"))
        assertEquals("0 5 10 15 ", session("20 0 for I . sp 5 +loop"))
        // do..while prints 3, 2 and 1, then leaves 0, so the if takes its else branch.
        assertEquals("321no", session("3 do dup . 1- dup while 0 if (yes) echo else (no) echo endif"))
    }

    @Test
    fun `job 10 - user words`() {
        // Compiling a definition prints its name and the range of memory it occupies.
        assertEquals("Memory sq [0-2]\n25", session(": sq dup * ;", "5 sq ."))
        assertEquals("Memory f2 [0-9]\n3628800", session(": f2 dup 1 > if dup 1- f2 * endif ; 10 f2 ."))
    }

    @Test
    fun `job 11 - variables`() {
        assertEquals("42", session("var x", "42 x \$ x @ ."))
    }

    @Test
    fun `job 12 - the dictionary`() {
        val out = session(": sq dup * ;", ": cube dup sq * ;", "help", "def sq", "forget sq", "cube")
        assertTrue(out.contains("Built-in Words: \n       !       #"), out)
        assertTrue(out.contains("User Defined Words:\n      sq    cube\n"), out)
        // cube, defined after sq, is dropped too by forget sq.
        assertTrue(out.endsWith(": sq dup * ;\nFroget after sq[0]\nERROR : Unknown Command\n"), out)
        assertTrue(session(": sq dup * ;", "fgtall", "help").endsWith("User Defined Words:\n"))
    }

    @Test
    fun `job 13 - timing`() {
        assertTrue(Regex("time: \\d+ \\[ms\\]\n").matches(session("tic tac")))
    }

    @Test
    fun `numeric tower - Long with Rational, either with Double, Rational normalised`() {
        // 2 -4 // normalises to -1/2 with the sign on the numerator; adding the Double 0.5 turns
        // the result into 1.0.
        assertEquals("-1/2 1/2 1/2 -1/2 3/2 1.0 1 0 4/1",
            session("2 -4 // . sp -2 -4 // . sp 1 1 2 // - . sp 1 2 // 1 - . sp 1 2 // 3 * . sp " +
                "1 2 // 0.5 + . sp 1 1 2 // > . sp 1 2 // 1 3 // <= . sp 2 1 2 // / ."))
    }

    @Test
    fun `harmless mistakes report their message and the session goes on`() {
        assertEquals(
            "ERROR : Invalid Argument\nERROR : Invalid Context\nERROR : Invalid Name\nERROR : Stack Out of Range\n7",
            session("(x) 1 +", ";", "forget nonesuch", "1 2 3 10 ndup", "7 ."))
    }

    @Test
    fun `a definition that fails is dropped from the dictionary`() {
        val out = session(": foo 1 xyz ;", "help", "foo", ": bar 2 ;", "bar .")
        assertTrue(out.startsWith("ERROR : Unknown Command\n"), out)
        // The failed foo never reaches the dictionary, so help lists no user words.
        assertTrue(out.endsWith("User Defined Words:\nERROR : Unknown Command\nMemory bar [0-1]\n2"), out)
    }

    @Test
    fun `nested if and else inside a skipped branch`() {
        // The inner if..else..endif must be matched while skipping, so the else pairs with the
        // outer if.
        assertEquals("c", session("0 if 1 if (a) echo else (b) echo endif else (c) echo endif"))
    }

    @Test
    fun `loops and variables inside definitions`() {
        // The replace strips the Memory lines that each definition prints.
        assertEquals("0 1 2 |321|024|7", session(": cnt 0 for I . sp loop ; : cd do dup . 1- dup while drop ;",
            ": ev 0 for I . 2 +loop ; var v : setv v \$ ; : getv v @ ;",
            "3 cnt (|) echo 3 cd (|) echo 6 ev (|) echo 7 setv getv .").replace(Regex("Memory .*\n"), ""))
    }
}
