/*
 * STAND-IN, not part of the library: a small replacement for the Active Directory server the
 * library manages, for tests and manual checks on this machine. It is the in-memory directory
 * server of the UnboundID LDAP SDK, listening on localhost, set up from the library's own
 * settings file (ldap.properties): base DN schema.suffix.root, bind DN admin.user with admin.pass,
 * and the port of java.naming.provider.url. Like Active Directory it keeps references in member,
 * users, workGroups and roles pointing at entries that exist, and takes a write of unicodePwd
 * (the quoted password in UTF-16LE) as the entry's bind password, which no read returns.
 * Schema checking and generated operational attributes are off.
 * It starts with the entries of stubs/directory.ldif.
 */
package standin;

import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldif.LDIFReader;

public class ActiveDirectoryStandIn {

	private static InMemoryDirectoryServer server = null;

	/**
	 * Starts the stand-in once for this JVM; later calls return the running server.
	 */
	public static synchronized InMemoryDirectoryServer start() throws Exception {
		if (server != null) {
			return server;
		}
		String suffix = ConfigurationLoader.getProperty("schema.suffix.root");
		int port = URI.create(ConfigurationLoader.getProperty("java.naming.provider.url")).getPort();

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(suffix);
		config.setSchema(null);
		config.setGenerateOperationalAttributes(false);
		config.addAdditionalBindCredentials(ConfigurationLoader.getProperty("admin.user"),
				ConfigurationLoader.getProperty("admin.pass"));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				InetAddress.getLoopbackAddress(), port, null));
		config.setReferentialIntegrityAttributes("member", "users", "workGroups", "roles");
		config.addInMemoryOperationInterceptor(new UnicodePasswordInterceptor());

		InMemoryDirectoryServer started = new InMemoryDirectoryServer(config);
		String seed = new String(Files.readAllBytes(Paths.get("stubs", "directory.ldif")), StandardCharsets.UTF_8)
				.replace("${suffix}", suffix);
		started.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(seed.getBytes(StandardCharsets.UTF_8))));
		started.startListening();
		server = started;
		return server;
	}

	/**
	 * Turns a write of unicodePwd into a write of userPassword, the in-memory server's bind password,
	 * and leaves userPassword out of what is read, as Active Directory never returns a password.
	 */
	static class UnicodePasswordInterceptor extends InMemoryOperationInterceptor {
		@Override
		public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
			List<Modification> mods = new ArrayList<Modification>();
			for (Modification mod : request.getRequest().getModifications()) {
				if (!mod.getAttributeName().equalsIgnoreCase("unicodePwd")) {
					mods.add(mod);
					continue;
				}
				List<String> passwords = new ArrayList<String>();
				for (byte[] value : mod.getValueByteArrays()) {
					String quoted = new String(value, StandardCharsets.UTF_16LE);
					passwords.add(quoted.substring(1, quoted.length() - 1));
				}
				mods.add(new Modification(mod.getModificationType(), "userPassword", passwords.toArray(new String[0])));
			}
			request.setRequest(new ModifyRequest(request.getRequest().getDN(), mods));
		}

		@Override
		public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
			Entry withoutPassword = entry.getSearchEntry().duplicate();
			withoutPassword.removeAttribute("userPassword");
			entry.setSearchEntry(withoutPassword);
		}
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer started = start();
		System.out.println("Active Directory stand-in listening on localhost:" + started.getListenPort()
				+ " (base " + started.getBaseDNs() + "); stop it with Ctrl+C");
		Thread.currentThread().join();
	}
}
