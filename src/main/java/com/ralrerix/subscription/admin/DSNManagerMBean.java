package com.ralrerix.subscription.admin;

/**
 * Interface for the custom DSNManager; this controller will manage the access to dynamic DSN connections.
 * Enlisted JMX MBeans are created from the DB aliases known to the SubscriptionAPI.
 *
 * <p/>
 * Object name schema:
 * <ul>
 * <li>DSN:type=DSN,name=<MYDSN></li>
 * <p/>
 * attributes['<DSN_PROPERTY>'] = <DSN_PROPERTY Value>
 * <p/>
 * </ul>
 *
 */
public interface DSNManagerMBean {
    public static final String PROPERTIES_DB = "dbdriver";

    /**
     * Creates a DSN object bean and registers it appropriately.
     *
     * @param dsn name of the DSN
     */
    public abstract void create(String dsn);

    /**
     * Removes both the DB alias and its registered bean.
     */
    public abstract void delete(String dsn);

    /**
     * Re-registers a bean for every alias as a side effect. Returns their names, or "" on error.
     */
    public abstract String getRegisteredDSNs();
}
