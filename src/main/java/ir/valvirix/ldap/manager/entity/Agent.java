/*
 * Holds an agent account's identity, personal details, active-flag text and work groups, and
 * derives the entry's DN from the username. The username may be a bare CN or, when read from a
 * work group's users, a full DN; getDN and isAdmin accept either form.
 */
package ir.valvirix.ldap.manager.entity;

import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * An agent (user account), stored as CN=&lt;username&gt; under {@link #SUFFIX}.
 */
public class Agent extends BaseEntity {

	public static final String SUFFIX = LDAP_OU + "Agents" + LDAP_COLON + LDAP_SUFFIX;

	private String username;
	private String password;
	private String firstname;
	private String lastname;
	private String nationalCode;
	private String organizationId;
	private String active;
	private Set<WorkGroup> workGroups = new HashSet<WorkGroup>();

	public Agent() {
	}

	/**
	 * @param username the agent's CN, or its DN as read from a work group's users
	 */
	public Agent(String username) {
		this.username = username;
	}

	public Agent(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * A null CN gives null, not a DN containing "null".
	 */
	public static String getDNForCN(String cn) {
		return cn == null ? null : LDAP_CN + cn + LDAP_COLON + SUFFIX;
	}

	/**
	 * A username already in DN form is returned unchanged; otherwise it is placed under SUFFIX.
	 */
	public String getDN() {
		return username == null || isDN(username) ? username : getDNForCN(username);
	}

	/**
	 * True when this agent is the configured admin.user.
	 */
	public boolean isAdmin() {
		// The comparison ignores case. It is false for a null username or when admin.user is
		// unset, and reading the setting loads the configuration file on first use.
		return username != null && getDN().equalsIgnoreCase(ConfigurationLoader.getProperty("admin.user"));
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getNationalCode() {
		return nationalCode;
	}

	public void setNationalCode(String nationalCode) {
		this.nationalCode = nationalCode;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public Set<WorkGroup> getWorkGroups() {
		return workGroups;
	}

	public void setWorkGroups(Set<WorkGroup> workGroups) {
		this.workGroups = workGroups;
	}
}
