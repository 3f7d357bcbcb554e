package ir.valvirix.ldap.manager;

import ir.valvirix.ldap.manager.utils.DAOFacade;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;

import standin.ActiveDirectoryStandIn;

/**
 * Starts the directory stand-in once for the test JVM and gives each test a new facade.
 */
public abstract class DirectoryTestBase {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	protected DAOFacade facade;

	@BeforeClass
	public static void startDirectory() throws Exception {
		ActiveDirectoryStandIn.start();
	}

	@Before
	public void newFacade() {
		facade = new DAOFacade();
	}

	/** A name no other test uses. */
	protected static String unique(String prefix) {
		return prefix + COUNTER.incrementAndGet();
	}
}
