/*
 * Checks that the facade constructor fails with IllegalStateException when the configured admin
 * password is wrong, then reloads the settings so later tests see the real values.
 */
package ir.valvirix.ldap.manager.utils;

import static org.junit.Assert.assertThrows;

import ir.valvirix.ldap.manager.DirectoryTestBase;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

public class DAOFacadeTest extends DirectoryTestBase {

	@Test
	public void aDirectoryThatRefusesTheAdminStopsTheFacade() throws Exception {
		// The loader's settings sit in a private static field, so reflection is the only way to
		// change them here.
		Field settings = ConfigurationLoader.class.getDeclaredField("properties");
		settings.setAccessible(true);
		((Properties) settings.get(null)).setProperty("admin.pass", "wrong");
		try {
			assertThrows(IllegalStateException.class, DAOFacade::new);
		} finally {
			// Reloading undoes the wrong password, which would otherwise stay in the shared static
			// settings for every later test.
			ConfigurationLoader.load();
		}
	}
}
