/*
 * Holds a permission's name, description and roles, and derives its DN from the name, whether that
 * is a bare CN or a full DN.
 */
package ir.valvirix.ldap.manager.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * A permission, stored as CN=&lt;name&gt; under {@link #SUFFIX}; its roles' DNs are in roles.
 */
public class Permission extends BaseEntity {

	public static final String SUFFIX = LDAP_OU + "Permissions" + LDAP_COLON + LDAP_SUFFIX;

	private String name;
	private String description;
	/**
	 * Roles read back from a permission entry are named by their DNs, which
	 * RoleDAO.getPermissionsFromRole compares against a role's DN.
	 */
	private Set<Role> roles = new HashSet<Role>();

	public Permission() {
	}

	public static String getDNForCN(String cn) {
		return cn == null ? null : LDAP_CN + cn + LDAP_COLON + SUFFIX;
	}

	public String getDN() {
		return name == null || isDN(name) ? name : getDNForCN(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}
}
