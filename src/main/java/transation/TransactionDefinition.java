package transation;

import java.sql.Connection;

/**
 * Standard transaction attributes: propagation behavior, isolation level,
 * timeout and read-only flag.
 */
public class TransactionDefinition {

	public static final int PROPAGATION_REQUIRED = 0;

	/**
	 * Use the default isolation level of the underlying datastore.
	 */
	public static final int ISOLATION_DEFAULT = -1;

	/**
	 * A constant indicating that dirty reads, non-repeatable reads and phantom
	 * reads can occur. This level allows a row changed by one transaction to be
	 * read by another transaction before any changes in that row have been
	 * committed (a "dirty read"). If any of the changes are rolled back, the
	 * second transaction will have retrieved an invalid row.
	 */
	public static int ISOLATION_READ_UNCOMMITTED = Connection.TRANSACTION_READ_UNCOMMITTED;
	/**
	 * A constant indicating that dirty reads are prevented; non-repeatable
	 * reads and phantom reads can occur. This level only prohibits a
	 * transaction from reading a row with uncommitted changes in it.
	 */
	public static int ISOLATION_READ_COMMITTED = Connection.TRANSACTION_READ_COMMITTED;
	/**
	 * A constant indicating that dirty reads and non-repeatable reads are
	 * prevented; phantom reads can occur. This level prohibits a transaction
	 * from reading a row with uncommitted changes in it, and it also prohibits
	 * the situation where one transaction reads a row, a second transaction
	 * alters the row, and the first transaction rereads the row, getting
	 * different values the second time (a "non-repeatable read").
	 */
	public static int ISOLATION_REPEATABLE_READ = Connection.TRANSACTION_REPEATABLE_READ;
	/**
	 * A constant indicating that dirty reads, non-repeatable reads and phantom
	 * reads are prevented. This level includes the prohibitions in
	 * <code>TRANSACTION_REPEATABLE_READ</code> and further prohibits the
	 * situation where one transaction reads all rows that satisfy a
	 * <code>WHERE</code> condition, a second transaction inserts a row that
	 * satisfies that <code>WHERE</code> condition, and the first transaction
	 * rereads for the same condition, retrieving the additional "phantom" row
	 * in the second read.
	 */
	public static int ISOLATION_SERIALIZABLE = Connection.TRANSACTION_SERIALIZABLE;

	private int TIMEOUT_DEFAULT = -1;

	/**
	 * -1 means "not set". TransationUtils reads -1 as a request for auto-commit instead of a
	 * transaction.
	 */
	private int propagationBehavior = -1;

	/**
	 * -1 means "not set" and equals ISOLATION_DEFAULT. With it, beginTransaction leaves the
	 * connection's isolation unchanged.
	 */
	private int isolationLevel = -1;

	private int timeout = TIMEOUT_DEFAULT;

	private boolean readOnly = false;

	public TransactionDefinition() {
	}

	/**
	 * Parses a comma-separated list such as
	 * "PROPAGATION_REQUIRED,ISOLATION_READ_COMMITTED,TIMEOUT_30,READONLY", which gives propagation
	 * 0, isolation 2, timeout 30 and read-only true. A null string leaves every default in place.
	 */
	public TransactionDefinition(String attrStr) {
		String[] attrs = null;
		if(attrStr != null){
			attrs = attrStr.split(",");
		}
		if (attrs != null) {
			for (int i = 0; i < attrs.length; i++) {
				String attr = attrs[i];
				// Prefixes are matched case-sensitively and tokens are not trimmed, so "
				// TIMEOUT_30" or "timeout_30" matches nothing and is silently skipped. Unknown
				// names after a known prefix are skipped by the setters too.
				if (attr.startsWith("PROPAGATION_")) {
					setPropagationBehaviorName(attr);
				} else if (attr.startsWith("ISOLATION_")) {
					setIsolationLevelName(attr);
				} else if (attr.startsWith("TIMEOUT_")) {
					setTimeoutName(attr);
				} else if (attr.startsWith("READ")) {
					setReadonlyName(attr);
				}
			}
		}
	}

	/**
	 * Only PROPAGATION_REQUIRED is recognised. Any other name keeps the previous value, -1 by
	 * default.
	 */
	public final void setPropagationBehaviorName(String constantName) {
		if ("PROPAGATION_REQUIRED".equalsIgnoreCase(constantName)) {
			propagationBehavior = PROPAGATION_REQUIRED;
		}
	}

	public final int getPropagationBehavior() {
		return propagationBehavior;
	}

	/**
	 * Set the isolation level by the name of the corresponding constant in this
	 * class.
	 * 
	 * @param constantName
	 *            name of the constant
	 */
	public final void setIsolationLevelName(String constantName) {
		if ("ISOLATION_READ_UNCOMMITTED".equalsIgnoreCase(constantName))
			isolationLevel = ISOLATION_READ_UNCOMMITTED;
		else if ("ISOLATION_READ_COMMITTED".equalsIgnoreCase(constantName))
			isolationLevel = ISOLATION_READ_COMMITTED;
		else if ("ISOLATION_REPEATABLE_READ".equalsIgnoreCase(constantName))
			isolationLevel = ISOLATION_REPEATABLE_READ;
		else if ("ISOLATION_SERIALIZABLE".equalsIgnoreCase(constantName))
			isolationLevel = ISOLATION_SERIALIZABLE;
	}

	/**
	 * Return the isolation level.
	 */
	public final int getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public void setPropagationBehavior(int propagationBehavior) {
		this.propagationBehavior = propagationBehavior;
	}

	/**
	 * Set whether to optimize as read-only transaction.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Set the transaction timeout.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Set the transaction timeout from a name of the form
	 * <code>TIMEOUT_&lt;number&gt;</code>.
	 * 
	 * @param constantName
	 *            name holding the timeout number
	 */
	public final void setTimeoutName(String constantName) {
		// Everything after "TIMEOUT_" must parse as an int. "TIMEOUT_" alone or "TIMEOUT_abc"
		// throws NumberFormatException out of the constructor, and "TIMEOUT_-5" gives -5.
		if (constantName != null) {
			timeout = Integer.parseInt(constantName.substring("TIMEOUT_"
					.length()));
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public int getTimeout() {
		return timeout;
	}

	public final void setReadonlyName(String constantName) {
		// Reached for any token starting with "READ", but only "READONLY" in any case sets the
		// flag. "READ_ONLY" is ignored.
		if ("READONLY".equalsIgnoreCase(constantName)) {
			readOnly = true;
		}
	}

}
