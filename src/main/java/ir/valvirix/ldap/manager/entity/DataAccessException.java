package ir.valvirix.ldap.manager.entity;

/**
 * Checked exception for every failure while serving persistence requests or queries.
 */
public class DataAccessException extends Exception {

	public DataAccessException() {
		super();
	}

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(Throwable cause) {
		super(cause);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
