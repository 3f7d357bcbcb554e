package ir.valvirix.ldap.manager.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings from ldap.properties on the classpath.
 */
public class ConfigurationLoader {

	public static final String CONFIGURATION_FILE = "ldap.properties";

	private static Properties properties = null;

	/**
	 * (Re)reads the settings file.
	 */
	public static void load() throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = ConfigurationLoader.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE)) {
			if (in == null) {
				throw new FileNotFoundException(CONFIGURATION_FILE + " is not on the classpath");
			}
			loaded.load(in);
		}
		properties = loaded;
	}

	/**
	 * The value of a setting, or null when it is not set. The file is read on first use.
	 */
	public static String getProperty(String key) {
		if (properties == null) {
			try {
				load();
			} catch (IOException ioe) {
				throw new IllegalStateException("Cannot read " + CONFIGURATION_FILE, ioe);
			}
		}
		return properties.getProperty(key);
	}
}
