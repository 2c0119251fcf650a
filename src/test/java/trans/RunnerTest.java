/*
 * Runs Runner.main against a started Responder and checks the captured stdout: an OK line first,
 * then a respMsg line framing seqNo 000001.
 */
package trans;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.Responder;

/** Needs the broker of rabbitmq.properties running **/
public class RunnerTest {

	@Test(timeout = 20000)
	public void mainChecksSendsAndGetsTheReply() throws Exception {
		Responder.main(new String[0]);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Runner.main(new String[0]);
		} finally {
			// Restored in finally so that a failure leaves System.out usable for later tests.
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.matches("(?s)OK\\R.*respMsg : 003B000001C01000010000001\\d{14}000011000000000000000000\\R.*"));
	}
	
}
