package ir.valvirix.ldap.manager.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * A role, stored as CN=&lt;name&gt; under {@link #SUFFIX}; its work groups' DNs are in workGroups.
 */
public class Role extends BaseEntity {

	public static final String SUFFIX = LDAP_OU + "Roles" + LDAP_COLON + LDAP_SUFFIX;

	private String name;
	private String description;
	private Set<WorkGroup> workGroups = new HashSet<WorkGroup>();
	private Set<Permission> permissions = new HashSet<Permission>();

	public Role() {
	}

	/**
	 * @param name the role's CN, or its DN as read from a permission's roles
	 */
	public Role(String name) {
		this.name = name;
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

	public Set<WorkGroup> getWorkGroups() {
		return workGroups;
	}

	public void setWorkGroups(Set<WorkGroup> workGroups) {
		this.workGroups = workGroups;
	}

	public Set<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions;
	}
}
