/*
 * Tests the role DAO against a live directory: a role linked to a work group and a permission is
 * created, then listed, found and fetched with those links. Permission links are joined and
 * disjoined in sets. Modify, diff, create and remove are checked the same way as for the other
 * entities, with failures surfacing as LdapAccessException.
 */
package ir.valvirix.ldap.manager.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.valvirix.ldap.manager.DirectoryTestBase;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;
import ir.valvirix.ldap.manager.entity.WorkGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Test;

public class RoleDAOTest extends DirectoryTestBase {

	@Test
	public void createdRoleIsListedFoundAndFetchedWithItsWorkGroupAndPermission() throws Exception {
		RoleDAO dao = facade.getRoleDAO();
		WorkGroup workGroup = newWorkGroup(unique("group"));
		Permission permission = newPermission(unique("perm"));
		Role role = newRole(unique("role"), Collections.singleton(workGroup), permission);

		assertTrue(dao.exists(role));
		assertEquals(role.getDescription(), dao.attributes(role.getDN()).get("description").get());
		// contains rather than equality, since the "*" listing also holds other tests' roles.
		assertTrue(names(dao.find("*"), Role::getName).contains(role.getName()));
		assertEquals(set(role.getName()), names(dao.find(role.getName()), Role::getName));
		// Unlike the permission DAO, find here takes the "{0}" argument as a plain String.
		assertEquals(set(role.getName()), names(dao.find("{0}", role.getName()), Role::getName));

		Role fetched = dao.fetch(role.getName());
		// A fetched role's work groups report the group's DN from getName, not its bare name.
		assertEquals(set(workGroup.getDN()), names(fetched.getWorkGroups(), WorkGroup::getName));
		assertEquals(set(permission.getName()), names(fetched.getPermissions(), Permission::getName));
	}

	@Test
	public void joinsAndDisjoinsPermissions() throws Exception {
		RoleDAO dao = facade.getRoleDAO();
		Permission first = newPermission(unique("perm"));
		Permission second = newPermission(unique("perm"));
		Permission third = newPermission(unique("perm"));
		Role role = newRole(unique("role"), new HashSet<WorkGroup>(), first);

		Set<Permission> more = new HashSet<Permission>();
		more.add(second);
		more.add(third);
		// Joining adds links without dropping the existing one, so all three permissions follow.
		dao.joinToPermission(role, more);
		assertEquals(set(first.getName(), second.getName(), third.getName()),
				names(dao.getPermissionsFromRole(role.getName()), Permission::getName));

		// Disjoining removes only the given permission and keeps first and third.
		dao.disjoinFromPermission(role, Collections.singleton(second));
		assertEquals(set(first.getName(), third.getName()),
				names(dao.getPermissionsFromRole(role.getName()), Permission::getName));
	}

	@Test
	public void modifiesDiffsAndRemovesARole() throws Exception {
		RoleDAO dao = facade.getRoleDAO();
		Role role = newRole(unique("role"), new HashSet<WorkGroup>());
		Role other = newRole(unique("other"), new HashSet<WorkGroup>());

		// The single-item form of modify, replacing description in place.
		dao.modify(role, new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("description", "changed")));
		assertEquals("changed", dao.fetch(role.getName()).getDescription());
		assertThrows(LdapAccessException.class, () -> dao.modify(role, removeMissingAttribute()));
		// Two distinct stored roles differ in description and cn, and each value appears as a
		// whole remove plus a whole add.
		assertEquals(set("remove description[changed]", "add description[" + other.getDescription() + "]",
				"remove cn[" + role.getName() + "]", "add cn[" + other.getName() + "]"),
				describe(dao.diff(role, other)));
		Role edited = dao.fetch(role.getName());
		edited.setDescription("edited");
		// A fetched copy of the same role differs only in its unsaved description.
		assertEquals(set("remove description[changed]", "add description[edited]"), describe(dao.diff(role, edited)));

		// The role is still stored, so creating it again fails as a duplicate.
		assertThrows(LdapAccessException.class, () -> dao.create(role));
		dao.remove(role);
		assertFalse(dao.exists(role));
		assertThrows(LdapAccessException.class, () -> dao.remove(role));
	}
}
