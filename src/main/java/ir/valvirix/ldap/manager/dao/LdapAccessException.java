/*
 * Wraps failures of directory operations as a DataAccessException, so DAO methods can report them
 * through their declared throws clause with a message and cause.
 */
package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.DataAccessException;

/**
 * Ldap DAO exception. All the exceptions while serving persistence
 * requests/queries.
 * 
 */
public class LdapAccessException extends DataAccessException {

    protected LdapAccessException(){
        super();
    }

    public LdapAccessException(String message) {
        super(message);
    }

    public LdapAccessException(Throwable cause) {
        super(cause);
    }

    /**
     * PermissionDAO uses this form to keep the NamingException from the directory call as the
     * cause.
     */
    public LdapAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
