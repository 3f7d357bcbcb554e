/*
 * Reads, creates, changes and deletes agent entries in an LDAP directory through one DirContext,
 * and links agents to work groups by editing each work group's "users" attribute. fetch builds a
 * full Agent from its entry, then loads every work group, role and permission from their own DAOs
 * and attaches those that point back to the agent. The find overloads turn a path, optional query
 * and optional MessageFormat arguments into a one-level search and map each hit to a lighter
 * Agent. create writes the entry first, then sets the password, then joins work groups, and diff
 * compares two stored entries into items the modify methods can apply. Write paths raise
 * LdapAccessException, while exists, attributes, fetch and diff answer false or null on directory
 * errors instead.
 */
package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.Agent;
import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Permission;
import ir.valvirix.ldap.manager.entity.Role;
import ir.valvirix.ldap.manager.entity.WorkGroup;
import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.io.UnsupportedEncodingException;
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

public class AgentDAO implements BaseAgentDAO {
    /**
     * Every directory call in this class goes through this one context, opened when the DAO
     * instance is constructed.
     */
    private DirContext ctx = new LdapConnection().getCtx();

    /**
     * 15 * 60 * 1000 is 900000 milliseconds, that is fifteen minutes.
     */
    public static final long AD_MAX_CON_IDEL_TIME = 15 * 60 * 1000;

    /**
     * One-level scope that returns only the "name" attribute of each hit.
     */
    public static final SearchControls NAME_ONE_LEVEL_SEARCH_CONTROL;
    /**
     * One-level scope with no returning-attribute list, so each hit carries all of its attributes;
     * the private search overload relies on this to fill an Agent.
     */
    private static final SearchControls ONE_LEVEL_SEARCH_CONTROL;
    /**
     * Subtree scope that returns only the "name" attribute of each hit.
     */
    public static final SearchControls SUBTREE_LEVEL_SEARCH_CONTROL;
    static {
        // standard search.
        final String[] nameReturnedAtts = { "name" };

        NAME_ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
        NAME_ONE_LEVEL_SEARCH_CONTROL
                .setSearchScope(SearchControls.ONELEVEL_SCOPE);
        NAME_ONE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);

        SUBTREE_LEVEL_SEARCH_CONTROL = new SearchControls();
        SUBTREE_LEVEL_SEARCH_CONTROL
                .setSearchScope(SearchControls.SUBTREE_SCOPE);
        SUBTREE_LEVEL_SEARCH_CONTROL.setReturningAttributes(nameReturnedAtts);

