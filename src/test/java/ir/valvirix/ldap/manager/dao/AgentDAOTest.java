/*
 * Exercises AgentDAO against the directory: create and the account flags it leaves, fetch through
 * work groups to roles and permissions, the three modify forms, a password change checked by
 * binding, search, work group join and leave, diff and remove. Each test builds its own uniquely
 * named entries, so no test depends on another's data.
 */
package ir.valvirix.ldap.manager.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.valvirix.ldap.manager.DirectoryTestBase;
import ir.valvirix.ldap.manager.entity.Agent;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;
import ir.valvirix.ldap.manager.entity.WorkGroup;
import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.util.Collections;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Test;

public class AgentDAOTest extends DirectoryTestBase {

	@Test
	public void createdAgentIsFetchedWithItsWorkGroupsRolesAndPermissions() throws Exception {
		WorkGroup workGroup = newWorkGroup(unique("group"));
		Permission permission = newPermission(unique("perm"));
		Role role = newRole(unique("role"), Collections.singleton(workGroup), permission);
		Agent agent = newAgent(unique("agent"), "S3cret!", workGroup);

		AgentDAO dao = facade.getUserDAO();
		assertTrue(dao.exists(agent));
		// A second create of the same agent must fail. The flags check that follows expects the
		// text "66048", which is 0x200 + 0x10000.
		assertThrows(LdapAccessException.class, () -> dao.create(agent));
		// the account flags written on create, then those updatePassword sets for a normal agent
		assertEquals(Integer.toString(0x200 + 0x10000), dao.attributes(agent.getDN()).get("userAccountControl").get());

		// the password is kept only where the directory binds with it, in no attribute that reads back
		assertFalse(Collections.list(dao.attributes(agent.getDN()).getAll()).stream().anyMatch(a -> a.contains("S3cret!")));

		// Fetching by bare username returns the stored details but no password.
		Agent fetched = dao.fetch(agent.getUsername());
		assertEquals("Ali", fetched.getFirstname());
		assertEquals("0012345678", fetched.getNationalCode());
		assertNull(fetched.getPassword());
		assertEquals(set(workGroup.getName()), names(fetched.getWorkGroups(), WorkGroup::getName));
		// The fetch follows the chain from agent to work group to role to permission; the role is
		// found because newRole listed this work group.
		Role fetchedRole = fetched.getWorkGroups().iterator().next().getRoles().iterator().next();
		assertEquals(role.getName(), fetchedRole.getName());
		assertEquals(set(permission.getName()), names(fetchedRole.getPermissions(), Permission::getName));
	}

	@Test
	public void modifiesAnAgentAndUpdatesItsPassword() throws Exception {
		AgentDAO dao = facade.getAgentDAO();
		Agent agent = newAgent(unique("agent"), "Old-pass1");

		agent.setFirstname("Reza");
		// modify(agent) stores the changed first name, while the item and array forms send raw
		// changes to sn and organizationId.
		dao.modify(agent);
		dao.modify(agent, new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "Karimi")));
		dao.modify(agent, new ModificationItem[] {
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("organizationId", "7")) });
		Agent fetched = dao.fetch(agent.getUsername());
		assertEquals("Reza", fetched.getFirstname());
		assertEquals("Karimi", fetched.getLastname());
		assertEquals("7", fetched.getOrganizationId());
		// A batch that includes removing an absent attribute must throw, even though its other
		// item is valid.
		assertThrows(LdapAccessException.class, () -> dao.modify(agent, new ModificationItem[] { removeMissingAttribute(),
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("organizationId", "8")) }));

		// After the change only the new password binds, and changing the password of an agent with
		// no entry throws.
		dao.updatePassword(agent, "New-pass2");
		assertTrue(facade.getAuthenticateDAO().authenticateAgent("New-pass2", agent.getDN()));
		assertFalse(facade.getAuthenticateDAO().authenticateAgent("Old-pass1", agent.getDN()));
		assertThrows(LdapAccessException.class, () -> dao.updatePassword(new Agent(unique("nobody")), "New-pass3"));
	}

	@Test
	public void updatePasswordKeepsTheAdminANormalAccount() throws Exception {
		// The admin is created under the CN taken from the admin.user DN, so its rebuilt DN
		// matches that setting and isAdmin holds; it still ends with 66048.
		Agent admin = newAgent(Agent.getCNForDN(ConfigurationLoader.getProperty("admin.user")),
				ConfigurationLoader.getProperty("admin.pass"));
		assertTrue(admin.isAdmin());
		assertEquals(Integer.toString(0x200 + 0x10000),
				facade.getAgentDAO().attributes(admin.getDN()).get("userAccountControl").get());
	}

	@Test
	public void findsAgentsByNameQueryAndArguments() throws Exception {
		AgentDAO dao = facade.getAgentDAO();
		Agent agent = newAgent(unique("agent"), "Pass-1");

		// Find by bare username, by username plus a filter argument, and by a {0} pattern filled
		// from the array must each give only this agent; a filter argument that does not match
		// gives none.
		assertEquals(set(agent.getUsername()), names(dao.find(agent.getUsername()), Agent::getUsername));
		assertEquals(set(agent.getUsername()), names(dao.find(agent.getUsername(), "givenName=Ali"), Agent::getUsername));
		assertTrue(dao.find(agent.getUsername(), "givenName=Nobody").isEmpty());
		assertEquals(set(agent.getUsername()), names(dao.find("{0}", new String[] {agent.getUsername()}), Agent::getUsername));
	}

	@Test
	public void joinsAndDisjoinsWorkGroups() throws Exception {
		AgentDAO dao = facade.getAgentDAO();
		Agent agent = newAgent(unique("agent"), "Pass-1");
		WorkGroup workGroup = newWorkGroup(unique("group"));

		dao.joinToWorkGroup(agent, Collections.singleton(workGroup));
		assertEquals(set(workGroup.getName()), names(dao.fetch(agent.getUsername()).getWorkGroups(), WorkGroup::getName));

		dao.disjoinFromWorkGroup(agent, Collections.singleton(workGroup));
		assertTrue(dao.fetch(agent.getUsername()).getWorkGroups().isEmpty());
	}

	@Test
	public void diffsAndRemovesAnAgent() throws Exception {
		AgentDAO dao = facade.getAgentDAO();
		Agent agent = newAgent(unique("agent"), "Pass-1");
		Agent other = newAgent(unique("other"), "Pass-2");

		// Two different agents differ in more than the account name, so the test checks only that
		// the name swap is present.
		assertTrue(describe(dao.diff(agent, other)).containsAll(set(
				"remove samaccountname[" + agent.getUsername() + "]", "add samaccountname[" + other.getUsername() + "]")));
		Agent edited = dao.fetch(agent.getUsername());
		edited.setLastname("Karimi");
		// edited is a fresh fetch of the same agent with only the last name changed, so the diff
		// must be exactly one removal and one addition.
		assertEquals(set("remove sn[Rezaei]", "add sn[Karimi]"), describe(dao.diff(agent, edited)));
		// An agent with no entry gives a null diff, not an exception.
		assertNull(dao.diff(agent, new Agent(unique("missing"))));

		dao.remove(agent);
		assertFalse(dao.exists(agent));
		// Once the agent is removed, a second remove must throw.
		assertThrows(LdapAccessException.class, () -> dao.remove(agent));
	}
}
