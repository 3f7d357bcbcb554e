/*
 * Tests the permission DAO against a live directory through the shared facade, each test storing
 * entries under unique names and then checking existence, raw attributes, fetch, find and diff.
 * Failed directory operations must surface as LdapAccessException: a duplicate create, removing an
 * absent attribute, or removing an entry twice. Diff results are compared through describe as sets
 * of "operation attribute[value]" strings, so their order does not matter.
 */
package ir.valvirix.ldap.manager.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ir.valvirix.ldap.manager.DirectoryTestBase;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Test;

public class PermissionDAOTest extends DirectoryTestBase {

	@Test
	public void createsFetchesModifiesAndRemovesAPermission() throws Exception {
		PermissionDAO dao = facade.getPermissionDAO();
		Permission permission = newPermission(unique("perm"));
		// newPermission has already stored the entry, so this create is a duplicate and must be
		// refused.
		assertTrue(dao.exists(permission));
		assertThrows(LdapAccessException.class, () -> dao.create(permission));
		// attributes reads the raw entry by DN, and its cn value is the permission name.
		assertEquals(permission.getName(), dao.attributes(permission.getDN()).get("cn").get());

		permission.setDescription("changed");
		dao.modify(permission);
		assertEquals("changed", dao.fetch(permission.getName()).getDescription());
		// Removing an attribute the entry lacks is rejected by the directory and reported, not
		// ignored.
		assertThrows(LdapAccessException.class, () -> dao.modify(permission, new ModificationItem[] {removeMissingAttribute()}));

		dao.remove(permission);
		assertFalse(dao.exists(permission));
		// A second remove of the same entry fails rather than doing nothing.
		assertThrows(LdapAccessException.class, () -> dao.remove(permission));
	}

	@Test
	public void findListsAllForStarAndTakesOtherNamesAndArgumentsLiterally() throws Exception {
		PermissionDAO dao = facade.getPermissionDAO();
		String base = unique("find");
		// The two names differ only in "*" against "y", so plain would match star's name if that
		// name were read as a pattern.
		Permission star = newPermission(base + "*x");
		Permission plain = newPermission(base + "yx");

		// containsAll rather than equality, since entries from other tests share the directory;
		// only a bare "*" lists everything.
		assertTrue(names(dao.find("*"), Permission::getName).containsAll(set(star.getName(), plain.getName())));
		// The asterisk inside a longer name is matched literally, so plain is not returned.
		assertEquals(set(star.getName()), names(dao.find(star.getName()), Permission::getName));
		// "{0}" is filled from the argument array, and the argument is matched literally too.
		assertEquals(set(plain.getName()), names(dao.find("{0}", new String[] {plain.getName()}), Permission::getName));
	}

	@Test
	public void diffRemovesAndAddsWholeAttributesAndSingleValues() throws Exception {
		PermissionDAO dao = facade.getPermissionDAO();
		Permission oldPermission = newPermission(unique("old"));
		Permission newPermission = newPermission(unique("new"));
		String role = Role.getDNForCN("somebody");
		// Only the stored entry changes here: it loses its description and gains a roles reference
		// that the newPermission object never holds.
		dao.modify(newPermission, new ModificationItem[] {
				new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("description")),
				new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("roles", role)) });
		// Brings the object's description in line with the stored entry, which now has none.
		newPermission.setDescription(null);

		// The expected "add roles" item exists only in the stored entry, so the diff of two
		// distinct stored permissions includes the second one's stored attributes.
		assertEquals(set("remove description[" + oldPermission.getDescription() + "]",
				"remove cn[" + oldPermission.getName() + "]",
				"add cn[" + newPermission.getName() + "]",
				"add roles[" + role + "]"),
				describe(dao.diff(oldPermission, newPermission)));

		// an edited copy of a stored permission is compared by its own values
		Permission edited = dao.fetch(oldPermission.getName());
		edited.setDescription("edited");
		// edited has the same name as oldPermission, so only the description differs, and the diff
		// replaces it with one remove and one add.
		assertEquals(set("remove description[" + oldPermission.getDescription() + "]", "add description[edited]"),
				describe(dao.diff(oldPermission, edited)));
		Permission missing = new Permission();
		missing.setName(unique("missing"));
		// A permission that was never stored gives a null diff, not an empty one.
		assertNull(dao.diff(oldPermission, missing));
	}
}
