/*
 * Checks an agent's credentials by opening an LDAP context bound with the given username and
 * password and closing it at once; creating the context without an error counts as success. Each
 * call reloads ConfigurationLoader and sets JVM-wide system properties for the key store and debug
 * output before binding.
 */
package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.Agent;
import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;

public class AuthenticateDAO implements BaseAuthenticateDAO {
	/**
	 * Holds the Agent built from the most recent call's credentials.
	 */
	private Agent me = null;
	private DirContext ctx = null;

	public AuthenticateDAO() {
		System.out.println("AuthenticateDAO instatiated");
	}

	/**
	 * Check the authorization of the specified user.
	 * 
	 * @return <code>True</code> iff the credentials of the specified user
	 *         allowed them to be logged in to.
	 */
	public boolean authenticateAgent(String password, String username) {

		System.out.println("You will be validated....");
		// with an empty password a simple bind is anonymous, and the directory lets it through
		if (password == null || password.isEmpty()) {
			return false;
		}
		try {
			// Configuration is reloaded on every call; a read failure answers false instead of
			// raising.
			ConfigurationLoader.load();
		} catch (IOException ioe) {
			System.out
					.println("Cannot read config file. Failed to validate user");
			return false;
		}
		me = new Agent(username, password);

		// The key store is looked up on LdapConnection's class loader; if it is absent the
		// keyStore property keeps whatever value it had.
		ClassLoader loader = LdapConnection.class.getClassLoader();
		URL url = loader.getResource("keys/bahman.jks");

		// These are process-wide settings and affect every other SSL connection in the JVM;
		// System.setProperty rejects a null value, so each of these keys must be present.
		System.setProperty("java.security.debug", ConfigurationLoader
				.getProperty("java.security.debug"));
		System.setProperty("javax.net.debug", ConfigurationLoader
				.getProperty("javax.net.debug"));
		if (url != null) {
			System.setProperty("javax.net.ssl.keyStore", LdapConnection.keyStoreFile(url));
		}
		System.setProperty("javax.net.ssl.keyStorePassword",
				ConfigurationLoader.getProperty("javax.net.ssl.keyStorePass"));

		// Properties.setProperty also rejects null, so every key below and the username must be
		// non-null.
		Properties props = new Properties();
		props.setProperty("java.naming.factory.initial",
				ConfigurationLoader.getProperty("java.naming.factory.initial"));
		props.setProperty("java.naming.provider.url",
				ConfigurationLoader.getProperty("java.naming.provider.url"));
		props.setProperty("java.naming.security.authentication",
				ConfigurationLoader
						.getProperty("java.naming.security.authentication"));
		props.setProperty("java.naming.security.principal", username);
		props.setProperty("java.naming.security.credentials", password);
		props.setProperty("java.naming.security.protocol",
				ConfigurationLoader
						.getProperty("java.naming.security.protocol"));
		props.setProperty("java.naming.ldap.factory.socket",
				ConfigurationLoader
						.getProperty("java.naming.ldap.factory.socket"));
		props.setProperty("com.sun.jndi.ldap.connect.pool", ConfigurationLoader
				.getProperty("com.sun.jndi.ldap.connect.pool"));
		props.setProperty("com.sun.jndi.ldap.connect.pool.timeout",
				ConfigurationLoader
						.getProperty("com.sun.jndi.ldap.connect.pool.timeout"));
		props.setProperty("com.sun.jndi.ldap.connect.pool.debug",
				ConfigurationLoader
						.getProperty("com.sun.jndi.ldap.connect.pool.debug"));

		boolean authenticated = false;
		try {
			// Any NamingException, whether from a wrong password, an unreachable server or bad
			// settings, gives false; a failing close also lands there and turns an earlier true
			// back into false.
			ctx = new InitialLdapContext(props, null);
			authenticated = true;
			ctx.close();
		} catch (NamingException e) {
			authenticated = false;

		}
		return authenticated;
	}
}
