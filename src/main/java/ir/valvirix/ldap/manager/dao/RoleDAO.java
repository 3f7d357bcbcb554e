/*
 * Stores roles as directory entries through JNDI and reads them back. The role-permission link is
 * kept on the permission side: create and changePermissions add or drop the role's DN in each
 * permission's roles, while fetch and getPermissionsFromRole rebuild a role's permissions by
 * scanning every permission. Work groups stay on the role entry itself, written by create and read
 * by toRole. All directory calls here go through the one DirContext opened when the DAO is built.
 * fetch and find take either a bare CN or a full DN. Read methods print failures and return null
 * or false, while writes and searches raise LdapAccessException.
 */
package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;
import ir.valvirix.ldap.manager.entity.WorkGroup;
import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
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
 * Implements {@link BaseRoleDAO}. A role holds its work groups' DNs in workGroups; a permission
 * holds its roles' DNs in roles.
 */
public class RoleDAO implements BaseRoleDAO {

    /**
     * Each RoleDAO opens its own context when it is constructed, and every directory call in this
     * class goes through it.
     */
    private DirContext ctx = new LdapConnection().getCtx();

    /**
     * One level search control instance that returns all attributes.
     */
    private static final SearchControls ONE_LEVEL_SEARCH_CONTROL;

    static {
        // Shared by every find call; one-level scope matches only the entries directly under the
        // search base, not the base itself or anything deeper.
        ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
        ONE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    }

