/*
 * Tests the work-group DAO: a group created in memory with agents and roles is stored in one
 * create, then fetched back with every agent and each role carrying only its own permissions.
 * getPermissions gathers the permissions of all the group's roles. Role links are joined and
 * disjoined and are visible from the role's side as well. Modify, find, diff and remove follow the
 * same rules as for the other entities.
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

import java.util.Collections;
import java.util.HashSet;

import javax.naming.directory.ModificationItem;

import org.junit.Test;

public class WorkGroupDAOTest extends DirectoryTestBase {

	@Test
	public void createdGroupHoldsAllItsAgentsAndEachRoleWithItsOwnPermissions() throws Exception {
		WorkGroupDAO dao = facade.getWorkGroupDAO();
		// Each agent is created with its own password.
		Agent first = newAgent(unique("agent"), "Pass-1");
		Agent second = newAgent(unique("agent"), "Pass-2");
		Permission firstPermission = newPermission(unique("perm"));
		Permission secondPermission = newPermission(unique("perm"));
		Role firstRole = newRole(unique("role"), new HashSet<WorkGroup>(), firstPermission);
		Role secondRole = newRole(unique("role"), new HashSet<WorkGroup>(), secondPermission);

		WorkGroup workGroup = new WorkGroup(unique("group"));
		workGroup.setDescription("two agents, two roles");
		workGroup.getAgents().add(first);
		workGroup.getAgents().add(second);
		workGroup.getRoles().add(firstRole);
		workGroup.getRoles().add(secondRole);
		// A single create stores the description together with the agent and role links held on
		// the object.
		dao.create(workGroup);
		assertTrue(dao.exists(workGroup));
		assertEquals(workGroup.getDescription(), dao.attributes(workGroup.getDN()).get("description").get());

		WorkGroup fetched = dao.fetch(workGroup.getName());
		// Fetched agents report the agent's DN from getUsername.
		assertEquals(set(first.getDN(), second.getDN()), names(fetched.getAgents(), Agent::getUsername));
		assertEquals(set(firstRole.getName(), secondRole.getName()), names(fetched.getRoles(), Role::getName));
		for (Role role : fetched.getRoles()) {
			// Each role is matched to the permission it was created with, so no role may carry the
			// other role's permission.
			String own = role.getName().equals(firstRole.getName()) ? firstPermission.getName() : secondPermission.getName();
			assertEquals(set(own), names(role.getPermissions(), Permission::getName));
		}
		// getPermissions is the union over the group's roles: here the two single permissions.
		assertEquals(set(firstPermission.getName(), secondPermission.getName()),
				names(dao.getPermissions(workGroup), Permission::getName));
	}

	@Test
	public void joinsAndDisjoinsRoles() throws Exception {
		WorkGroupDAO dao = facade.getWorkGroupDAO();
		WorkGroup workGroup = newWorkGroup(unique("group"));
		Role role = newRole(unique("role"), new HashSet<WorkGroup>());

		dao.joinToRole(workGroup, Collections.singleton(role));
		// The join is visible from the role side, whose work groups report the group's DN from
		// getName.
		assertEquals(set(workGroup.getDN()), names(facade.getRoleDAO().fetch(role.getName()).getWorkGroups(), WorkGroup::getName));
		// It is also visible from the group side when fetched.
		assertEquals(set(role.getName()), names(dao.fetch(workGroup.getName()).getRoles(), Role::getName));

		dao.disjoinFromRole(workGroup, Collections.singleton(role));
		// After disjoining, the role lists no work groups at all.
		assertTrue(facade.getRoleDAO().fetch(role.getName()).getWorkGroups().isEmpty());
	}

	@Test
	public void modifiesFindsDiffsAndRemovesAGroup() throws Exception {
		WorkGroupDAO dao = facade.getWorkGroupDAO();
		WorkGroup workGroup = newWorkGroup(unique("group"));
		WorkGroup other = newWorkGroup(unique("other"));

		workGroup.setDescription("changed");
		dao.modify(workGroup);
		assertEquals("changed", dao.fetch(workGroup.getName()).getDescription());
		assertThrows(LdapAccessException.class, () -> dao.modify(workGroup, new ModificationItem[] {removeMissingAttribute()}));
		assertEquals(set(workGroup.getName()), names(dao.find(workGroup.getName()), WorkGroup::getName));
		assertEquals(set(other.getName()), names(dao.find("{0}", other.getName()), WorkGroup::getName));
		// containsAll: the check covers only these items of the diff.
		assertTrue(describe(dao.diff(workGroup, other)).containsAll(set("remove description[changed]",
				"remove cn[" + workGroup.getName() + "]", "add cn[" + other.getName() + "]")));
		WorkGroup edited = dao.fetch(workGroup.getName());
		edited.setDescription("edited");
		assertEquals(set("remove description[changed]", "add description[edited]"), describe(dao.diff(workGroup, edited)));
		// A group that was never stored gives a null diff.
		assertNull(dao.diff(workGroup, new WorkGroup(unique("missing"))));

		assertThrows(LdapAccessException.class, () -> dao.create(other));
		dao.remove(other);
		assertFalse(dao.exists(other));
		assertThrows(LdapAccessException.class, () -> dao.remove(other));
	}
}
