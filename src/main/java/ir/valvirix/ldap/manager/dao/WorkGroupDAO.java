/*
 * Reads and writes work-group entries in an LDAP directory through one DirContext opened when the
 * object is built, mapping the cn, description and users attributes to WorkGroup objects and back.
 * Lookups go through find, which turns a name or DN pattern into an objectClass-restricted
 * one-level search, or through fetch, which reads one entry and then scans the roles and
 * permissions from find("*") to attach the group's roles and each role's permissions. Writes use
 * createSubcontext, destroySubcontext and modifyAttributes, and diff builds a ModificationItem
 * array that modify can apply. Role membership is stored on the role entries, so create,
 * joinToRole and disjoinFromRole change each role's workGroups attribute, not the group entry.
 */
package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.Agent;
import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;
import ir.valvirix.ldap.manager.entity.WorkGroup;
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
 * The static SearchControls below are shared by every instance, so they must not be changed after
 * the static block has run.
 */
public class WorkGroupDAO implements BaseWorkGroupDAO {

    /**
     * Opened once per DAO instance; every directory call this class makes directly goes over this
     * one context.
     */
    private DirContext ctx = new LdapConnection().getCtx();
    /**
     * ActiveDirectory max connection idle time in ms.
     */
    public static final long AD_MAX_CON_IDEL_TIME = 900000;

    /**
     * One level search control instance that only returns the 'name' attributes.
     */
    public static final SearchControls NAME_ONE_LEVEL_SEARCH_CONTROL;

    /**
     * One level search control instance that returns all attributes.
     */
    private static final SearchControls ONE_LEVEL_SEARCH_CONTROL;

    /**
     * Subtree search control instance that only returns the 'name' attributes.
     */
    public static final SearchControls SUBTREE_LEVEL_SEARCH_CONTROL;

