/*
 * Tests the unit DAO, where units form a tree through a parent link. Fetch and find return a unit
 * with its children, each child carrying its own children. Filter characters in names are matched
 * literally, both single-item and array modify forms are checked, and a unit that was never stored
 * gives a null diff.
 */
package ir.valvirix.ldap.manager.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ir.valvirix.ldap.manager.DirectoryTestBase;
import ir.valvirix.ldap.manager.entity.Unit;

import java.util.List;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.Test;

public class UnitDAOTest extends DirectoryTestBase {

	/**
	 * Creates and stores a unit described as "unit " plus its name under the given parent; a null
	 * parent makes a top-level unit.
	 */
	private Unit newUnit(String name, Unit parent) throws Exception {
		Unit unit = new Unit(name);
		unit.setDescription("unit " + name);
		unit.setParent(parent);
		facade.getUnitDAO().create(unit);
		return unit;
	}

	@Test
	public void fetchGivesChildUnitsWithTheirOwnChildren() throws Exception {
		UnitDAO dao = facade.getUnitDAO();
		// The parent is given only by the name "CBI" and is not created here.
		Unit root = newUnit(unique("root"), new Unit("CBI"));
		Unit child = newUnit(unique("child"), root);
		Unit grandChild = newUnit(unique("grandChild"), child);
		assertTrue(dao.exists(grandChild));
		assertEquals(child.getDescription(), dao.attributes(child.getDN()).get("description").get());

		Unit fetched = dao.fetch(root.getName());
		// Only the direct child is listed at this level; the grandchild hangs under the child.
		assertEquals(1, fetched.getChildren().size());
		Unit fetchedChild = fetched.getChildren().iterator().next();
		assertEquals(child.getName(), fetchedChild.getName());
		// The child's parent is the very fetched object, not a separate copy.
		assertSame(fetched, fetchedChild.getParent());
		assertEquals(set(grandChild.getName()), names(fetchedChild.getChildren(), Unit::getName));

		// a top-level unit, and a member that names no unit
		Unit top = newUnit(unique("top"), null);
		// The member value names a DN with no entry; fetch skips it and reports no children.
		dao.modify(top, new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", Unit.getDNForCN(unique("removed")))));
		assertTrue(dao.fetch(top.getName()).getChildren().isEmpty());
	}

	@Test
	public void findGivesChildUnitsAndTakesFilterCharactersAndArguments() throws Exception {
		UnitDAO dao = facade.getUnitDAO();
		// The parentheses are filter characters, and find still matches the name literally,
		// returning exactly one unit.
		Unit parent = newUnit(unique("parent(x)"), new Unit("CBI"));
		Unit child = newUnit(unique("child"), parent);

		List<Unit> found = dao.find(parent.getName());
		assertEquals(1, found.size());
		// Children of a unit returned by find report their DN from getName, whereas children from
		// fetch report the bare name.
		assertEquals(set(child.getDN()), names(found.get(0).getChildren(), Unit::getName));
		assertEquals(set(child.getName()), names(dao.find("{0}", child.getName()), Unit::getName));
	}

	@Test
	public void modifiesDiffsAndRemovesAUnit() throws Exception {
		UnitDAO dao = facade.getUnitDAO();
		Unit unit = newUnit(unique("unit"), new Unit("CBI"));
		Unit other = newUnit(unique("other"), new Unit("CBI"));

		unit.setDescription("changed");
		dao.modify(unit);
		assertEquals("changed", dao.fetch(unit.getName()).getDescription());
		assertThrows(LdapAccessException.class, () -> dao.modify(unit, removeMissingAttribute()));
		assertThrows(LdapAccessException.class, () -> dao.modify(unit, new ModificationItem[] {removeMissingAttribute()}));
		// containsAll: the check covers only these items of the diff, not all of it.
		assertTrue(describe(dao.diff(unit, other)).containsAll(set("remove description[changed]",
				"add description[" + other.getDescription() + "]", "add cn[" + other.getName() + "]")));
		Unit edited = dao.fetch(unit.getName());
		edited.setDescription("edited");
		assertEquals(set("remove description[changed]", "add description[edited]"), describe(dao.diff(unit, edited)));
		// A unit that was never stored gives a null diff.
		assertNull(dao.diff(unit, new Unit(unique("missing"))));

		assertThrows(LdapAccessException.class, () -> dao.create(other));
		dao.remove(other);
		assertFalse(dao.exists(other));
		assertThrows(LdapAccessException.class, () -> dao.remove(other));
	}
}
