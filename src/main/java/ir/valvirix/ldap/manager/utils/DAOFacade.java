/*
 * Groups six DAO objects behind one holder: the constructor creates one of each, and the getters
 * hand back those same instances, so every caller of one facade shares them.
 */
package ir.valvirix.ldap.manager.utils;

import ir.valvirix.ldap.manager.dao.AgentDAO;
import ir.valvirix.ldap.manager.dao.AuthenticateDAO;
import ir.valvirix.ldap.manager.dao.PermissionDAO;
import ir.valvirix.ldap.manager.dao.RoleDAO;
import ir.valvirix.ldap.manager.dao.UnitDAO;
import ir.valvirix.ldap.manager.dao.WorkGroupDAO;

public class DAOFacade {
		
		public AgentDAO userDAO = null;
		public WorkGroupDAO workGroupDAO = null;
		public RoleDAO roleDAO = null;
		public AuthenticateDAO authenticateDAO = null;
		public PermissionDAO permissionDAO = null;
		public UnitDAO unitDAO = null;
		
		/**
		 * Each field starts null and is filled here, so the getters return non-null objects unless
		 * a public field is later reassigned.
		 */
		public DAOFacade(){
			this.userDAO = new AgentDAO();
			this.workGroupDAO = new WorkGroupDAO();
			this.roleDAO = new RoleDAO();
			this.authenticateDAO = new AuthenticateDAO();
			this.permissionDAO = new PermissionDAO();
			this.unitDAO = new UnitDAO();
		}
		
		public AgentDAO getAgentDAO() {
			return userDAO;
		}
		public AuthenticateDAO getAuthenticateDAO() {
			return authenticateDAO;
		}
		public WorkGroupDAO getWorkGroupDAO() {
			return workGroupDAO;
		}		
		public RoleDAO getRoleDAO() {
			return roleDAO;
		}
		public PermissionDAO getPermissionDAO() {
			return permissionDAO;
		}
		/**
		 * Returns the same field as getAgentDAO, so both names yield one shared AgentDAO.
		 */
		public AgentDAO getUserDAO() {
			return userDAO;
		}
		public UnitDAO getUnitDAO() {
			return unitDAO;
		}
		
}