        ONE_LEVEL_SEARCH_CONTROL = new SearchControls();
        ONE_LEVEL_SEARCH_CONTROL
                .setSearchScope(SearchControls.ONELEVEL_SCOPE);
    }

    /**
     * check if this agent exists inside Ldap server
     * 
     * 
     * @param user
     *            agent which should be find
     * @return true iff this agent exists
     */
    public boolean exists(Agent user) throws DataAccessException {
        // A null agent counts as absent rather than raising an error.
        if (user == null) {
            return false;
        }
        try {
            if (ctx.lookup(user.getDN()) == null) {
                return (false);
            }
        } catch (javax.naming.NamingException ne) {
            return (false);
        }
        return (true);
    }

    /**
     * get attributes of this agent
     * 
     * @param username
     *            distinguished name of the agent whose attributes should get
     * @return attributes
     */

    public Attributes attributes(String username) throws DataAccessException {
        // The argument is passed straight to getAttributes as an entry name, and both null input
        // and any lookup failure give null, so callers cannot tell them apart.
        if (username == null) {
            return (null);
        }
        try {
            return ctx.getAttributes(username);
        } catch (NamingException ne) {
            return null;
        }
    }

    /**
     * Retrieves the specified agent.
     * 
     * @param username
     *            The agent given name or distinguished name toretrieve.
     * @return The located agent, or null if the agent cannot be found.
     */
    public Agent fetch(String username) throws DataAccessException {
        if (username == null) {
            return (null);
        }

        // A bare common name is widened to a full DN through Agent.getDNForCN; anything isDN
        // accepts is used as given.
        if (!Agent.isDN(username)) {
            username = Agent.getDNForCN(username);
        }
        Agent user = null;
        try {
            user = new Agent();
            Attributes attribs = ctx.getAttributes(username);
            // Each attribute is copied only when present and only its first value is read; an
            // absent attribute leaves the Agent's field at its default.
            Attribute attrib = attribs.get("samAccountName");
            if (attrib != null) {
                user.setUsername((String) attrib.get(0));
            }

            // sets firstname attribute
            attrib = attribs.get("givenName");
            if (attrib != null) {
                user.setFirstname((String) attrib.get(0));
            }

            // sets lastname attribute
            attrib = attribs.get("sn");
            if (attrib != null) {
                user.setLastname((String) attrib.get(0));
            }

            // sets nationalCode attributes
            attrib = attribs.get("nationalCode");
            if (attrib != null) {
                user.setNationalCode((String) attrib.get(0));
            }

            // sets organizationId attributes
            attrib = attribs.get("organizationId");
            if (attrib != null) {
                user.setOrganizationId((String) attrib.get(0));
            }

            // sets active attributes
            attrib = attribs.get("active");
            if (attrib != null) {
                user.setActive((String) attrib.get(0));
            }

            // Membership is not read from the agent's own entry; the whole lists of work groups,
            // roles and permissions are loaded and searched for references back to this agent.
            WorkGroupDAO workGroupDAO = new WorkGroupDAO();
            RoleDAO roleDAO = new RoleDAO();
            PermissionDAO permissionDAO = new PermissionDAO();

            // "*" fetches all entries
            List<WorkGroup> workGroups = workGroupDAO.find("*");
            List<Role> roles = roleDAO.find("*");
            List<Permission> permissions = permissionDAO.find("*");

            Set<WorkGroup> workGroupList = new HashSet<WorkGroup>();
            Set<Role> roleList = null;
            Set<Permission> permissionList = null;

            // For a group to match, one of its member Agents must carry in its username field the
            // DN built from this agent's samAccountName, compared ignoring case. The work is
            // proportional to all groups times their members, then all roles times their groups,
            // then all permissions times their roles.
            for(WorkGroup workGroup : workGroups){
                if (workGroup.getAgents() != null) {
                    for(Agent agent : workGroup.getAgents()){
                        if (agent.getUsername().equalsIgnoreCase(Agent.getDNForCN(user.getUsername()))) {
                            workGroupList.add(workGroup);
                            // A fresh role set is built for each matching membership, so each
                            // matched group gets only the roles that reference that group's DN.
                            roleList = new HashSet<Role>();
                            for(Role role : roles){
                                if (role.getWorkGroups() != null) {
                                    for(WorkGroup roleWorkGroup : role.getWorkGroups()){
                                        if (roleWorkGroup.getName().equalsIgnoreCase(WorkGroup.getDNForCN(workGroup.getName()))) {
                                            roleList.add(role);
                                            // A fresh permission set per matched role; because it
                                            // depends only on the role, a role matched through
                                            // several groups ends up with the same permissions
                                            // each time.
                                            permissionList = new HashSet<Permission>();
                                            for(Permission permission : permissions){
                                                if (permission.getRoles() != null) {
                                                    for(Role permissionRole : permission.getRoles()){
                                                        
                                                        if (permissionRole.getName().equalsIgnoreCase(Role.getDNForCN(role.getName()))) {
                                                            permissionList.add(permission);
                                                        }
                                                    }
                                                }
                                            }
                                            // Replaces the role's permission set on the Role
                                            // object loaded above, which is the same object placed
                                            // in the group's role set.
                                            role.setPermissions(permissionList);
                                        }
                                    }
                                }
                            }
                            // Replaces the roles on the WorkGroup object loaded above; that object
                            // is what goes into the agent's work-group set.
                            workGroup.setRoles(roleList);
                        }
                    }
                }
            }
            // The set is assigned even when empty, so a successfully read agent always has a
            // non-null work-group set.
            user.setWorkGroups(workGroupList);
        } catch (javax.naming.NamingException ne) {
            // A NamingException anywhere in the block, whether reading the entry or its values, is
            // printed and turned into null, the same answer as a missing agent.
            ne.printStackTrace();
            return null;
        }
        return user;
    }

    /**
     * create a agent in server
     * 
     * @param aUser
     *            agent to create
     */

    public void create(Agent aUser) throws DataAccessException {

        // A null agent is ignored without error.
        if (aUser == null) {
            return;
        }

        // true makes attribute IDs case-insensitive, so "SN" and "sn" name the same attribute.
        Attributes attribs = new BasicAttributes(true);

        // The object class comes from the same configuration key the search filter uses, so
        // entries created here are matched by find.
        attribs.put("objectClass",
                ConfigurationLoader.getProperty("schema.user.objectClass"));

        attribs.put("samAccountName", aUser.getUsername());
        attribs.put("givenName", aUser.getFirstname());
        attribs.put("sn", aUser.getLastname());
        // displayName starts as the username here, whereas modify(Agent) later sets it to first
        // name and last name.
        attribs.put("displayName", aUser.getUsername());
        attribs.put("userAccountControl", aUser.getAccountControl());

        // passes this agent's nationalCode to be set to ldapServer
        attribs.put("nationalCode", aUser.getNationalCode());

        // passes this agent's organizationId to be set to ldapServer
        attribs.put("organizationId", aUser.getOrganizationId());

        // passes this agent's active to be set to ldapServer
        attribs.put("active", aUser.getActive());

        try {
            // The entry is named CN=<username>,<Agent.SUFFIX>; the password and work-group changes
            // that follow address aUser.getDN(), so that must name this same entry, and
            // aUser.getWorkGroups() must not be null.
            ctx.createSubcontext("CN=" + aUser.getUsername() + ','
                    + Agent.SUFFIX, attribs);

            // adds password attribute for this agent
            this.updatePassword(aUser, aUser.getPassword());

            // adds agent to workGroups
            WorkGroupDAO workGroupDAO = new WorkGroupDAO();
            for (WorkGroup workGroup : aUser.getWorkGroups()) {
                ModificationItem mod = new ModificationItem(DirContext.ADD_ATTRIBUTE,
                        new BasicAttribute("users", aUser.getDN()));
                workGroupDAO.modify(workGroupDAO.fetch(workGroup.getName()), mod);
            }
        } catch (javax.naming.NamingException ne) {
            // Only NamingException is wrapped here; LdapAccessException from updatePassword and
            // DataAccessException from the work-group step pass through as they are, and the entry
            // created first stays in the directory.
            throw new LdapAccessException("Cannot create entity.", ne);
        }
    }

    /**
     * Encodes the new password, replaces unicodePwd and userAccountControl on the agent's entry,
     * and records the password on the Agent object only after the directory accepted the change.
     */
    public void updatePassword(Agent agent, String newPassword)
            throws LdapAccessException {
        // unicodePwd expects the quoted password in UTF-16LE
        String newPass = "\"" + newPassword + "\"";
        byte[] newUnicodePassword;

        try {
            // The quotes are part of the encoded value: "abc" becomes the five characters "abc" in
            // quotes, which is ten bytes in UTF-16LE.
            newUnicodePassword = newPass.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException uee) {
            throw new LdapAccessException("Cannot encode password.", uee);
        }

        // Both items go to the directory in one modifyAttributes call, in array order.
        ModificationItem[] mods = new ModificationItem[2];

        // The account-control value is the decimal text of the sum of the two flag constants.
        mods[0] = new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("unicodePwd", newUnicodePassword));
        if (agent.isAdmin()) {
            mods[1] = new ModificationItem(
                    DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute("userAccountControl",
                            Integer.toString(Agent.UF_NORMAL_ACCOUNT + Agent.UF_DONT_EXPIRE_PASSWD)));
        } else {
            mods[1] = new ModificationItem(
                    DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute("userAccountControl",
                            Integer.toString(Agent.UF_NORMAL_ACCOUNT + Agent.UF_DONT_EXPIRE_PASSWD)));
        }

        try {
            modify(agent, mods);
            modify(agent, mods);
        } catch (DataAccessException e) {
            // A DataAccessException from modify is wrapped so that callers of this method only see
            // LdapAccessException.
            throw new LdapAccessException("Cannot update password.", e);
        }
        // Reached only when no exception was raised, so the Agent keeps its old password if the
        // directory refused the change.
        agent.setPassword(newPassword);

    }

    /**
     * Removes the agent from the server.
     */

    public void remove(Agent aUser) throws DataAccessException {
        if (aUser == null) {
            return;
        }

        // Existence is checked first to give a clearer message, but exists also answers false when
        // the server cannot be reached, so that case reports "does not exist" too.
        if (exists(aUser) == false) {
            throw new LdapAccessException(
                    "The specified entity does not exist.");
        }

        try {
            ctx.destroySubcontext(aUser.getDN());
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot remove entity.", ne);
        }
    }

    /**
     * Builds a filter from the configured object class, the first RDN of searchPath and the query,
     * then searches one level under the parent of that RDN. For example, searchPath
     * "CN=u1,OU=A,DC=d" and query "givenName=b" give the filter "(&(objectClass=<class>)(CN=u1)
     * (givenName=b))" searched under "OU=A,DC=d".
     */
    private ArrayList<Attributes> search(String searchPath, String query)
            throws LdapAccessException {

        // create the filters
        // narrow it down to only users
        StringBuffer filterCalculated = new StringBuffer("(objectClass=")
                .append(ConfigurationLoader.getProperty("schema.user.objectClass"))
                .append(')');

        if (StringUtils.isNotBlank(searchPath)) {
            filterCalculated.insert(0, "(&");
            // searchPath is expected to contain a comma; the text before the first one becomes a
            // filter term.
            filterCalculated.append("(").append(
                    searchPath.substring(0, searchPath.indexOf(",")))
                    .append(")");
        }
        if (StringUtils.isNotBlank(query)) {
            filterCalculated.append(" (").append(query).append(")");

        }
        filterCalculated.append(")");

        // indexOf + 1 drops the first RDN and its comma, leaving the parent as the search base.
        searchPath = searchPath.substring(searchPath.indexOf(",") + 1);

        return search(searchPath, filterCalculated.toString(),
                ONE_LEVEL_SEARCH_CONTROL);
    }

    /**
     * Collects the attribute set of each hit in the order the server returns them; the hit names
     * are not kept, so callers see only what the attributes contain.
     */
    public final ArrayList<Attributes> search(final String searchPath,
            final String filter, final SearchControls controls)
            throws LdapAccessException {

        final ArrayList<Attributes> ret = new ArrayList<Attributes>();

        try {
            // search the given path
            NamingEnumeration<SearchResult> results = ctx.search(searchPath,
                    filter, controls);

            // iterate through the results, adding to the associated list
            while (results.hasMoreElements()) {
                SearchResult res = results.next();
                ret.add(res.getAttributes());

            }
            return ret;
        } catch (NamingException ne) {
            throw new LdapAccessException("Cannot search" + "جستجو انجام نشد",
                    ne);
        }
    }

    /**
     * between lots of find methods, find agents who are in a specified
     * workgroup
     * 
     * @param searchPath
     *            name of work group
     * @return the list of agents who are in this work group
     */

    public List<Agent> find(final String searchPath) throws DataAccessException {
        // Same as the full overload with no query and no format arguments.
        return find(searchPath, null,null, null);
    }

    public List<Agent> find(final String searchPath, final String query) throws DataAccessException {
        return find(searchPath, null, query, null);
    }



    /**
     * Java prefers non-varargs overloads, so a call with zero or one extra string binds to the
     * overloads above; this one is reached with two or more strings or an explicit array.
     */
    public List<Agent> find(final String searchPath, final String... arguments) throws DataAccessException {
        return find(searchPath, null, null, arguments);
    }



    public List<Agent> find(final String searchPath, final SortControl sortControl, final String query, final String... arguments) throws DataAccessException {

        Agent user = null;
        String dn = searchPath;
        // A bare name is widened to a DN before any format arguments are applied.
        if (!Agent.isDN(searchPath)) {
            dn = Agent.getDNForCN(searchPath);
        }
        if (dn != null && arguments != null && arguments.length > 0) {
            // Arguments fill numbered placeholders, for example "CN={0},OU=A" with "u1" gives
            // "CN=u1,OU=A"; MessageFormat treats apostrophes in the pattern as quoting.
            dn = MessageFormat.format(dn, (Object[]) arguments);
        }

        ArrayList<Attributes> results = search(dn, query);

        if (results == null || results.size() == 0) {
            // The empty list returned here is immutable.
            return (Collections.emptyList());
        }

        ArrayList<Agent> list = new ArrayList<Agent>(results.size());
        for (final Attributes attribs : results) {
            // Entries with no attributes are skipped with a log line, so the result can be shorter
            // than the search result.
            if (attribs == null || attribs.size() == 0) {
                System.out.println("Entity has no attributes. bypass it.");
                continue;
            }

            try {
                // Only username, first name, last name and work groups are read here, unlike
                // fetch, which also reads national code, organization id and active state and
                // resolves roles and permissions.
                user = new Agent();
                // sets username attribute
                Attribute attrib = attribs.get("samAccountName");
                if (attrib != null) {
                    user.setUsername((String) attrib.get(0));
                }

                // sets firstname attribute
                attrib = attribs.get("givenName");
                if (attrib != null) {
                    user.setFirstname((String) attrib.get(0));
                }

                // sets lastname attribute
                attrib = attribs.get("sn");
                if (attrib != null) {
                    user.setLastname((String) attrib.get(0));
                }

                // sets workGroups attribute
                attrib = attribs.get("workGroups");
                // Every value of the entry's "workGroups" attribute becomes its own WorkGroup
                // built from that string.
                if (attrib != null) {
                    Set<WorkGroup> workGroups = new HashSet<WorkGroup>();
                    for (NamingEnumeration e = attrib.getAll(); e
                            .hasMoreElements();) {
                        String val = (String) e.next();
                        workGroups.add(new WorkGroup(val));
                    }
                    user.setWorkGroups(workGroups);
                }
            } catch (javax.naming.NamingException ne) {
                // A NamingException while reading values is printed, and the partly filled Agent
                // is still added below.
                ne.printStackTrace();
            }
            list.add(user);
        }
        return list;
    }

    /**
     * Applies the given modifications to this agent's entry.
     * 
     * @param aUser
     *            agent that should be updated
     * @param mods
     *            array of modfication values
     */

    public void modify(Agent aUser, ModificationItem[] mods)
            throws DataAccessException {
        // A null agent, a null or empty array, or an agent with no DN makes the call do nothing.
        if (aUser == null || mods == null || mods.length == 0) {
            return;
        }
        String dn = aUser.getDN();
        if (dn == null) {
            return;
        }

        List<ModificationItem> directMods = new ArrayList<ModificationItem>();
        // All items are applied in one modifyAttributes call, in array order.
        for (ModificationItem mod : mods) {
            directMods.add(mod);
        }

        if (directMods.size() > 0) {
            try {
                ctx.modifyAttributes(dn, directMods
                        .toArray(new ModificationItem[directMods.size()]));
            } catch (NoSuchAttributeException nsae) {
                throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
            } catch (InvalidAttributeValueException iave) {
                throw new LdapAccessException("Invalid Attribute Value", iave);
            } catch (javax.naming.NamingException ne) {
                throw new LdapAccessException(
                        "Cannot modify attributes on dn = " + dn, ne);
            }
        }
    }

    /**
     * Replaces seven attributes of the agent's entry with the Agent's current values and applies
     * them as one modifyAttributes call.
     */
    public void modify(Agent aUser) throws DataAccessException {

        // modification items these should be modify on the basis of a Agent
        ModificationItem[] mods = new ModificationItem[7];
        mods[0] = new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("samAccountName", aUser.getUsername()));
        mods[1] = new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("givenName", aUser.getFirstname()));
        mods[2] = new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("sn", aUser.getLastname()));
        // First name "A" and last name "B" give "A B"; Java string concatenation writes a null
        // part as the text "null".
        mods[3] = new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("displayName", aUser
                        .getFirstname()
                        + " " + aUser.getLastname()));

        // Add this agent's nationalCode to be modified to ldapServer
        mods[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("nationalCode", aUser.getNationalCode()));

        // Add this agent's organizationId to be modified to ldapServer
        mods[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("organizationId", aUser.getOrganizationId()));

        // Add this agent's active status to be modified to ldapServer
        mods[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("active", aUser.getActive()));

        if (aUser == null || mods == null || mods.length == 0) {
            return;
        }
        String dn = aUser.getDN();
        if (dn == null) {
            return;
        }

        List<ModificationItem> directMods = new ArrayList<ModificationItem>();
        for (ModificationItem mod : mods) {
            directMods.add(mod);
        }

        if (directMods.size() > 0) {
            try {
                ctx.modifyAttributes(dn, directMods
                        .toArray(new ModificationItem[directMods.size()]));

            } catch (NoSuchAttributeException nsae) {
                throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
            } catch (InvalidAttributeValueException iave) {
                throw new LdapAccessException("Invalid Attribute Value", iave);
            } catch (javax.naming.NamingException ne) {
                throw new LdapAccessException(
                        "Cannot modify attributes on dn = " + dn, ne);
            }
        }

    }

    /**
     * Applies a single item the same way as the array overload; a null item or an agent with no DN
     * makes the call do nothing.
     */
    public void modify(Agent aUser, ModificationItem mods)
            throws DataAccessException {

        if (aUser == null || mods == null) {
            return;
        }
        String dn = aUser.getDN();
        if (dn == null) {
            return;
        }

        List<ModificationItem> directMods = new ArrayList<ModificationItem>();
        directMods.add(mods);

        if (directMods.size() > 0) {
            try {
                ctx.modifyAttributes(dn, directMods
                        .toArray(new ModificationItem[directMods.size()]));
            } catch (NoSuchAttributeException nsae) {
                throw new LdapAccessException("No such attribute on dn = " + dn, nsae);
            } catch (InvalidAttributeValueException iave) {
                throw new LdapAccessException("Invalid Attribute Value", iave);
            } catch (javax.naming.NamingException ne) {
                throw new LdapAccessException(
                        "Cannot modify attributes on dn = " + dn, ne);
            }
        }

    }

    /**
     * Reads both entries from the directory, overlays newUser's first name, last name, national
     * code, organization id and active state onto the second, then compares value by value. With
     * the same DN for both agents, only those five fields can differ: old givenName "a" with new
     * first name "b" yields REMOVE givenName=a followed by ADD givenName=b.
     */
    public ModificationItem[] diff(Agent oldUser, Agent newUser) {
        if (oldUser == null || newUser == null) {
            System.out.println("Canno get diff while entities are null.");
            return null;
        }

        Attributes oldAttributes = null;
        Attributes newAttributes = null;
        ArrayList<Attribute> diffAttributes = null;

        try {
            oldAttributes = ctx.getAttributes(oldUser.getDN());
            newAttributes = ctx.getAttributes(newUser.getDN());
            // the new agent's own values stand in for what its entry holds
            LdapConnection.putValue(newAttributes, "givenName", newUser.getFirstname());
            LdapConnection.putValue(newAttributes, "sn", newUser.getLastname());
            LdapConnection.putValue(newAttributes, "nationalCode", newUser.getNationalCode());
            LdapConnection.putValue(newAttributes, "organizationId", newUser.getOrganizationId());
            LdapConnection.putValue(newAttributes, "active", newUser.getActive());
            diffAttributes = new ArrayList<Attribute>();
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }

        Attribute attrib = null;
        Attribute newAttrib = null;
        String id = null;
        List<ModificationItem> mods = new ArrayList<ModificationItem>();
        ModificationItem mod = null;
        NamingEnumeration<? extends Attribute> oldEnumeration = oldAttributes
                .getAll();
        try {
            // foreach attributes int old entity
            while (oldEnumeration.hasMoreElements()) {
                // gather ldap old attribute
                attrib = oldEnumeration.next();

                // get same new ldap attribute
                newAttrib = newAttributes.remove(attrib.getID());

                // if new attribute doesn't exists
                if (newAttrib == null) {
                    // An attribute missing from the new entry is removed as a whole, with all its
                    // old values.
                    mod = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                            attrib);
                    mods.add(mod);
                } else {
                    // new attribute already exists
                    id = attrib.getID();
                    // A working copy of the new values; each old value found in it is taken out,
                    // and what is left must be added.
                    ArrayList<String> newValues = new ArrayList<String>(newAttrib
                            .size());

                    for (NamingEnumeration internal = newAttrib.getAll(); internal
                            .hasMoreElements();) {
                        // Values are cast to String, so every attribute compared must yield string
                        // values.
                        newValues.add((String) internal.next());
                    }

                    BasicAttribute basic = null;
                    String obj = null;
                    // foreach value in this attribute
                    for (NamingEnumeration internal = attrib.getAll(); internal
                            .hasMoreElements();) {
                        obj = (String) internal.next();

                        // try to remove similar value attributes from list
                        if (newValues.remove(obj)) {
                            // value kept in the new attribute
                        }
                        // old value missing from the new attribute
                        else {
                            // For each attribute, its value removals are listed before its value
                            // additions.
                            basic = new BasicAttribute(id, obj);
                            mod = new ModificationItem(
                                    DirContext.REMOVE_ATTRIBUTE, basic);
                            mods.add(mod);
                        }
                    }

                    // foreach value in this new attribute
                    for (String s : newValues) {
                        basic = new BasicAttribute(id, s);
                        mod = new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                basic);
                        mods.add(mod);
                    }
                }
            }

            // foreach attributes int new entity
            NamingEnumeration<? extends Attribute> newEnumeration = newAttributes
                    .getAll();
            while (newEnumeration.hasMoreElements()) {
                newAttrib = newEnumeration.next();
                // An attribute only the new entry has is added whole.
                mod = new ModificationItem(DirContext.ADD_ATTRIBUTE, newAttrib);
                mods.add(mod);
            }
        } catch (NamingException ne) {
            ne.printStackTrace();
            return null;
        }
        // Items follow the old entry's enumeration order, then the new-only attributes.
        return mods.toArray(new ModificationItem[mods.size()]);
    }

    /**
     * allocate a agent to work groups
     * 
     * @param aUser
     *            user who should be allocated
     * @param aWorkGroups
     *            work groups
     */
    public void joinToWorkGroup(Agent aUser, Set aWorkGroups)
            throws DataAccessException {
        // The raw set is used as a set of WorkGroup, so every element must be a WorkGroup.
        Set<? extends WorkGroup> workGroupList = aWorkGroups;
        if (aUser == null || workGroupList == null
                || workGroupList.size() == 0) {
            System.out
                    .println("asked join but did nothing since agent|groups was null or empty");
            return;
        }

        // One slot reused for each group; it is overwritten before every call.
        ModificationItem[] mods = new ModificationItem[1];

        for (WorkGroup workGroup : workGroupList) {
            // Adds this agent's DN as a value of the group's "users" attribute, passing the given
            // WorkGroup object directly rather than fetching it by name as create does.
            mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
                    new BasicAttribute("users", aUser.getDN()));
            WorkGroupDAO workGroupDAO = new WorkGroupDAO();
            workGroupDAO.modify(workGroup, mods);
        }
    }

    /**
     * remove allocation of a agent to work groups
     * 
     * @param aUser
     *            user who should be dis joined
     * @param aWorkGroups
     *            work groups
     */
    public void disjoinFromWorkGroup(Agent aUser, Set aWorkGroups)
            throws DataAccessException {
        Set<? extends WorkGroup> workGroupList = aWorkGroups;
        if (aUser == null || workGroupList == null
                || workGroupList.size() == 0) {
            System.out
                    .println("asked disjoin but did nothing since agent|groups was null or empty");
            return;
        }

        ModificationItem[] mods = new ModificationItem[1];

        for (WorkGroup workGroup : workGroupList) {
            // Removes only this agent's DN value from "users"; other members of the group remain.
            mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                    new BasicAttribute("users", aUser.getDN()));
            WorkGroupDAO workGroupDAO = new WorkGroupDAO();
            workGroupDAO.modify(workGroup, mods);
        }
    }
}
