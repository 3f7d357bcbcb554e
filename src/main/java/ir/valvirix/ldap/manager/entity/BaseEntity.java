package ir.valvirix.ldap.manager.entity;

import ir.valvirix.ldap.manager.utils.ConfigurationLoader;

public abstract class BaseEntity
	{
		public static final String LDAP_OU = "OU=";
		public static final String LDAP_CN = "CN=";
		public static final char LDAP_COLON = ',';
		/**
		 * Read once when the class is loaded, so later changes to the property are not seen.
		 */
		public static final String LDAP_SUFFIX = ConfigurationLoader.getProperty("schema.suffix.root");
		// AD UAC Flags
		public static final int UF_ACCOUNTDISABLE = 0x0002;			// user account disable
		public static final int UF_PASSWD_NOTREQD = 0x0020;			// password not required
		public static final int UF_PASSWD_CANT_CHANGE = 0x0040;		// user cannot change password
		public static final int UF_NORMAL_ACCOUNT = 0x0200;			// typical user
		public static final int UF_DONT_EXPIRE_PASSWD = 0x10000;		// password does not expire
		public static final int UF_PASSWORD_EXPIRED = 0x800000;		// password expired
		
		/**
		 * Any comma makes the value count as a DN. A null argument throws.
		 */
		public static boolean isDN(String dnOrCN){
			return dnOrCN.contains(",");
		}
		/**
		 * Returns the value of the first component, e.g. "CN=Ali,OU=Units" gives "Ali". Without
		 * '=' it starts at index 0, and without ',' it runs to the end.
		 */
		public static String getCNForDN(String dn){
			if ( dn == null) return null;
			int start = dn.indexOf('=')+1;
			int end = dn.indexOf(',');
			if ( end == -1 ) end = dn.length();
			return dn.substring(start, end);
		}
		
		
		
		/***************  start attribute *****************/
		public boolean accountDisabled = false;
		public boolean cantChangePassword = false;
		public boolean normalAccount = true;
		public boolean dontExpirePassword = true;
		public boolean passwordExpired = false;
		public boolean passwordNotRequired = false;

		/**
		 * The flags are distinct bits, so adding them equals OR-ing them. The defaults give
		 * 0x200+0x10000 = 66048, returned as a decimal string.
		 */
		public String getAccountControl(){
			int accountControl = 0;
			if ( accountDisabled )
				accountControl += UF_ACCOUNTDISABLE;
			if ( cantChangePassword )
				accountControl += UF_PASSWD_CANT_CHANGE;
			if ( dontExpirePassword )
				accountControl += UF_DONT_EXPIRE_PASSWD;
			if ( normalAccount )
				accountControl += UF_NORMAL_ACCOUNT;
			if ( passwordExpired )
				accountControl += UF_PASSWORD_EXPIRED;
			if ( passwordNotRequired )
				accountControl += UF_PASSWD_NOTREQD;
			return Integer.toString(accountControl);
		}

		/***************  end attribute *****************/
	}
