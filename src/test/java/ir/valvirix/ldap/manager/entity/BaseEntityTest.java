/*
 * Checks pure entity logic with no directory: how an agent's switches add up to an account-control
 * value, and how getCNForDN and isDN treat a DN, a bare name and null.
 */
package ir.valvirix.ldap.manager.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseEntityTest {

	@Test
	public void accountControlAddsTheFlagOfEachSwitchThatIsOn() {
		Agent agent = new Agent();
		// a normal account whose password does not expire, and which needs a password
		assertEquals(Integer.toString(0x200 + 0x10000), agent.getAccountControl());

		agent.accountDisabled = true;
		agent.cantChangePassword = true;
		agent.passwordExpired = true;
		// Each switch turned on adds its flag: 66048 + 2 + 64 + 8388608 = "8454722".
		assertEquals(Integer.toString(0x200 + 0x10000 + 0x2 + 0x40 + 0x800000), agent.getAccountControl());

		agent.normalAccount = false;
		agent.dontExpirePassword = false;
		agent.passwordNotRequired = true;
		// Turning a switch off drops its flag: 2 + 64 + 8388608 + 32 = "8388706".
		assertEquals(Integer.toString(0x2 + 0x40 + 0x800000 + 0x20), agent.getAccountControl());
	}

	@Test
	public void cnForDnAndIsDnTellADnFromABareName() {
		assertEquals("Ali", BaseEntity.getCNForDN("CN=Ali,OU=Units,DC=x"));
		// A bare name comes back unchanged, and null gives null.
		assertEquals("Ali", BaseEntity.getCNForDN("Ali"));
		assertNull(BaseEntity.getCNForDN(null));

		assertTrue(BaseEntity.isDN("CN=Ali,OU=Units,DC=x"));
		assertFalse(BaseEntity.isDN("Ali"));
		// Unlike getCNForDN, isDN throws on null.
		assertThrows(NullPointerException.class, () -> BaseEntity.isDN(null));
	}
}
