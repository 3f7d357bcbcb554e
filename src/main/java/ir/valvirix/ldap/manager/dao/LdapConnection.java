package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP Connection of the JAVA application. Each instance opens a new
 * connection context to the LDAP using the configured environment.
 */
public class LdapConnection {

	public DirContext ctx = null;

	/**
	 * The file of each key store read from inside an archive, copied once.
	 */
	private static final Map<String, String> KEY_STORE_FILES = new HashMap<String, String>();

	public LdapConnection() {

		/**
		 * Key store for authentication
		 */
		ClassLoader loader = LdapConnection.class.getClassLoader();
		// getResource returns null when the key store is missing, and no key store is then set.
		URL url = loader.getResource("keys/sms.jks");

		// These are JVM-wide system properties, so every SSL connection in the process uses this
		// key store, and each new instance sets them again.
		System.setProperty("java.security.debug", ConfigurationLoader.getProperty("java.security.debug"));
		System.setProperty("javax.net.debug", ConfigurationLoader.getProperty("javax.net.debug"));
		if (url != null) {
			System.setProperty("javax.net.ssl.keyStore", keyStoreFile(url));
		}
		System.setProperty("javax.net.ssl.keyStorePassword", ConfigurationLoader.getProperty("javax.net.ssl.keyStorePass"));
		/**
		 * set connection environment
		 */
		Properties props = new Properties();

		// Properties rejects null values, so every key read here must be configured.
		props.setProperty(Context.INITIAL_CONTEXT_FACTORY, ConfigurationLoader.getProperty("java.naming.factory.initial"));
		props.setProperty(Context.PROVIDER_URL, ConfigurationLoader.getProperty("java.naming.provider.url"));
		props.setProperty(Context.SECURITY_AUTHENTICATION, ConfigurationLoader.getProperty("java.naming.security.authentication"));
		props.setProperty(Context.SECURITY_PRINCIPAL, ConfigurationLoader.getProperty("admin.user"));
		props.setProperty(Context.SECURITY_CREDENTIALS, ConfigurationLoader.getProperty("admin.pass"));
		props.setProperty(Context.SECURITY_PROTOCOL, ConfigurationLoader.getProperty("java.naming.security.protocol"));
		props.setProperty("java.naming.ldap.factory.socket", ConfigurationLoader.getProperty("java.naming.ldap.factory.socket"));
		props.setProperty("com.sun.jndi.ldap.connect.pool", ConfigurationLoader.getProperty("com.sun.jndi.ldap.connect.pool"));
		props.setProperty("com.sun.jndi.ldap.connect.pool.timeout", ConfigurationLoader.getProperty("com.sun.jndi.ldap.connect.pool.timeout"));
		props.setProperty("com.sun.jndi.ldap.connect.pool.debug", ConfigurationLoader.getProperty("com.sun.jndi.ldap.connect.pool.debug"));

		try {

			ctx = new InitialLdapContext(props, null);

		} catch (NamingException e) {
			// No DAO works without its connection, so the caller is told at once.
			throw new IllegalStateException("Cannot connect to the directory: " + e.getExplanation(), e);
		}

	}

	public DirContext getCtx() {
		return ctx;
	}

	/**
	 * The path of the file that holds a key store on the classpath. javax.net.ssl.keyStore takes a
	 * file, so a key store inside an archive is copied to a file of its own.
	 */
	static synchronized String keyStoreFile(URL url) {
		String file = KEY_STORE_FILES.get(url.toString());
		if (file != null) {
			return file;
		}
		try {
			if ("file".equals(url.getProtocol())) {
				return new File(url.toURI()).getPath();
			}
			File copy = File.createTempFile("keystore", ".jks");
			copy.deleteOnExit();
			try (InputStream in = url.openStream()) {
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			KEY_STORE_FILES.put(url.toString(), copy.getPath());
			return copy.getPath();
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot read the key store " + url, e);
		}
	}

	/**
	 * Puts an entity's own value into the attributes read from its entry, or takes the attribute
	 * out when the entity has no value, so that a diff sees the entity as it was edited.
	 */
	static void putValue(Attributes attributes, String id, String value) {
		if (value == null) {
			attributes.remove(id);
		} else {
			attributes.put(id, value);
		}
	}

}