    static {
        // Limiting the two name-only controls to 'name' keeps their results small;
        // ONE_LEVEL_SEARCH_CONTROL never sets returning attributes, so its default returns all of
        // them.
        String[] nameReturnedAtts = {"name"};
        // initialize searchControl for OneLevel search returning 'name' attributes
        NAME_ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
        // One-level scope matches only direct children of the search base, not the base itself or
        // anything deeper.
        NAME_ONE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        NAME_ONE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);
        // initialize searchControl for SubTree search returning 'name' attributes
        SUBTREE_LEVEL_SEARCH_CONTROL = new SearchControls();
        // Subtree scope matches the base entry and every entry below it.
        SUBTREE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.SUBTREE_SCOPE);
        SUBTREE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);
        // initialize searchControl for OneLevel search returning all attributes
        ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
        // This is the control the private search(String) uses, so entries from find already carry
        // cn, description and users without a second read.
        ONE_LEVEL_SEARCH_CONTROL.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    }

    @Override
    public boolean exists(WorkGroup entity) throws DataAccessException {
        // A null entity counts as absent rather than as an error.
        if (entity == null) {
            return false;
        }
        try {
            // Any NamingException from the lookup, a missing entry among them, is printed and
            // turned into false.
            return ctx.lookup(entity.getDN()) != null;
        } catch (NamingException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Attributes attributes(String dn) throws DataAccessException {
        if (dn == null) {
            return null;
        }

        try {
            // Returns the entry's attributes as stored; a failed read is printed and gives null,
            // the same result as a null dn.
            return ctx.getAttributes(dn);
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public WorkGroup fetch(String dn) throws DataAccessException {
        if (dn == null) {
            return null;
        }

        Attribute attrib;
        WorkGroup workGroup = null;
        // A value that WorkGroup.isDN rejects goes through WorkGroup.getDNForCN first, so callers
        // may pass either a name or a full DN.
        if (!WorkGroup.isDN(dn)) {
            dn = WorkGroup.getDNForCN(dn);
        }

        try {
            workGroup = new WorkGroup();
            Attributes attribs = ctx.getAttributes(dn);

            // Only the first value of cn and of description is kept.
            if ((attrib = attribs.get("cn")) != null) {
                workGroup.setName((String) attrib.get(0));
            }

            if ((attrib = attribs.get("description")) != null) {
                workGroup.setDescription((String) attrib.get(0));
            }

            // Each value of the multi-valued users attribute becomes one Agent; when the attribute
            // is absent the agents are left unset.
            if ((attrib = attribs.get("users")) != null) {
                Set<Agent> users = new HashSet<>();
                for (NamingEnumeration e = attrib.getAll(); e.hasMoreElements(); ) {
                    String val = (String) e.next();
                    users.add(new Agent(val));
                }
                workGroup.setAgents(users);
            }

            RoleDAO roleDAO = new RoleDAO();
            PermissionDAO permissionDAO = new PermissionDAO();

            // Every call loads all roles and permissions matching "*", then loops over roles,
            // their work groups and the permissions, so the cost grows with the size of the whole
            // directory.
            List<Role> roles = roleDAO.find("*");
            List<Permission> permissions = permissionDAO.find("*");

            Set<Role> roleList = new HashSet<>();


            for (Role role : roles) {
                if (role.getWorkGroups() != null) {
                    for (WorkGroup roleWorkGroup : role.getWorkGroups()) {
                        // A role belongs to this group when one of its work groups has a name
                        // equal, ignoring case, to the DN built from this group's cn, so the
                        // comparison is made against the DN form, not the bare name.
                        if (roleWorkGroup.getName().equalsIgnoreCase(WorkGroup.getDNForCN(workGroup.getName()))) {
                            roleList.add(role);
                            Set<Permission> permissionList = new HashSet<>();

                            for (Permission permission : permissions) {
                                if (permission.getRoles() != null) {
                                    for (Role permissionRole : permission.getRoles()) {
                                        // Same match one level down: a permission goes to this
                                        // role when one of its roles has a name equal, ignoring
                                        // case, to the role's DN.
                                        if (permissionRole.getName().equalsIgnoreCase(Role.getDNForCN(role.getName()))) {
                                            permissionList.add(permission);
                                        }
                                    }
                                }
                            }

                            // The permissions are set on the same Role object that was added to
                            // roleList, which is how getPermissions later sees them through
                            // getRoles.
                            role.setPermissions(permissionList);
                        }
                    }
                }
            }

            // Always set, so a group that no role names gets an empty set rather than null.
            workGroup.setRoles(roleList);
            return workGroup;

        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void create(WorkGroup entity) throws DataAccessException {
        if (entity == null) {
            return;
        }

        // true makes attribute IDs case-insensitive, so "CN" and "cn" name the same attribute in
        // this set.
        Attributes attribs = new BasicAttributes(true); // Case ignore
        // The objectClass value comes from configuration, and the private search filters on the
        // same property, so created entries are the ones find returns.
        attribs.put("objectClass", ConfigurationLoader.getProperty("schema.workGroup.objectClass"));
        attribs.put("cn", entity.getName());

        attribs.put("description", entity.getDescription());

        // users is written only when there is at least one agent; a group without agents gets no
        // users attribute at all.
        if (entity.getAgents() != null && entity.getAgents().size() > 0) {
            Attribute users = new BasicAttribute("users");
            for (Agent user : entity.getAgents()) {
                users.add(user.getDN());
            }
            attribs.put(users);
        }

        try {
            // The entry is created as CN=<name>,<SUFFIX> with all the attributes above in a single
            // call.
            ctx.createSubcontext("CN=" + entity.getName() + ',' + WorkGroup.SUFFIX, attribs);
            RoleDAO roleDAO = new RoleDAO();

            // Role links are added only after the group entry exists: each role is fetched by name
            // and gets this group's DN as an added workGroups value. getRoles must not be null,
            // and if a role update throws, the new group entry stays in place.
            for (Role role : entity.getRoles()) {
                ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("workGroups", entity.getDN()));
                roleDAO.modify(roleDAO.fetch(role.getName()), mod);
            }

        } catch (NamingException e) {
            throw new LdapAccessException("Cannot create entity.", e);
        }

    }

    @Override
    public void remove(WorkGroup entity) throws DataAccessException {
        if (entity == null) {
            return;
        }

        // exists also reports false on any other lookup failure, so those cases surface here with
        // this same message.
        if (!exists(entity)) {
            throw new LdapAccessException("The specified entity does not exist.");
        }

        try {
            // Only this entry is removed; role entries that still list its DN in workGroups are
            // not touched here.
            ctx.destroySubcontext(entity.getDN());
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot remove entity.", ne);
        }
    }

    @Override
    public void modify(WorkGroup entity, ModificationItem[] mods) throws DataAccessException {
        if (entity == null || mods == null || mods.length == 0) {
            return;
        }
        String dn = entity.getDN();
        if (dn == null) {
            return;
        }

        // The items are copied to a list and back to an array, which keeps the same items in the
        // same order.
        List<ModificationItem> directMods = new ArrayList<ModificationItem>();
        for (ModificationItem mod : mods) {
            directMods.add(mod);
        }

        if (directMods.size() > 0) {
            try {
                // modifyAttributes applies the items in array order and atomically, so either all
                // changes take effect or none do.
                ctx.modifyAttributes(dn, directMods.toArray(new ModificationItem[directMods.size()]));
            } catch (NoSuchAttributeException nsae) {
                // The two subclasses are caught before NamingException; the reverse order would
                // not compile.
                throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
            } catch (InvalidAttributeValueException iave) {
                throw new LdapAccessException("Invalid Attribute Value", iave);
            } catch (NamingException ne) {
                throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
            }
        }
    }

    public void modify(WorkGroup entity) throws DataAccessException {
        ModificationItem[] mods = new ModificationItem[2];
        // REPLACE_ATTRIBUTE overwrites every existing value of the attribute with the one given,
        // creating the attribute if absent; members and other attributes are left alone.
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("cn", entity.getName()));
        mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("description", entity.getDescription()));

        if (entity == null || mods == null || mods.length == 0) {
            return;
        }
        // The DN is taken from the entity as passed, so it must still name the stored entry.
        String dn = entity.getDN();
        if (dn == null) {
            return;
        }

        List<ModificationItem> directMods = new ArrayList<ModificationItem>();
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
            } catch (NamingException ne) {
                throw new LdapAccessException("Cannot modify attributes on dn = " + dn, ne);
            }
        }
    }

    /**
     * Same flow as the array form, for a single ModificationItem.
     */
    public void modify(WorkGroup entity, ModificationItem mod) throws DataAccessException {
        if (entity == null || mod == null) {
            return;
        }
        String dn = entity.getDN();
        if (dn == null) {
            return;
        }

        List<ModificationItem> directMods = new ArrayList<ModificationItem>();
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

    @Override
    public ModificationItem[] diff(WorkGroup oldEntity, WorkGroup newEntity) {

        // Both entities must name existing entries, since their attributes are read from the
        // directory rather than taken from the objects.
        if (oldEntity == null || newEntity == null) {
            System.out.println("Canno get diff while entities are null.");
            return null;
        }

        Attributes oldAttributes = null;
        Attributes newAttributes = null;

        try {
            oldAttributes = ctx.getAttributes(oldEntity.getDN());
            newAttributes = ctx.getAttributes(newEntity.getDN());
            // the new group's own description stands in for the stored one
            LdapConnection.putValue(newAttributes, "description", newEntity.getDescription());
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }

        List<ModificationItem> mods = new ArrayList<ModificationItem>();
        // Each old attribute is removed from newAttributes as it is matched, so whatever remains
        // afterwards exists only on the new side.
        NamingEnumeration<? extends Attribute> oldEnumeration = oldAttributes.getAll();

        try {
            while (oldEnumeration.hasMoreElements()) {
                Attribute attrib = oldEnumeration.next();
                Attribute newAttrib = newAttributes.remove(attrib.getID());
                // An attribute absent from the new side is removed whole.
                if (newAttrib == null) {
                    ModificationItem mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrib);
                    mods.add(mod);
                } else {
                    String id = attrib.getID();

                    // create array list of target attr values set
                    ArrayList<String> newValues = new ArrayList<String>(newAttrib.size());
                    // Values are cast to String, so the attributes compared must be string-valued.
                    for (NamingEnumeration internal = newAttrib.getAll(); internal.hasMoreElements(); ) {
                        newValues.add((String) internal.next());
                    }

                    for (NamingEnumeration internal = attrib.getAll(); internal.hasMoreElements(); ) {
                        String obj = (String) internal.next();

                        // List.remove deletes one equal value, so each old value consumes at most
                        // one new value; old {a,b} and new {b,c} give remove a and add c, with b
                        // untouched.
                        if (!newValues.remove(obj)) {
                            // source value not found in target value set: remove it
                            BasicAttribute basic = new BasicAttribute(id, obj);
                            ModificationItem mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, basic);
                            mods.add(mod);
                        }
                    }

                    // Values left in newValues had no old counterpart and are added one by one.
                    for (String s : newValues) {
                        BasicAttribute basic = new BasicAttribute(id, s);
                        ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, basic);
                        mods.add(mod);
                    }

                }

            }

            // Attributes found only on the new entry are added whole.
            NamingEnumeration<? extends Attribute> newEnumeration = newAttributes.getAll();
            while (newEnumeration.hasMoreElements()) {
                Attribute newAttrib = newEnumeration.next();
                ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, newAttrib);
                mods.add(mod);
            }
        } catch (NamingException ne) {
            ne.printStackTrace();
            return null;
        }

        // Two identical entries give an empty array; null stands for a null argument or a read
        // failure.
        return mods.toArray(new ModificationItem[mods.size()]);
    }

    @Override
    public List<WorkGroup> find(String query) throws DataAccessException {
        return find(query, null, null);
    }

    @Override
    public List<WorkGroup> find(String query, String... args) throws DataAccessException {
        return find(query, null, args);
    }

    @Override
    public List<WorkGroup> find(String query, SortControl sortControl, String... args) throws DataAccessException {
        Attribute attrib;
        WorkGroup workGroup = null;
        if (!WorkGroup.isDN(query)) {
            query = WorkGroup.getDNForCN(query);
        }
        // The DN acts as a MessageFormat template: {0}, {1} and so on are filled with the escaped
        // args, so a template holding {0} with the argument a*b receives a\2ab. Single quotes in
        // the template are MessageFormat quote characters.
        if (query != null) {
            if (args != null && args.length > 0) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = escapeValue(args[i]);
                }
                query = MessageFormat.format(query, values);
            }
        }

        // search splits the DN at its first comma: the leading RDN becomes a filter term and the
        // rest becomes the search base.
        ArrayList<Attributes> results = search(query);
        if (results == null || results.size() == 0) {
            return Collections.emptyList();
        }

        ArrayList<WorkGroup> list = new ArrayList<WorkGroup>(results.size());
        for (Attributes attribs : results) {
            // Entries without attributes are skipped rather than turned into empty groups.
            if (attribs == null || attribs.size() == 0) {
                System.out.println("Entity has no attributes. bypass it.");
                continue;
            }
            try {
                // Unlike fetch, groups from find carry no roles or permissions; only cn,
                // description and users are mapped.
                workGroup = new WorkGroup();

                if ((attrib = attribs.get("cn")) != null) {
                    workGroup.setName((String) attrib.get(0));
                }

                if ((attrib = attribs.get("description")) != null) {
                    workGroup.setDescription((String) attrib.get(0));
                }

                if ((attrib = attribs.get("users")) != null) {
                    Set<Agent> users = new HashSet<>();
                    for (NamingEnumeration e = attrib.getAll(); e.hasMoreElements(); ) {
                        String val = (String) e.next();
                        users.add(new Agent(val));
                    }
                    workGroup.setAgents(users);
                }

            } catch (NamingException e) {
                // A read failure on one entry is printed, and the partly filled group is still
                // added below.
                e.printStackTrace();
            }

            list.add(workGroup);
        }
        return list;
    }

    /**
     * Replaces backslash, asterisk, parentheses, NUL and comma with a backslash and two hex
     * digits, so "R&D (east)" becomes "R&D \28east\29". Working one char at a time means the
     * backslashes it inserts are never escaped again, and an argument cannot add a comma that
     * search would treat as the split point. A null value comes back as null.
     */
    static String escapeValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                case ',': sb.append("\\2c"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public Set<Permission> getPermissions(WorkGroup entity) throws DataAccessException {
        // fetch gives each of the group's roles its own permissions
        Set<Permission> permissions = new HashSet<>();
        // The entity must name a readable entry: fetch returns null otherwise, and getRoles is
        // then called on null. Permissions shared by several roles collapse into the set.
        for (Role role : fetch(entity.getDN()).getRoles()) {
            permissions.addAll(role.getPermissions());
        }
        return permissions;
    }

    /**
     * Builds (&(objectClass=X)(RDN)) and searches one level under the rest of the DN; the query
     * CN=Sales,OU=Groups,DC=ex gives the filter (&(objectClass=X)(CN=Sales)) and the base
     * OU=Groups,DC=ex.
     */
    private ArrayList<Attributes> search(String query) throws LdapAccessException {

        StringBuffer completeFilter = new StringBuffer();
        completeFilter.append("(objectClass=")
                .append(ConfigurationLoader.getProperty("schema.workGroup.objectClass"))
                .append(')');
        if (StringUtils.isNotBlank(query)) {
            completeFilter.insert(0, "(&");
            // A non-blank query must contain a comma, since the text before the first comma
            // becomes the filter term.
            completeFilter.append('(').append(query.substring(0, query.indexOf(","))).append("))");
        }

        // With one-level scope only direct children of the base match, so groups nested deeper are
        // not found.
        return search(query.substring(query.indexOf(",") + 1), completeFilter.toString(), ONE_LEVEL_SEARCH_CONTROL);
    }

    /**
     * Keeps only the attribute sets of the hits and drops their names; any NamingException,
     * including one raised during enumeration, is wrapped in LdapAccessException.
     */
    public final ArrayList<Attributes> search(String subContext, String filter, SearchControls controls) throws LdapAccessException {
        ArrayList<Attributes> ret = new ArrayList<Attributes>();
        try {
            System.out.println("Search entities, subContext : " + subContext + ", filter : " + filter);
            NamingEnumeration<SearchResult> results = ctx.search(subContext, filter, controls);
            while (results.hasMoreElements()) {
                SearchResult result = results.next();
                ret.add(result.getAttributes());
            }
            System.out.println("Result found #" + ret.size() + " entities");
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot search" + "جستجو انجام نشد", ne);
        }

        return ret;
    }

    @Override
    public void disjoinFromRole(WorkGroup entity, Set roles) throws DataAccessException {
        // The raw Set is assigned to Set<Role> without a check, so an element that is not a Role
        // fails with ClassCastException in the loop.
        Set<Role> roleList = roles;
        if ((entity == null) || (roleList == null) || (roleList.size() == 0)) {
            System.out.println("asked disjoin but did nothing since agent|groups was null or empty");
            return;
        }

        // One array is reused, and its single slot is overwritten for each role before the call.
        ModificationItem[] mods = new ModificationItem[1];
        for (Role role : roleList) {
            // REMOVE_ATTRIBUTE with a value removes only this group's DN from the role's
            // workGroups and leaves other groups linked.
            mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("workGroups", entity.getDN()));
            RoleDAO roleDAO = new RoleDAO();
            roleDAO.modify(role, mods);
        }
    }

    @Override
    public void joinToRole(WorkGroup entity, Set roles) throws DataAccessException {
        Set<Role> roleList = roles;

        if ((entity == null) || (roleList == null) || (roleList.size() == 0)) {
            System.out.println("asked join but did nothing since agent|groups was null or empty");
            return;
        }

        ModificationItem[] mods = new ModificationItem[1];
        for (Role role : roleList) {
            // Roles are passed to RoleDAO.modify as given, whereas create fetches each role by
            // name first.
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("workGroups", entity.getDN()));
            RoleDAO roleDAO = new RoleDAO();
            roleDAO.modify(role, mods);
        }
    }
}