    @Override
    public boolean exists(Role entity) throws DataAccessException {
        // Any NamingException ends as false, including the one for a missing entry, so false does
        // not tell a missing role from a failed lookup.
        if (entity == null) {
            return false;
        }
        try {
            return ctx.lookup(entity.getDN()) != null;
        } catch (NamingException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Attributes attributes(String dn) throws DataAccessException {
        // Returns the entry's raw attributes without mapping them; a null DN or any naming failure
        // gives null.
        if (dn == null) {
            return null;
        }
        try {
            return ctx.getAttributes(dn);
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Role fetch(String dn) throws DataAccessException {
        if (dn == null) {
            return null;
        }
        // A bare name such as "admin" becomes Role.getDNForCN("admin"), while a value that already
        // passes Role.isDN is used unchanged.
        if (!Role.isDN(dn)) {
            dn = Role.getDNForCN(dn);
        }
        try {
            Role role = toRole(ctx.getAttributes(dn));
            // Permissions are not stored on the role entry, so they come from a scan of all
            // permissions; passing the DN works because Role.getDN returns a DN unchanged.
            role.setPermissions(getPermissionsFromRole(dn));
            return role;
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void create(Role entity) throws DataAccessException {
        if (entity == null) {
            return;
        }

        Attributes attribs = new BasicAttributes(true); // Case ignore
        attribs.put("objectClass", ConfigurationLoader.getProperty("schema.role.objectClass"));
        attribs.put("cn", entity.getName());
        attribs.put("description", entity.getDescription());
        // The workGroups attribute is written only when there is at least one work group, so no
        // attribute without values is sent.
        if (entity.getWorkGroups().size() > 0) {
            Attribute workGroups = new BasicAttribute("workGroups");
            for (WorkGroup workGroup : entity.getWorkGroups()) {
                workGroups.add(workGroup.getDN());
            }
            attribs.put(workGroups);
        }

        try {
            // The role entry has to exist before the loop below, which records this role's DN in
            // each listed permission.
            ctx.createSubcontext("CN=" + entity.getName() + ',' + Role.SUFFIX, attribs);
            PermissionDAO permissionDAO = new PermissionDAO();
            for (Permission permission : entity.getPermissions()) {
                // Each permission is fetched again by name, and its roles attribute gets this
                // role's DN added. For example, role "auditor" with two permissions leads to two
                // modify calls, one per permission entry.
                ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("roles", entity.getDN()));
                permissionDAO.modify(permissionDAO.fetch(permission.getName()), mod);
            }
        } catch (NamingException e) {
            // A failure in the create or in any permission update is wrapped, with its cause kept.
            throw new LdapAccessException("Cannot create entity.", e);
        }
    }

    @Override
    public void remove(Role entity) throws DataAccessException {
        if (entity == null) {
            return;
        }
        // A missing role gives LdapAccessException here, before destroySubcontext is tried; only
        // the role entry is removed, and permissions keep the role DNs they hold.
        if (!exists(entity)) {
            throw new LdapAccessException("The specified entity does not exist.");
        }
        try {
            ctx.destroySubcontext(entity.getDN());
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot remove entity.", ne);
        }
    }

    @Override
    public void modify(Role entity, ModificationItem[] mods) throws DataAccessException {
        // Nothing is sent for a null role or a null or empty batch; a role with a null name has a
        // null DN and is skipped too.
        if (entity == null || mods == null || mods.length == 0) {
            return;
        }
        String dn = entity.getDN();
        if (dn == null) {
            return;
        }
        // The two specific catches must precede NamingException because both are its subclasses;
        // each maps to an LdapAccessException that keeps the cause.
        try {
            ctx.modifyAttributes(dn, mods);
        } catch (NoSuchAttributeException nsae) {
            throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
        } catch (InvalidAttributeValueException iave) {
            throw new LdapAccessException("Invalid Attribute Value", iave);
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
        }
    }

    public void modify(Role entity, ModificationItem mod) throws DataAccessException {
        // A null item is ignored; otherwise it is sent as a one-item batch.
        if (mod != null) {
            modify(entity, new ModificationItem[] {mod});
        }
    }

    @Override
    public ModificationItem[] diff(Role oldEntity, Role newEntity) {
        // Both roles are read from the directory by DN, so the new role must already exist as an
        // entry; a null role or an unreadable entry gives null.
        if (oldEntity == null || newEntity == null) {
            System.out.println("Canno get diff while entities are null.");
            return null;
        }

        List<ModificationItem> mods = new ArrayList<ModificationItem>();
        try {
            Attributes oldAttributes = ctx.getAttributes(oldEntity.getDN());
            Attributes newAttributes = ctx.getAttributes(newEntity.getDN());
            // the new role's own description stands in for the stored one
            LdapConnection.putValue(newAttributes, "description", newEntity.getDescription());

            // Each old attribute is taken out of newAttributes as it is matched, so afterwards
            // newAttributes holds only the attributes the old entry lacks.
            NamingEnumeration<? extends Attribute> oldEnumeration = oldAttributes.getAll();
            while (oldEnumeration.hasMoreElements()) {
                Attribute attrib = oldEnumeration.next();
                Attribute newAttrib = newAttributes.remove(attrib.getID());
                if (newAttrib == null) {
                    // the attribute is gone from the new entry
                    mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrib));
                    continue;
                }
                String id = attrib.getID();
                // Values are compared as strings, one copy at a time. For old workGroups [A, B]
                // and new [B, C], B cancels out, A becomes a removal and C an addition; a repeated
                // value cancels only one matching copy.
                ArrayList<String> newValues = new ArrayList<String>(newAttrib.size());
                for (NamingEnumeration internal = newAttrib.getAll(); internal.hasMoreElements(); ) {
                    newValues.add((String) internal.next());
                }
                for (NamingEnumeration internal = attrib.getAll(); internal.hasMoreElements(); ) {
                    String obj = (String) internal.next();
                    if (!newValues.remove(obj)) {
                        // old value missing from the new attribute
                        mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(id, obj)));
                    }
                }
                for (String s : newValues) {
                    mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(id, s)));
                }
            }

            // attributes only the new entry has
            NamingEnumeration<? extends Attribute> newEnumeration = newAttributes.getAll();
            while (newEnumeration.hasMoreElements()) {
                mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, newEnumeration.next()));
            }
        } catch (NamingException ne) {
            // Any naming failure drops the mods built so far and returns null.
            ne.printStackTrace();
            return null;
        }
        // An empty array means the two entries hold the same attributes and values.
        return mods.toArray(new ModificationItem[mods.size()]);
    }

    @Override
    public void joinToPermission(Role entity, Set permissions) throws DataAccessException {
        // The raw Set is passed on unchecked, so every element must be a Permission or the loop in
        // changePermissions fails with a ClassCastException.
        changePermissions(entity, permissions, DirContext.ADD_ATTRIBUTE);
    }

    @Override
    public void disjoinFromPermission(Role entity, Set permissions) throws DataAccessException {
        changePermissions(entity, permissions, DirContext.REMOVE_ATTRIBUTE);
    }

    /**
     * Adds or removes the role's DN in roles of each given permission.
     */
    private void changePermissions(Role entity, Set<Permission> permissions, int operation) throws DataAccessException {
        // Null or empty input only prints a notice; no exception is thrown and nothing is changed.
        if ((entity == null) || (permissions == null) || (permissions.size() == 0)) {
            System.out.println("asked join/disjoin but did nothing since role|permissions was null or empty");
            return;
        }
        PermissionDAO permissionDAO = new PermissionDAO();
        // One array is reused, and slot 0 is refilled before each call, so each permission
        // receives exactly one change for this role's DN.
        ModificationItem[] mods = new ModificationItem[1];
        for (Permission permission : permissions) {
            mods[0] = new ModificationItem(operation, new BasicAttribute("roles", entity.getDN()));
            permissionDAO.modify(permission, mods);
        }
    }

    @Override
    public List<Role> find(String query) throws DataAccessException {
        return find(query, null, null);
    }

    @Override
    public List<Role> find(String query, String... args) throws DataAccessException {
        return find(query, null, args);
    }

    @Override
    public List<Role> find(String query, SortControl sortControl, String... args) throws DataAccessException {
        // A bare name is made into a DN first, so the query "{0}" becomes getDNForCN("{0}") and
        // the placeholder sits in the CN part.
        if (!Role.isDN(query)) {
            query = Role.getDNForCN(query);
        }
        if (args != null && args.length > 0) {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Each argument goes through WorkGroupDAO.escapeValue before MessageFormat puts it
                // in place of {0}, {1} and so on.
                values[i] = WorkGroupDAO.escapeValue(args[i]);
            }
            query = MessageFormat.format(query, values);
        }

        StringBuffer completeFilter = new StringBuffer();
        completeFilter.append("(objectClass=")
                .append(ConfigurationLoader.getProperty("schema.role.objectClass"))
                .append(')');
        // The DN is split at its first comma: the part before it becomes an extra filter term and
        // the rest becomes the search base. For example, "admin" gives (&(objectClass=R)(<cn part
        // of its DN>)), with R the schema.role.objectClass setting.
        if (StringUtils.isNotBlank(query)) {
            completeFilter.insert(0, "(&");
            completeFilter.append('(').append(query.substring(0, query.indexOf(","))).append("))");
        }

        List<Role> list = new ArrayList<Role>();
        try {
            System.out.println("Search entities, subContext : " + query.substring(query.indexOf(",") + 1) + ", filter : " + completeFilter);
            // The base is everything after the first comma, and with one-level scope only entries
            // directly under it are searched.
            NamingEnumeration<SearchResult> results = ctx.search(query.substring(query.indexOf(",") + 1), completeFilter.toString(), ONE_LEVEL_SEARCH_CONTROL);
            while (results.hasMoreElements()) {
                Attributes attribs = results.next().getAttributes();
                // Results without attributes are skipped, so the list can be shorter than the
                // number of entries the search returned.
                if (attribs == null || attribs.size() == 0) {
                    System.out.println("Entity has no attributes. bypass it.");
                    continue;
                }
                list.add(toRole(attribs));
            }
            System.out.println("Result found #" + list.size() + " entities");
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot search" + "جستجو انجام نشد", ne);
        }
        return list;
    }

    /**
     * Builds a role from its cn, description and workGroups; each work group value is a DN.
     */
    private static Role toRole(Attributes attribs) throws NamingException {
        Role role = new Role();
        Attribute attrib;
        if ((attrib = attribs.get("cn")) != null) {
            // Only the first value of cn and of description is kept. An absent attribute leaves
            // that field as the no-arg Role has it, and an absent workGroups leaves the initial
            // empty set.
            role.setName((String) attrib.get(0));
        }
        if ((attrib = attribs.get("description")) != null) {
            role.setDescription((String) attrib.get(0));
        }
        if ((attrib = attribs.get("workGroups")) != null) {
            Set<WorkGroup> workGroups = new HashSet<WorkGroup>();
            for (NamingEnumeration e = attrib.getAll(); e.hasMoreElements(); ) {
                workGroups.add(new WorkGroup((String) e.next()));
            }
            role.setWorkGroups(workGroups);
        }
        return role;
    }

    @Override
    public Set<Permission> getPermissionsFromRole(String name) throws DataAccessException {
        // A DN passed in stays as it is, and a CN is turned into the role's DN; this is the value
        // that permissions' role entries are compared against.
        String roleDN = new Role(name).getDN();
        Set<Permission> permissionList = new HashSet<Permission>();
        // "*" fetches all entries
        for (Permission permission : new PermissionDAO().find("*")) {
            // A permission's roles are named by their DNs, so each name is compared with roleDN
            // ignoring case. The set keeps a permission once even if it lists the role twice, and
            // every call reads all permissions.
            for (Role role : permission.getRoles()) {
                if (role.getName().equalsIgnoreCase(roleDN)) {
                    permissionList.add(permission);
                }
            }
        }
        return permissionList;
    }
}
