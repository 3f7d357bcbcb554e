/*
 * Reads and writes unit entries in an LDAP directory through one DirContext that is opened when
 * the object is constructed. fetch accepts a name or a DN, reads cn, description and member, and
 * loads each member recursively as a child unit. find formats escaped arguments into a DN query
 * and turns one-level search results into units whose children are built from member DNs alone.
 * create adds an entry under Unit.SUFFIX and then puts its DN into the parent's member attribute
 * through modify, and diff builds the add and remove items that modify applies. Read paths print
 * directory errors and return null or false, while create, remove, modify and search wrap them in
 * LdapAccessException.
 */
package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Unit;
import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.naming.ldap.SortControl;

import org.apache.commons.lang.StringUtils;

public class UnitDAO implements BaseUnitDAO {

	/**
	 * Taken from a new LdapConnection when the instance is built and shared by every method here,
	 * so all reads and writes of one instance go through the same context.
	 */
	private DirContext ctx = new LdapConnection().getCtx();

	/**
	 * The product is 900000, which is fifteen minutes when counted in milliseconds.
	 */
	public static final long AD_MAX_CON_IDEL_TIME = 1000 * 60 * 15;

	public static final SearchControls NAME_ONE_LEVEL_SEARCH_CONTROL;
	/**
	 * No returning attributes are set on this one, so JNDI returns every attribute of each entry.
	 * find needs that to read cn, description and member, while the two public controls return
	 * only "name".
	 */
	private static final SearchControls ONE_LEVEL_SEARCH_CONTROL;
	public static final SearchControls SUBTREE_LEVEL_SEARCH_CONTROL;
	static {
		String[] nameReturnedAtts = { "name" };
		NAME_ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
		NAME_ONE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		NAME_ONE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);
		SUBTREE_LEVEL_SEARCH_CONTROL = new SearchControls();
		SUBTREE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.SUBTREE_SCOPE);
		SUBTREE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);
		ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
		ONE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	}


	/**
	 * An entry counts as present only when lookup yields a non-null object. Any NamingException,
	 * whether from an absent entry or a failed connection, gives false, so callers cannot tell the
	 * two apart.
	 */
	@Override
	public boolean exists(Unit entity) throws DataAccessException {
		if (entity == null) {
			return false;
		}
		try {
			if (ctx.lookup(entity.getDN()) == null) {
				return false;
			}
		} catch (javax.naming.NamingException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public Attributes attributes(String dn) throws DataAccessException {
		if (dn == null) {
			return null;
		}
		try {
			return ctx.getAttributes(dn);
		} catch (javax.naming.NamingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A value that Unit.isDN rejects is turned into a DN by Unit.getDNForCN first. Only the first
	 * value of cn and description is kept. Each member value is passed back into fetch, so the
	 * whole member tree below the entry is read depth-first with one directory read per entry. An
	 * error on the top entry returns null.
	 */
	@Override
	public Unit fetch(String dn) throws DataAccessException {
		if (dn == null) {
			return null;
		}
		Unit unit = null;
		if (!Unit.isDN(dn)) {
			dn = Unit.getDNForCN(dn);
		}
		try {
			unit = new Unit();
			Attributes attribs = ctx.getAttributes(dn);
			Attribute attrib = attribs.get("cn");

			if (attrib != null) {
				unit.setName((String) attrib.get(0));
			}
			attrib = attribs.get("description");
			if (attrib != null) {
				unit.setDescription((String) attrib.get(0));
			}
			attrib = attribs.get("member");
			if (attrib != null) {
				Set<Unit> units = new HashSet<Unit>();
				NamingEnumeration<String> e = (NamingEnumeration<String>) attrib.getAll();
				while (e.hasMoreElements()) {
					String val = e.next();
					Unit childUnit = fetch(val);
					// a member that cannot be read, such as a removed unit, is no child
					if (childUnit != null) {
						childUnit.setParent(unit);
						units.add(childUnit);
					}
				}
				unit.setChildren(units);
			}
		} catch (javax.naming.NamingException e) {
			e.printStackTrace();
			return null;
		}
		return unit;
	}

	@Override
	public void create(Unit entity) throws DataAccessException {
		if (entity == null) {
			return;
		}
		// The true argument makes attribute IDs case-insensitive, so "cn" and "CN" refer to the
		// same attribute.
		Attributes attribs = new BasicAttributes(true);
		attribs.put("objectClass",
				ConfigurationLoader.getProperty("schema.unit.objectClass"));
		attribs.put("cn", entity.getName());
		attribs.put("name", entity.getName());
		attribs.put("description", entity.getDescription());

		try {

			// Rdn.escapeValue protects special characters in the name. For example "Sales, East"
			// becomes "Sales\, East", so the comma is not read as a second RDN.
			ctx.createSubcontext("CN=" + Rdn.escapeValue(entity.getName()) + ','
					+ Unit.SUFFIX, attribs);

			// register the new unit as a member of its parent
			ModificationItem mod = new  ModificationItem(DirContext.ADD_ATTRIBUTE,
					new BasicAttribute("member", Unit.getDNForCN(entity.getName())));
			// This runs only if the entry was created, because both steps share one try block. The
			// parent is found again by name rather than taken from the entity; a top-level unit
			// has none.
			if (entity.getParent() != null) {
				// If the parent entry cannot be read, fetch returns null and modify returns
				// without changing anything, so the new entry stays without a parent link.
				modify(fetch(Unit.getDNForCN(entity.getParent().getName())), mod);
			}

		} catch (javax.naming.NamingException e) {
			throw new LdapAccessException("Cannot create entity.", e);
		}

	}

	/**
	 * Existence is checked first so that a missing entry gets its own message. Errors from the
	 * delete itself, such as the directory refusing it, are wrapped separately.
	 */
	@Override
	public void remove(Unit entity) throws DataAccessException {
		if (entity == null) {
			return;
		}
		if (exists(entity) == false) {
			throw new LdapAccessException("The specified entity does not exist.");
		}
		try {
			ctx.destroySubcontext(entity.getDN());
		} catch (NamingException ne) {
			throw new LdapAccessException("Cannot remove entity.", ne);
		}
	}

	/**
	 * Sends one modification item as a one-element array. The two subclasses must be caught before
	 * NamingException, because Java rejects a catch that an earlier, broader catch makes
	 * unreachable.
	 */
	public void modify(Unit entity, ModificationItem  mod) throws DataAccessException {
		if (entity == null || mod == null) {
			return;
		}
		String dn = entity.getDN();
		if (dn == null) {
			return;
		}
		List<ModificationItem > directMods = new ArrayList<>();

		directMods.add(mod);

		if (directMods.size() > 0) {
			try {
				ctx.modifyAttributes(dn, directMods.toArray(new ModificationItem[directMods.size()]));
			} catch (NoSuchAttributeException nsae) {
				throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
			} catch (InvalidAttributeValueException iave) {
				throw new LdapAccessException("Invalid Attribute Value", iave);
			} catch (NamingException ne) {
				throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
			}
		}
	}

	/**
	 * The items are sent in one modifyAttributes call, so LDAP applies them together as a single
	 * modify request. An empty or null array returns without contacting the directory.
	 */
	@Override
	public void modify(Unit entity, ModificationItem[] mods) throws DataAccessException {
		if (entity == null || mods == null || mods.length == 0) {
			return;
		}
		String dn = entity.getDN();
		if (dn == null) {
			return;
		}
		List<ModificationItem> directMods = new ArrayList<>();

		for (ModificationItem mod : mods) {
			directMods.add(mod);
		}

		if (directMods.size() > 0) {
			try {
				ctx.modifyAttributes(dn, directMods.toArray(
						new ModificationItem[directMods.size()]));
			} catch (NoSuchAttributeException nsae) {
				throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
			} catch (InvalidAttributeValueException iave) {
				throw new LdapAccessException("Invalid Attribute Value", iave);
			} catch (NamingException ne) {
				throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
			}
		}
	}


	/**
	 * Builds a single REPLACE item for description from the entity and writes only that attribute.
	 * Every other attribute of the entry is left as stored.
	 */
	public void modify(Unit entity) throws DataAccessException {
		ModificationItem[] mods = new ModificationItem[1];
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				new BasicAttribute("description", entity.getDescription()));
		if (entity == null || mods == null || mods.length == 0) {
			return;
		}
		String dn = entity.getDN();
		if (dn == null) {
			return;
		}
		List<ModificationItem> directMods = new ArrayList<>();

		for (ModificationItem mod : mods) {
			directMods.add(mod);
		}

		if (directMods.size() > 0) {
			try {
				ctx.modifyAttributes(dn,
						directMods.toArray(new ModificationItem[directMods.size()]));
			} catch (NoSuchAttributeException nsae) {
				throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
			} catch (InvalidAttributeValueException iave) {
				throw new LdapAccessException("Invalid Attribute Value", iave);
			} catch (NamingException ne) {
				throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
			}
		}
	}

	/**
	 * Both entries are read from the directory, and only description is taken from newEntity
	 * itself. When both units share one DN, the two sets match except for description, so the
	 * result holds at most the description changes.
	 */
	@Override
	public ModificationItem[] diff(Unit oldEntity, Unit newEntity) {
		if (oldEntity == null || newEntity == null) {
			System.out.println("Canno get diff while entities are null.");
			return null;
		}
		Attributes oldAttributes = null;
		Attributes newAttributes = null;
		try {
			oldAttributes = ctx.getAttributes(oldEntity.getDN());
			newAttributes = ctx.getAttributes(newEntity.getDN());
			// the new unit's own description stands in for the stored one
			LdapConnection.putValue(newAttributes, "description", newEntity.getDescription());
		} catch (javax.naming.NamingException e) {
			e.printStackTrace();
			return null;
		}

		List<ModificationItem> directMods = new ArrayList<>();
		NamingEnumeration<? extends Attribute> oldEnumeration = oldAttributes.getAll();
		try {
			while (oldEnumeration.hasMoreElements()) {
				Attribute attrib = oldEnumeration.next();
				// Removing the matched attribute from the new set means the loop after this one
				// sees only attributes that the old entry lacks.
				Attribute newAttrib = newAttributes.remove(attrib.getID());
				if (newAttrib == null) {
					ModificationItem mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrib);

					directMods.add(mod);

				} else {
					// check for each value
					String id = attrib.getID();
					List<String> newValues = new ArrayList<>(newAttrib.size());
					NamingEnumeration internal = newAttrib.getAll();
					while (internal.hasMoreElements()) {
						newValues.add((String) internal.nextElement());
					}
					internal = attrib.getAll();
					while (internal.hasMoreElements()) {
						String obj = (String) internal.nextElement();
						// List.remove drops one occurrence only, so each old value consumes at
						// most one matching new value.
						if(newValues.remove(obj)) {
							continue;
						}
						BasicAttribute basic = new BasicAttribute(id, obj);
						ModificationItem mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, basic);
						directMods.add(mod);
					}
					for(String s: newValues) {
						BasicAttribute basic = new BasicAttribute(id, s);
						ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, basic);
						directMods.add(mod);
					}
				}
			}

			// Whatever is left exists only on the new entry and is added whole.
			NamingEnumeration<? extends Attribute> newEnumeration = newAttributes.getAll();
			while (newEnumeration.hasMoreElements()) {
				Attribute newAttrib = newEnumeration.next();
				ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, newAttrib);
				directMods.add(mod);
			}

		} catch (NamingException ne) {
			ne.printStackTrace();
			return null;
		}
		return directMods.toArray(new ModificationItem[directMods.size()]);
	}

	@Override
	public List<Unit> find(String query) throws DataAccessException {
		return find(query, null, (String[]) null);
	}

	@Override
	public List<Unit> find(String query, String... args) throws DataAccessException {
		return find(query, null, args);
	}

	/**
	 * A query that is not a DN is converted first, and then MessageFormat fills its {0}, {1}
	 * placeholders with RDN-escaped arguments. For example "CN={0},OU=x" with the argument "a+b"
	 * becomes "CN=a\+b,OU=x". MessageFormat also treats single quotes in the pattern as quoting.
	 */
	@Override
	public List<Unit> find(String query, SortControl sortControl, String... args)
			throws DataAccessException {
		Unit unit = null;
		if (!Unit.isDN(query)) {
			query = Unit.getDNForCN(query);
		}
		if (query != null && args != null && args.length > 0) {
			Object[] escapedArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				escapedArgs[i] = args[i] == null ? null : Rdn.escapeValue(args[i]);
			}
			query = MessageFormat.format(query, escapedArgs);
		}
		ArrayList<Attributes> results = search(query);
		if (results == null || results.size() == 0) {
			return Collections.emptyList();
		}
		ArrayList<Unit> list = new ArrayList<Unit>(results.size());
		for (Attributes attribs : results) {
			// An entry without attributes is skipped, so the list can be shorter than the search
			// result.
			if (attribs == null || attribs.size() == 0) {
				System.out.println("Entity has no attributes. bypass it.");
				continue;
			}
			try {
				unit = new Unit();
				Attribute attrib = attribs.get("cn");

				if (attrib != null) {
					unit.setName((String) attrib.get(0));
				}
				attrib = attribs.get("description");
				if (attrib != null) {
					unit.setDescription((String) attrib.get(0));
				}
				// Like fetch, this reads "member", but builds each child from its DN without a
				// directory lookup.
				attrib = attribs.get("member");
				if (attrib != null) {
					Set<Unit> units = new HashSet<Unit>();
					NamingEnumeration<String> e = (NamingEnumeration<String>) attrib.getAll();
					while (e.hasMoreElements()) {
						String val = e.next();
						Unit childUnit = new Unit(val);
						childUnit.setParent(unit);
						units.add(childUnit);
					}
					unit.setChildren(units);
				}
			} catch (javax.naming.NamingException e) {
				e.printStackTrace();
			}
			list.add(unit);
		}
		return list;
	}

	/**
	 * For "CN=Sales,OU=Units,DC=ex,DC=com" the base becomes "OU=Units,DC=ex,DC=com" and the filter
	 * becomes "(&(objectClass=X)(CN=Sales))", where X is the configured class. For a blank query
	 * the query itself is the base and only the objectClass test applies.
	 */
	private ArrayList<Attributes> search(String query) throws LdapAccessException {
		StringBuffer completeFilter = new StringBuffer("(objectClass=")
				.append(ConfigurationLoader.getProperty("schema.unit.objectClass"))
				.append(')');

		String base = query;
		// the first RDN of the query narrows the filter, the rest is the search base
		if (StringUtils.isNotBlank(query)) {
			LdapName name;
			try {
				name = new LdapName(query);
			} catch (InvalidNameException ine) {
				throw new LdapAccessException("Invalid DN = " + query, ine);
			}
			// LdapName numbers its RDNs from the right, so index size-1 is the leftmost RDN. The
			// prefix of size-1 is every RDN to its right.
			Rdn first = name.getRdn(name.size() - 1);
			base = name.getPrefix(name.size() - 1).toString();
			// The "(&" placed in front is closed by the second of the two parentheses appended
			// below.
			completeFilter.insert(0, "(&");
			completeFilter.append('(')
				.append(first.getType())
				.append('=')
				.append(escapeFilterValue(String.valueOf(first.getValue())))
			.append("))");
		}
		return this.search(base, completeFilter.toString(), ONE_LEVEL_SEARCH_CONTROL);

	}

	/**
	 * Replaces the characters that are special in LDAP search filters with backslash and two hex
	 * digits, as RFC 4515 requires. For example "a*b" becomes "a\2ab". Each character is handled
	 * once, so a backslash that is produced is never escaped again.
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Collects the attribute set of each result in the order the directory returns them. An empty
	 * result gives an empty list, never null, and any NamingException, including one during
	 * iteration, is wrapped.
	 */
	public final ArrayList<Attributes> search(String subContext, String filter,
			SearchControls controls) throws LdapAccessException {
		ArrayList<Attributes> ret = new ArrayList<>();
		try {
			System.out.println("Search entities, subContext : " + subContext
					+ ", filter : " + filter);
			NamingEnumeration<SearchResult> results = this.ctx.search(subContext,
					filter, controls);
			while (results.hasMoreElements()) {
				SearchResult result = results.next();
				ret.add(result.getAttributes());
			}
			System.out.println("Result found #" + ret.size() + " entities");
			return ret;
		} catch (NamingException ne) {
			throw new LdapAccessException("Cannot searchجستجو انجام نشد", ne);
		}
	}
}
