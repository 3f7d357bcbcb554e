package ir.valvirix.ldap.manager.dao;

public interface BaseAuthenticateDAO {

	/**
	 * Check the authorization of the specified user.
	 * 
	 * @return <code>True</code> iff the credentials of the specified user
	 *         allowed them to be logged in to.
	 */
	public boolean authenticateAgent(String password, String username);

}
