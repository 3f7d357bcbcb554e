/*
 * Runs a manual directory check: removes a Unit built from a name, then fetches a Unit by the DN
 * derived from a CN and prints its name.
 */
package ir.valvirix.ldap.manager.test;

import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Unit;
import ir.valvirix.ldap.manager.utils.DAOFacade;

public class TestLdap {

	public TestLdap() {
		
	}

	public static void main(String[] args) {
		
		try {
			DAOFacade daoFacade = new DAOFacade();

			daoFacade.getUnitDAO().remove(new Unit("testName"));
			Unit unit = daoFacade.getUnitDAO().fetch(Unit.getDNForCN("CBI"));
			System.out.println(unit.getName());
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
	}
}
