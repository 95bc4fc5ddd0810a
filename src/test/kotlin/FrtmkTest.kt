/*
 * Runs main end to end on scripted standard input. It checks the greeting, a "frtm>" prompt per
 * line, "dict>" while a definition continues across lines, the error for drop on an empty stack,
 * and recovery afterwards.
 */
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FrtmkTest {

    @Test
    fun `job 1 - the session prompts, reports an error, recovers and ends with its input`() {
        val oldIn = System.`in`
        val oldOut = System.out
        val buf = ByteArrayOutputStream()
        System.setIn(ByteArrayInputStream("1 2 + . cr\n: sq\ndup * ;\ndrop\n5 sq . cr\n".toByteArray()))
        System.setOut(PrintStream(buf, true))
        try {
            // The preemptive timeout makes a main loop that does not stop at end of input fail
            // instead of hanging.
            assertTimeoutPreemptively(Duration.ofSeconds(10)) { main(arrayOf()) }
        } finally {
            System.setIn(oldIn)
            System.setOut(oldOut)
        }
        val out = buf.toString()
        assertTrue(out.startsWith("$greeting1\n$greeting2\nfrtm> 3\nfrtm> dict> Memory sq [0-2]\n"), out)
        assertTrue(out.endsWith("frtm> ERROR : Stack Underflow\nfrtm> 25\nfrtm> "), out)
    }
}
