package com.ralrerix.subscription.admin;

import com.ralrerix.subscription.CSubscriptionFactory;
import com.ralrerix.subscription.IAdmin;
import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IConnectionManager;
import com.ralrerix.subscription.factories.ConnectionManagerFactory;
import com.ralrerix.subscription.utils.DBAliasHelper;
import com.ralrerix.subscription.utils.XMLWriter;
import com.mstr.transactor.admin.PWD_Coding;

import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Generic database connection accessor - exposes the properties of a DSN from the DB aliases
 * and returns general statistics for its database connection.
 *
 * DSN:type=DSN,name=<MYDSN>     // name = DSN name
 * <p/>
 * attributes['<DSN_PROPERTY>'] = <DSN_PROPERTY Value>
 *
 */
public class DSN extends DynamicProperties {
    /**
     * The DSN name lives in the same property table as the alias values, under "name", and is also
     * the name key of the JMX ObjectName.
     */
    public static final String KEY_DSN = "name";
    public static final String KEY_PWD = "password";
    public static final String KEY_DRIVER = "driver";

    private static final String NL = System.getProperty("line.separator");

    /**
     * is the DSN in encrypted form?
     */
    boolean encrypted = false;
    MBeanServer server;

    /**
     * Starts from an empty table, so every value comes from refresh(): either the stored alias or
     * the defaults.
     */
    public DSN(String name, MBeanServer server) {
        this(name, new Hashtable(), server);
    }

