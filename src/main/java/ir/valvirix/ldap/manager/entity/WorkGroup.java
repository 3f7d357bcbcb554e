package ir.valvirix.ldap.manager.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * A work group, stored as CN=&lt;name&gt; under {@link #SUFFIX}; its agents' DNs are in users.
 */
public class WorkGroup extends BaseEntity {

	public static final String SUFFIX = LDAP_OU + "WorkGroups" + LDAP_COLON + LDAP_SUFFIX;

	private String name;
	private String description;
	private Set<Agent> agents = new HashSet<Agent>();
	private Set<Role> roles = new HashSet<Role>();

	public WorkGroup() {
	}

	/**
	 * @param name the work group's CN, or its DN as read from a role's workGroups
	 */
	public WorkGroup(String name) {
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

	public Set<Agent> getAgents() {
		return agents;
	}

	public void setAgents(Set<Agent> agents) {
		this.agents = agents;
	}

	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}
}
