package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;
import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import javax.naming.ldap.SortControl;

import org.apache.commons.lang.StringUtils;

/**
 * Implements {@link BasePermissionDAO} methods. It's the persistence layer for
 * permission LDAP entity.
 */
public class PermissionDAO implements BasePermissionDAO {
	
	/**
	 * Each DAO instance opens its own LdapConnection.
	 */
	private DirContext ctx = new LdapConnection().getCtx();
	/**
     * 15 minutes
     */
    public static final long AD_MAX_CON_IDEL_TIME = 15 * 60 * 1000;
    /**
     * Search Controls which is used for search the LDAP using specific
     * {@link SearchControls#ONELEVEL_SCOPE} and returns only 'name' attribute
     */
    public static final SearchControls NAME_ONE_LEVEL_SEARCH_CONTROL;
    /**
     * Search Controls which is used for search the LDAP using specific
     * {@link SearchControls#ONELEVEL_SCOPE}
     */
    private static final SearchControls ONE_LEVEL_SEARCH_CONTROL;
    /**
     * Search Controls which is used for search the LDAP using specific
     * {@link SearchControls#SUBTREE_SCOPE} and returns only 'name' attribute
     */
    public static final SearchControls SUBTREE_LEVEL_SEARCH_CONTROL;

    static {
        // The three controls are shared static instances; changing one changes every search that
        // uses it.
        String[] nameReturnedAtts = {"name"};
        NAME_ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
        NAME_ONE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        NAME_ONE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);

