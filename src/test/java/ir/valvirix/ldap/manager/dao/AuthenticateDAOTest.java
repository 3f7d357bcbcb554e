/*
 * Checks that authenticateAgent, given a password and a DN, accepts an agent's own password and
 * returns false for a wrong password or for a DN with no entry.
 */
package ir.valvirix.ldap.manager.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.valvirix.ldap.manager.DirectoryTestBase;
import ir.valvirix.ldap.manager.entity.Agent;

import org.junit.Test;

public class AuthenticateDAOTest extends DirectoryTestBase {

	@Test
	public void acceptsTheAgentsPassword() throws Exception {
		Agent agent = newAgent(unique("agent"), "S3cret!");
		assertTrue(facade.getAuthenticateDAO().authenticateAgent("S3cret!", agent.getDN()));
	}

	@Test
	public void refusesAWrongPasswordAndAnUnknownAgent() throws Exception {
		Agent agent = newAgent(unique("agent"), "S3cret!");
		assertFalse(facade.getAuthenticateDAO().authenticateAgent("wrong", agent.getDN()));
		// The DN is well formed, but unique ensures that no entry was made under it.
		assertFalse(facade.getAuthenticateDAO().authenticateAgent("S3cret!", Agent.getDNForCN(unique("nobody"))));
	}
}
