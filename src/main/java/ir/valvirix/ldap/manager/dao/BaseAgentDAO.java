package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.Agent;
import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.WorkGroup;

import java.util.List;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.SortControl;

public interface BaseAgentDAO<T extends Agent> {

	/**
	 * check if this agent exists inside Ldap server
	 * 
	 * 
	 * @param aUser
	 *            agent which should be find
	 * @return true iff this agent exists
	 */
	boolean exists(T aUser)throws DataAccessException;

	/**
	 * get attributes of this agent
	 * 
	 * @param username
	 *            distinguished name of the agent whose attributes should get
	 * @return attributes
	 */

	public Attributes attributes(String username)throws DataAccessException;

	/**
	 * update , change old password with new one in ldap
	 */
	public void updatePassword(final Agent aUser,
			final String newPassword) throws LdapAccessException;

	/**
	 * Retrieves the specified agent.
	 * 
	 * @param dn
	 *            The agent given name or distinguished name toretrieve.
	 * @return The located agent, or null if the agent cannot be found.
	 */
	public abstract T fetch(String dn)throws DataAccessException;

	/**
	 * create a agent in server
	 * 
	 * @param aUser
	 *            agent to create
	 */

	public void create(T aUser)throws DataAccessException;

	/**
	 * Removes the agent from the server.
	 */

	public void remove(T aUser)throws DataAccessException;

	/**
	 * Applies the given modifications to this agent's entry.
	 * 
	 * @param aUser
	 *            agent that should be updated
	 * @param newAttributes
	 *            array of modfication values
	 */

	public void modify(T aUser, ModificationItem[] newAttributes)throws DataAccessException;

	/**
	 * Computes the modifications that turn the attributes of the old agent
	 * into the attributes of the new agent.
	 * 
	 * return null if either agent is null or the attributes cannot be read
	 */

	ModificationItem[] diff(T oldUser, T newUser);

	/**
	 * remove allocation of a agent to work groups
	 * 
	 * @param aUser
	 *            user who should be dis joined
	 * @param aWorkGroups
	 *            work groups
	 */

	public void disjoinFromWorkGroup(T aUser, Set<? extends WorkGroup> aWorkGroups)throws DataAccessException;

	/**
	 * allocate a agent to work groups
	 * 
	 * @param aUser
	 *            user who should be allocated
	 * @param aWorkGroups
	 *            work groups
	 */

	public void joinToWorkGroup(T aUser, Set<? extends WorkGroup> aWorkGroups)throws DataAccessException;

	/**
	 * between lots of find methods, find agents who are in a specified
	 * workgroup
	 * 
	 * @param searchPath
	 *            name of work group
	 * @return the list of agents who are in this work group
	 */

	public List<T> find(String searchPath)throws DataAccessException;

	public List<T> find(String searchPath, String query)throws DataAccessException;

	public List<T> find(String searchPath, String... arguments)throws DataAccessException;

	public List<T> find(String searchPath,
			SortControl sortControl, String query,
			String... arguments)throws DataAccessException;

}