        SUBTREE_LEVEL_SEARCH_CONTROL = new SearchControls();
        SUBTREE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.SUBTREE_SCOPE);
        SUBTREE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);

        ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
        // No returning attributes are set, so all attributes come back, which find needs for cn,
        // description and roles.
        ONE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.ONELEVEL_SCOPE);

    }

    /**
     * Check if entity exists in ldap server.
     *
     * @param entity as type {@link Permission}
     * @return true if the entity exists in the LDAP directory.
     * @throws DataAccessException
     */
    @Override
    public boolean exists(Permission entity) throws DataAccessException {
        // A null entity, and any NamingException from the lookup, both read as "does not exist".
        if (entity == null) {
            return false;
        }
        try {
			if (ctx.lookup(entity.getDN()) == null) {
			    return false;
			}
			return true;
		} catch (NamingException e) {
			e.printStackTrace();
		}
        return false;
    }

    /**
     * find an entity in ldap server. give dn of the entity and this method
     * will get the attributes of the permission.
     *
     * @param dn - The DN of required entity
     * @return An {@link Attributes} of the entity with the given DN.
     * @throws DataAccessException
     */
    @Override
    public Attributes attributes(String dn) throws DataAccessException {
        // A null DN and any lookup failure both give null.
        if (dn == null) {
            return null;
        }
        try {
			return ctx.getAttributes(dn);
		} catch (NamingException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * find and fetch an entity in ldap server. give dn or cn of the entity and
     * this method will get the attributes of the permission and create a
     * {@link Permission} object.
     *
     * @param dn - The DN of required entity
     * @return A {@link Permission} object of the fetched persistent entity
     * @throws DataAccessException
     */
    @Override
    public Permission fetch(String dn) throws DataAccessException {
        if (dn == null) {
            return null;
        }

        Permission permission = null;

        // A bare CN is expanded to a full DN before the lookup.
        if (!Permission.isDN(dn)) {
            dn = Permission.getDNForCN(dn);
        }
        try {
			permission = new Permission();
			Attributes attribs = ctx.getAttributes(dn);
			Attribute attrib;

			// Only the first value of cn and description is kept; every roles value becomes one
			// Role.
			attrib = attribs.get("cn");
			if (attrib != null) {
			    permission.setName((String) attrib.get(0));
			}
			attrib = attribs.get("description");
			if (attrib != null) {
			    permission.setDescription((String) attrib.get(0));
			}
		
			attrib = attribs.get("roles");
			if (attrib != null) {
				Set<Role> roles = new HashSet<Role>();
				for (NamingEnumeration e = attrib.getAll(); e.hasMoreElements();) {
					String val = (String) e.next();
					roles.add(new Role(val));
				}
				permission.setRoles(roles);
			}
			return permission;
        } catch (NamingException e) {
			e.printStackTrace();
		}
        // Reached only on NamingException, so null covers both a missing entry and a server error.
        return null;
    }

    @Override
    public void create(Permission entity) throws DataAccessException {
        // Create attributes to be associated with the new permission
        if (entity == null) {
            return;
        }
        // Ignoring case makes "CN" and "cn" the same attribute key.
        Attributes attribs = new BasicAttributes(true); // Case ignore

        // create the object classes to be assigned
        attribs.put("objectClass", ConfigurationLoader.getProperty("schema.permission.objectClass"));
        attribs.put("cn", entity.getName());
        attribs.put("description", entity.getDescription());
        try {
			// The entry is placed at CN=<name>,<Permission.SUFFIX>.
			ctx.createSubcontext("CN=" + entity.getName() + ',' + Permission.SUFFIX , attribs);
		} catch (NamingException e) {
			throw new LdapAccessException("Cannot create entity.", e);
		}
    }

    
    @Override
    public void remove(Permission entity) throws DataAccessException {
        if (entity == null) {
            return;
        }
        // Since exists turns any lookup error into false, a server error also surfaces here as a
        // missing entity.
        if (!exists(entity)) {
            throw new LdapAccessException("The specified entity does not exist.");
        }
        try {
        	ctx.destroySubcontext(entity.getDN());
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot remove entity.", ne);
        }
    }

    /**
     * modify the entity in the ldap server.
     *
     * @param entity which contains attributes
     * @param mod modify it in the ldap server by {@link ModificationItem}
     * @throws DataAccessException
     */
    public void modify(Permission entity, ModificationItem mod) throws DataAccessException {
        if (entity == null || mod == null) {
            return;
        }
        String dn = entity.getDN();
        if (dn == null) {
            return;
        }
        List<ModificationItem> directMods = new ArrayList<>();
        directMods.add(mod);
        if (directMods.size() > 0) {
            try {
            	
                ctx.modifyAttributes(dn, directMods.toArray(new ModificationItem[directMods.size()]));
            } catch (NoSuchAttributeException nsae) {
                throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
            } catch (InvalidAttributeValueException iave) {
                throw new LdapAccessException("Invalid Attribute Value", iave);
            }catch (NamingException ne) {
                throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
            }
        }
    }
    
    
    /**
     * modify the entity in the ldap server.
     *
     * @param entity which contains attributes
     * @param mods modify it in the ldap server by {@link ModificationItem}s
     * @throws DataAccessException
     */
    @Override
    public void modify(Permission entity, ModificationItem[] mods) throws DataAccessException {
        if (entity == null || mods == null || mods.length==0) {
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
                // All items go in one LDAP modify request, applied in array order; the server
                // applies all of them or none.
                ctx.modifyAttributes(dn, directMods.toArray(new ModificationItem[directMods.size()]));
            } catch (NoSuchAttributeException nsae) {
                throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
            } catch (InvalidAttributeValueException iave) {
                throw new LdapAccessException("Invalid Attribute Value", iave);
            }catch (NamingException ne) {
                throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
            }
        }
    }
    
    
    public void modify(Permission entity) throws DataAccessException {
        
    	if (entity == null) {
            return;
        }
    	ModificationItem[] mods = new ModificationItem[1];
    	// REPLACE leaves description holding exactly this one value; all earlier values are
    	// dropped.
    	mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				new BasicAttribute("description", entity.getDescription()));
    	
    	if (entity == null || mods == null || mods.length==0) {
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
            	
                ctx.modifyAttributes(dn, directMods.toArray(new ModificationItem[directMods.size()]));
            } catch (NoSuchAttributeException nsae) {
                throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
            } catch (InvalidAttributeValueException iave) {
                throw new LdapAccessException("Invalid Attribute Value", iave);
            }catch (NamingException ne) {
                throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
            }
        }
    }

    /**
     * Find differentiate values of two {@link Permission} object. old and new
     *
     * @param oldEntity which contains attributes.
     * @param newEntity which contains attributes.
     * @return A {@link ModificationItem} array
     */
    @Override
    public ModificationItem[] diff(Permission oldEntity, Permission newEntity) {
    	
        if (oldEntity == null || newEntity == null) {
            System.out.println("Canno get diff while entities are null.");
            return null;
        }
        
        Attributes oldAttributes = null;
        Attributes newAttributes = null;
        
        try {
        	// Both sides are read from the server by DN, so newEntity must already exist at its
        	// own DN; its own description then stands in for the stored one.
        	oldAttributes = ctx.getAttributes(oldEntity.getDN());
	        newAttributes = ctx.getAttributes(newEntity.getDN());
	        LdapConnection.putValue(newAttributes, "description", newEntity.getDescription());
        } catch (NamingException e) {
			e.printStackTrace();
			return null;
		}

        // Example: old description=[a], roles=[r1,r2] and new roles=[r2,r3] give REMOVE
        // description, REMOVE roles r1, ADD roles r3; within one attribute, removals come before
        // additions.
        List<ModificationItem> mods = new ArrayList<>();
		NamingEnumeration<? extends Attribute> oldEnumeration = oldAttributes.getAll();
		try {
			while (oldEnumeration.hasMoreElements()) {
				Attribute attrib = oldEnumeration.next();

				// Removing from newAttributes means that, after this loop, it holds only
				// attributes absent from the old entry.
				Attribute newAttrib = newAttributes.remove(attrib.getID());

				// The attribute is gone from the new entry, so the whole attribute is removed.
				if (newAttrib == null) {
					ModificationItem mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrib);
					mods.add(mod);
				} else {
					String id = attrib.getID();
					ArrayList<String> newValues = new ArrayList<>(newAttrib.size());
					NamingEnumeration internal = newAttrib.getAll();
					while (internal.hasMoreElements()) {
						// Values are compared as Strings; a binary value would throw
						// ClassCastException.
						newValues.add((String) internal.next());
					}

					internal = attrib.getAll();
					while (internal.hasMoreElements()) {
						String obj = (String) internal.next();
						// remove drops one matching copy, so repeated values are paired one for
						// one.
						if (newValues.remove(obj)) {
							continue;
						}
						BasicAttribute basic = new BasicAttribute(id, obj);
						ModificationItem mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, basic);
						mods.add(mod);
					}

					// Values left over exist only in the new entry and are added.
					for (String s : newValues) {
						BasicAttribute basic = new BasicAttribute(id, s);
						ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, basic);
						mods.add(mod);

					}
				}
			}
			// Whole attributes that only the new entry has are added as they are.
			NamingEnumeration<? extends Attribute> newEnumeration = newAttributes.getAll();
			while (newEnumeration.hasMoreElements()) {
				Attribute newAttrib = newEnumeration.next();
		        ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, newAttrib);
		        mods.add(mod);
	        }   
		} catch (NamingException ne) {
			ne.printStackTrace();
			// Any NamingException while reading values discards the partial list and returns null.
			return null;
		}
        return mods.toArray(new ModificationItem[mods.size()]);
    }

    /**
     * Runs search on the ldap server with a {@link String} type query as DN.
     * If the query is a CN, generates a DN and searches for exact matches.
     *
     * @param query which contains dn or cn of the entity
     * @return A list of {@link Permission} (maybe a list with size 1 or 0)
     * @throws DataAccessException
     */
    @Override
    public List<Permission> find(String query) throws DataAccessException {
        // Null sort control and no format arguments.
        return find(query, null, null);
    }

    @Override
    public List<Permission> find(String query, String[] queryArgs) throws DataAccessException {
        return find(query, null, queryArgs);
    }
    
    /**
     * Runs search on the ldap server with a {@link String} type query as DN.
     * If the query is a CN, generates a DN and searches for exact matches.
     *
     * @param query which contains dn or cn of the entity
     * @param sortControl
     * @param queryArgs arguments formatted into the query
     * @return A list of {@link Permission} (maybe a list with size 1 or 0)
     * @throws DataAccessException
     */
    @Override
    public List<Permission> find(String query, SortControl sortControl , String[] queryArgs) throws DataAccessException {

    	
    	Permission permission = null;
    	if(!Permission.isDN(query)) query = Permission.getDNForCN(query);
    	
        if (query != null && queryArgs != null && queryArgs.length > 0) {
            // MessageFormat fills {0}, {1}... after the CN is expanded, e.g. "CN={0},OU=p" with
            // ["x"] gives "CN=x,OU=p"; a literal apostrophe must be doubled.
            query = MessageFormat.format(query, queryArgs);
        }
        ArrayList<Attributes> results = search(query);
        if (results == null || results.size() == 0) {
            // Collections.emptyList is immutable, so callers cannot add to an empty result.
            return Collections.emptyList();
        }
        ArrayList<Permission> list = new ArrayList<>(results.size());

        for (Attributes attribs : results) {
            // Entries without attributes are skipped, so the list may be shorter than the search
            // result.
            if (attribs == null || attribs.size() == 0) {
                System.out.println("Entity has no attributes. bypass it.");
            } else {
            	
            	try {
					permission = new Permission();
					Attribute attrib;
		
					attrib = attribs.get("cn");
					if (attrib != null) {
					    permission.setName((String) attrib.get(0));
					}
				    attrib = attribs.get("description");
					if (attrib != null) {
					    permission.setDescription((String) attrib.get(0));
					}
				
					attrib = attribs.get("roles");
					if (attrib != null) {
						Set<Role> roles = new HashSet<Role>();
						for (NamingEnumeration e = attrib.getAll(); e.hasMoreElements();) {
							String val = (String) e.next();
							roles.add(new Role(val));
						}
						permission.setRoles(roles);
					}
			    } catch (NamingException e) {
					e.printStackTrace();
				}
            	list.add(permission);
            }
        }
        return list;
    }

    /**
     * @param query - permission dn
     * @return list of result.
     * @throws LdapAccessException
     */
    private ArrayList<Attributes> search(String query) throws LdapAccessException {

    	StringBuffer completeFilter = new StringBuffer("(objectClass=").append(ConfigurationLoader.getProperty("schema.permission.objectClass")).append(')');

        if (StringUtils.isNotBlank(query)) {
            completeFilter.insert(0, "(&");
            // The query must contain a comma: the text before the first comma is the RDN matched
            // in the filter, and the rest is the search base.
            String rdn = query.substring(0, query.indexOf(","));
            int eq = rdn.indexOf('=');
            if (eq >= 0) {
                // Only the value part is escaped, e.g. "CN=a*b,OU=p" gives
                // "(&(objectClass=X)(CN=a\2ab))", searched one level under "OU=p", where X is the
                // configured object class. A value that is exactly "*" stays a wildcard and lists all.
                String value = rdn.substring(eq + 1);
                completeFilter.append('(').append(rdn.substring(0, eq + 1))
                        .append("*".equals(value) ? value : escapeFilterValue(value)).append("))");
            } else {
                completeFilter.append('(').append(escapeFilterValue(rdn)).append("))");
            }
        }
        // One-level scope matches only direct children of the base.
        return search(query.substring(query.indexOf(",")+1), completeFilter.toString(), ONE_LEVEL_SEARCH_CONTROL);
    }

    /**
     * Escapes a value for use inside an LDAP search filter (RFC 4515).
     *
     * @param value - assertion value
     * @return the escaped value
     */
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        // Each character is mapped once, so backslashes added here are never escaped again; "a(b)"
        // becomes "a\28b\29". Escaping '*' keeps a '*' inside a name from acting as a wildcard.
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
     * search for entities with a sub context, search filter, and search controls
     * everything is customizable in this part
     *
     * @param subContext - which part of ad tree
     * @param filter - ldap filter
     * @param controls - ldap search controls
     * @return list of result.
     * @throws LdapAccessException
     */
    public final ArrayList<Attributes> search(String subContext, String filter, SearchControls controls) throws LdapAccessException {

        ArrayList<Attributes> ret = new ArrayList<>();
        try {
        	// Filter and base are printed to standard output on every search.
        	System.out.println("Search entities, subContext : " + subContext + ", filter : " + filter);
			NamingEnumeration<SearchResult> results = ctx.search(subContext, filter, controls);
			while (results.hasMoreElements()) {
			    SearchResult result = results.next();
			
			    ret.add(result.getAttributes());
			}
			System.out.println("Result found #" + ret.size() + " entities");
	        return ret;
		} catch (NamingException ne) {
			// Any NamingException, including one raised while iterating results, is wrapped and
			// the partial results are lost.
			throw new LdapAccessException("Cannot searchجستجو انجام نشد", ne);
		}
    }
}
