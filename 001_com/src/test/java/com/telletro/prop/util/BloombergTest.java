/*
 * Runs Bloomberg.getInstance().send in a child JVM and checks the first line the child writes to
 * standard output.
 */
package com.telletro.prop.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;

import org.junit.Test;

public class BloombergTest {

	/** Sends in a child JVM, whose standard output (where the DDE stand-in prints) the test reads. */
	public static void main(String[] args) throws InterruptedException {
		Bloomberg.getInstance().send("1", "IBM US", "GP");
		// Keeps the child alive long enough for its line to be read; the test destroys it once it
		// has.
		Thread.sleep(30000);
	}

	@Test
	public void sendReachesTheDdeLink() throws Exception {
		// The child gets this JVM's class path and java.library.path so native libraries load as
		// they do here; its stderr goes to the test's own.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				BloombergTest.class.getName()).redirectError(Redirect.INHERIT).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
			assertEquals("winblp bbk <blp-1><home>IBM US GP<go>", out.readLine());
		} finally {
			child.destroy();
			child.waitFor();
		}
	}
}
