package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.net.URL;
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

	public LdapConnection() {

		/**
		 * Key store for authentication
		 */
		ClassLoader loader = LdapConnection.class.getClassLoader();
		// The key store must be a file on the classpath; getResource returns null when it is
		// missing, and getPath then throws.
		URL url = loader.getResource("keys/sms.jks");

		// These are JVM-wide system properties, so every SSL connection in the process uses this
		// key store, and each new instance sets them again.
		System.setProperty("java.security.debug", ConfigurationLoader.getProperty("java.security.debug"));
		System.setProperty("javax.net.debug", ConfigurationLoader.getProperty("javax.net.debug"));
		System.setProperty("javax.net.ssl.keyStore", url.getPath());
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
			// On failure only the explanation is printed and ctx stays null.
			System.out.println(e.getExplanation());
		}

	}

	public DirContext getCtx() {
		return ctx;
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
