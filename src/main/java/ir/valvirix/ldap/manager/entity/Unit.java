package ir.valvirix.ldap.manager.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * An organisational unit, stored as CN=&lt;name&gt; under {@link #SUFFIX}; its child units' DNs are
 * in member.
 */
public class Unit extends BaseEntity {

	public static final String SUFFIX = LDAP_OU + "Units" + LDAP_COLON + LDAP_SUFFIX;

	private String name;
	private String description;
	private Unit parent;
	private Set<Unit> children = new HashSet<Unit>();

	public Unit() {
	}

	/**
	 * @param name the unit's CN, or its DN as read from a parent's member
	 */
	public Unit(String name) {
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

	public Unit getParent() {
		return parent;
	}

	public void setParent(Unit parent) {
		this.parent = parent;
	}

	public Set<Unit> getChildren() {
		return children;
	}

	public void setChildren(Set<Unit> children) {
		this.children = children;
	}
}
