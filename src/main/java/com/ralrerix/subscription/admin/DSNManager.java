package com.ralrerix.subscription.admin;

import com.ralrerix.subscription.CSubscriptionFactory;
import com.ralrerix.subscription.IAdmin;
import com.ralrerix.subscription.utils.DBAliasHelper;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Manager class for DSN objects - will register/unregister
 * all instances of DSNs as required.
 *
 */
public class DSNManager implements DSNManagerMBean {
	MBeanServer server;
	/**
	 * Registering a DSN bean for every known alias is a side effect of construction.
	 */
	public DSNManager(MBeanServer server) {
		this.server = server;

		// populate DSN list
		getRegisteredDSNs();
	}

	public void create(String dsn) {
		try {
			// The name is placed unquoted in the ObjectName. A name containing ',', '=' or ':'
			// makes the constructor throw; this is ignored and no bean is registered. An already
			// registered bean is left as it is.
			ObjectName name = new ObjectName("DSN:type=DSN,name="+dsn);
			if(!server.isRegistered(name)) server.registerMBean(new DSN(dsn, server), name);
		} catch(Exception ignore){}
	}
	/**
	 * Same order as DSN.delete: first the alias, then the bean. Errors are silently ignored.
	 */
	public void delete(String dsn) {
		try {
			// remove reference from DSN list
			IAdmin admin = CSubscriptionFactory.instance().createAdmin();
			admin.deleteDBAlias(dsn);

			// remove reference from JMX
			server.unregisterMBean(new ObjectName("DSN:type=DSN,name="+dsn));

		} catch(Exception ignore){}
	}


	/**
	 * We need to query the list of DSN accessible via the SubscriptionAPI
	 * and register these DSN via JMX so that they can appear in the monitoring console.
	 *
	 * @return the registered DSN names, or an empty string on error
	 */
	public String getRegisteredDSNs() {
		String dsns = "";

		try {
			// populate DSN list
			IAdmin admin = CSubscriptionFactory.instance().createAdmin();
			// The aliases are read before anything is unregistered, so a failing lookup leaves the
			// current beans in place.
			Set keys = DBAliasHelper.getKeys(admin.getDBAliases());
			Iterator i = keys.iterator();
			unregisterAllDSNs();

			// for each DSN
			while(i.hasNext()) create((String)i.next());
			// Returns the key set's toString, e.g. "[A, B]".
			return keys.toString();

		} catch(Exception ignore){}

		// error occurred, no DSNs to report
		return dsns;
	}

	/**
	 * Traverse list of DSN MBeans in JMX and unregister them all before we re-register
	 * DSNs.  All MBeans with our known prefix are unregistered.
	 */
	public void unregisterAllDSNs() {
		try {
			// Matches every bean with type=DSN in the DSN domain. "DSN:type=manager" has no such
			// key, so the manager itself survives.
			ObjectName o = new ObjectName("DSN:type=DSN,*");
			Set s = server.queryNames(o, null);

			Iterator i = s.iterator();
			while(i.hasNext()) {
				o = (ObjectName)i.next();
				try {
					// Failures are ignored per bean, so one failure does not stop the rest.
					server.unregisterMBean(o);
				} catch(Exception ignore) {}
			}
		} catch(Exception ignore){}
	}
}
