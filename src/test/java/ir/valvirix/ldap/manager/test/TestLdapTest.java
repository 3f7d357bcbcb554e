/*
 * Runs TestLdap.main with standard output captured, then checks that a line reads exactly "CBI"
 * and that no unit named testName remains in the directory.
 */
package ir.valvirix.ldap.manager.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.valvirix.ldap.manager.DirectoryTestBase;
import ir.valvirix.ldap.manager.entity.Unit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class TestLdapTest extends DirectoryTestBase {

	@Test
	public void removesTestNameAndPrintsTheNameOfCBI() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream standardOut = System.out;
		// The auto-flushing UTF-8 stream is restored in finally, so a failing main cannot leave
		// output captured for later tests.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TestLdap.main(new String[0]);
		} finally {
			System.setOut(standardOut);
		}
		// Splitting on \R accepts any line-break style, and the match must fill a whole line.
		assertTrue(Arrays.asList(out.toString("UTF-8").split("\\R")).contains("CBI"));
		assertFalse(facade.getUnitDAO().exists(new Unit("testName")));
	}
}
