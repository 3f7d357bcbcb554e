/*
 * Tests extend this base to get a directory started before their class runs, a new DAOFacade
 * before every test, and builders that create a work group, permission, role or agent through that
 * facade. Names from unique draw on one static counter, so repeated calls in the same JVM give
 * distinct names. The helpers names, set and describe turn results into string sets, so assertions
 * ignore order.
 */
package ir.valvirix.ldap.manager;

import ir.valvirix.ldap.manager.entity.Agent;
import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;
import ir.valvirix.ldap.manager.entity.WorkGroup;
import ir.valvirix.ldap.manager.utils.DAOFacade;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Before;
import org.junit.BeforeClass;

import standin.ActiveDirectoryStandIn;

/**
 * Starts the directory stand-in once for the test JVM, gives each test a new facade, and makes
 * the entries the tests work on, each under a name no other test uses.
 */
public abstract class DirectoryTestBase {

	/**
	 * For example, unique("group") followed by unique("role") gives group1 and role2, because all
	 * prefixes share one count.
	 */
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

	protected static String unique(String prefix) {
		return prefix + COUNTER.incrementAndGet();
	}

	protected Permission newPermission(String name) throws DataAccessException {
		Permission permission = new Permission();
		permission.setName(name);
		permission.setDescription("permission " + name);
		facade.getPermissionDAO().create(permission);
		return permission;
	}

	/**
	 * RoleDAO.create fetches each given permission by name to add the role's DN to it, so the
	 * permissions must be created before the role.
	 */
	protected Role newRole(String name, Set<WorkGroup> workGroups, Permission... permissions) throws DataAccessException {
		Role role = new Role(name);
		role.setDescription("role " + name);
		role.setWorkGroups(workGroups);
		role.setPermissions(new HashSet<Permission>(Arrays.asList(permissions)));
		facade.getRoleDAO().create(role);
		return role;
	}

	protected WorkGroup newWorkGroup(String name) throws DataAccessException {
		WorkGroup workGroup = new WorkGroup(name);
		workGroup.setDescription("group " + name);
		facade.getWorkGroupDAO().create(workGroup);
		return workGroup;
	}

	/**
	 * The fixed personal values set here are the ones AgentDAOTest expects to read back on fetch.
	 */
	protected Agent newAgent(String username, String password, WorkGroup... workGroups) throws DataAccessException {
		Agent agent = new Agent(username, password);
		agent.setFirstname("Ali");
		agent.setLastname("Rezaei");
		agent.setNationalCode("0012345678");
		agent.setOrganizationId("42");
		agent.setActive("true");
		agent.setWorkGroups(new HashSet<WorkGroup>(Arrays.asList(workGroups)));
		facade.getAgentDAO().create(agent);
		return agent;
	}

	/**
	 * Equal names collapse into one entry, so a duplicate result does not show up in a set
	 * comparison.
	 */
	protected static <T> Set<String> names(Collection<T> entities, Function<T, String> name) {
		return entities.stream().map(name).collect(Collectors.toSet());
	}

	protected static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	/** Takes out an attribute that no entry here holds, which the directory refuses. */
	protected static ModificationItem removeMissingAttribute() {
		return new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("title"));
	}

	/** Each modification as "add|remove attribute[values]", the attribute in lower case. */
	protected static Set<String> describe(ModificationItem[] mods) throws NamingException {
		Set<String> described = new HashSet<String>();
		for (ModificationItem mod : mods) {
			// Any operation other than ADD_ATTRIBUTE, REPLACE included, is written as remove;
			// removing value X from sn reads "remove sn[X]".
			described.add((mod.getModificationOp() == DirContext.ADD_ATTRIBUTE ? "add " : "remove ")
					+ mod.getAttribute().getID().toLowerCase() + Collections.list(mod.getAttribute().getAll()));
		}
		return described;
	}
}