    /**
     * Order matters: the name must be in props before refresh() runs, because refresh() looks the
     * alias up by that name.
     */
    public DSN(String name, Map properties, MBeanServer server) {
        super(properties);

        try {
            this.server = server;
            // tag on additional operations
            Method validate = getClass().getMethod("validate", null);
            addOperation(new OperationWrapper(this, validate, "Opens a connection with this DSN and performs an extensive metadata query", null));
            Method delete = getClass().getMethod("delete", null);
            addOperation(new OperationWrapper(this, delete, "Remove this DSN", null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The name is readable but not writeable; the password starts empty and is writeable but
        // reported as unreadable.
        super.addAttribute(KEY_DSN, name, true, false);
        super.addAttribute(KEY_PWD, "", false, true);

        // refresh attributes
        refresh();
    }

    public String getName() { return (String)props.get(KEY_DSN); }

    /**
     * Open a connection to DSN and return database metadata to caller
     *
     * @return HTML formatted metadata or an error description
     */
    public String validate() {
        try {
            IConnectionManager manager = ConnectionManagerFactory.create();
            manager.init();

            // A new connection manager is created and initialised on every validate call.
            DatabaseMetaData md = manager.getConnection(getName()).getMetaData();

            // enable unicode for DB2 platform
            if(ActionInfo.guessPlatform(getName()).equals("DB2"))
                 setAttribute(new Attribute("characterSet", "Unicode"));

            // finally return the result back to caller
            return statusCheck(md);

        } catch(SubscriptionException e) {
            // Both failure paths return escaped text inside a pre block instead of throwing, so
            // the console always shows a result.
            return "Error occurred... please check DSN again <pre>"+XMLWriter.writeSafeValue(e.getMessage())+"</pre>";

        } catch(Exception e) {
            return "Error occurred... please check DSN again <pre>"+XMLWriter.writeSafeValue(SubscriptionException.getStackTrace(e))+"</pre>";
        }
    }

    /**
     * Extra method that beautifies the return of the DatabaseMetaData object
     *
     * @return HTML formatted DatabaseMetaData object content
     */
    public String statusCheck(Object metadata) {
        // Builds a two-column HTML table with one row per qualifying getter. A "true" value is
        // shown lime, "false" red, anything else grey. getDeclaredMethods lists only methods
        // declared on the runtime class itself, not inherited ones.
        StringBuffer b = new StringBuffer();
        if(metadata!=null) {
            b.append("<table cellpadding='5' border='0' bgcolor='#a0a0a0'>");
            b.append("<colgroup valign='center' align='left'/>");
            b.append("<colgroup valign='center' align='left'/>");
            b.append("<tr bgcolor='#9a9a9a'><th>Method</th><th>Value</th></tr>");

            try {
                // using reflection to scan the metadata object and iterate over all its declared methods
                Method[] method = metadata.getClass().getDeclaredMethods();
                String status;

                // iterate over all methods without parameters and with simple return types
                for (int i=0;i<method.length;i++)
                    if(noParameters(method[i]) && simpleReturnTypes(method[i])) {
                        // The string concatenation turns a null String result into the text
                        // "null".
                        status = (""+method[i].invoke(metadata,null)).trim();

                        String bgColor;
                        if(status.equals("true"))
                        bgColor="lime";
                        else if(status.equals("false"))
                        bgColor="red";
                        else
                            bgColor="#b0b0b0";

                        // simply append to resulting buffer
                        b.append("<tr><td bgcolor='#b0b0b0'>"+method[i].getName()+"</td><td bgcolor='"+bgColor+"'>"+status+"</td></tr>");
                    }
                b.append("</table>");
                return b.toString();

            } catch(Throwable e) {
                // Any failing getter replaces the whole table with a stack trace; no partial table
                // is returned.
                return "<pre>"+SubscriptionException.getStackTrace(e)+"</pre>";
            }
        }
        // Reached only when metadata is null.
        return "Connection metadata query did not return anything";
    }

    /**
     * True for getters that take no arguments; only these can be invoked with no arguments.
     */
    private static boolean noParameters(Method method) { return method.getParameterTypes() == null || method.getParameterTypes().length == 0; }
    /**
     * Integer.TYPE and the like are the primitive types, so getters returning wrapper objects,
     * byte or char are skipped.
     */
    private static boolean simpleReturnTypes(Method method) {
         // only deal with simple return types
         Class klass = method.getReturnType();
         return (klass != null)
                &&  (    (klass == String.class)
                      || (klass == Integer.TYPE)
                      || (klass == Boolean.TYPE)
                      || (klass == Short.TYPE)
                      || (klass == Long.TYPE)
                      || (klass == Float.TYPE)
                      || (klass == Double.TYPE));
    }

    /**
     * Custom delete operation - will delete the DB alias and unregister this bean
     */
    public void delete() {
        // The alias is removed before the MBean is unregistered; if the removal throws, the bean
        // stays registered and the error is only printed.
        try {
            // remove reference from DSN list
            IAdmin admin = CSubscriptionFactory.instance().createAdmin();
            admin.deleteDBAlias(getName());

            // remove reference from JMX
            server.unregisterMBean(new ObjectName("DSN:type=DSN,name="+getName()));

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Applies the values locally first, then writes the whole table, without the name, back to the
	 * DB alias. Returns null if the local update throws.
	 */
	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList attrs = null;
		try {
			attrs = super.setAttributes(attributes);

			// keep a copy in the DB alias structure
			IAdmin admin = CSubscriptionFactory.instance().createAdmin();
			// Works on a copy so that removing the name and decrypting the password leave the
			// bean's own table unchanged.
			Map props = new HashMap(this.props);
			props.remove(KEY_DSN);    // do not return DSN alias, this should not be cached
			if(props.get(KEY_PWD) != null)    // the stored password is encrypted; the update encrypts it again
				props.put(KEY_PWD, PWD_Coding.decryptStr((String)props.get(KEY_PWD), false, null));

			// update values of the DB alias
			admin.updateDBAlias(getName(), DBAliasHelper.generateUpdateXML(getName(), props));

		} catch(Exception e) {
			e.printStackTrace();
		}

		// all done
		return attrs;
	}

    /**
     * Update current DSN attributes
     */
    protected void refresh() {
        // Stored alias values overwrite any same-named properties and end the method. Defaults are
        // added only when the lookup returns null or empty, or throws.
        try {
		// attempt to read from the SubscriptionAPI, if that fails -> configure with default attributes
		Map values = DBAliasHelper.getDSN((String)props.get(KEY_DSN), CSubscriptionFactory.instance().createAdmin().getDBAliases());
		if(values!=null && !values.isEmpty()) {
			props.putAll(values);
			return;
		}
	} catch(Exception e) {
		e.printStackTrace();
	}
		// Defaults go through the two-argument addAttribute, so they are readable and writeable.
		super.addAttribute("user", "");
		super.addAttribute("databaseName", "");
		super.addAttribute("class", "com.mstr.transactorx.dbdriver.NetDirectPoolingWrapper");
		super.addAttribute("serverName", "localhost");
    }
}
