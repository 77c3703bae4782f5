package com.ralrerix.subscription.admin;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Utility class that makes manually managing properties from JMX easy.  Properties
 * are automatically managed using an internal table data structure which maps property
 * names to property values.  DynamicProperties also exposes registered methods
 * as operations so they can be applied from the web server console.
 *
 */
public class DynamicProperties implements DynamicMBean {
    /**
     * Maps attribute names to values. unreadable and unwriteable only ever grow; deleteAttribute
     * does not touch them.
     */
    Map props;
    Set unwriteable = new HashSet();
    Set unreadable = new HashSet();
    Set operations = new HashSet();

    /**
     * getClass() resolves to the runtime subclass, so getMethod finds the public addAttribute and
     * deleteAttribute declared here. A null map is replaced by a Hashtable, which rejects null
     * keys and values.
     */
    public DynamicProperties(Map props) {
         try {
             // tag on additional operations
             MBeanParameterInfo[] addParams = new MBeanParameterInfo[1];
             addParams[0]=new MBeanParameterInfo("attributeName", "java.lang.String", "Name of the new attribute");
             Method add = getClass().getMethod("addAttribute", new Class[]{String.class});
             addOperation(new OperationWrapper(this, add, "Add a new attribute", addParams));

             // delete an attribute
             MBeanParameterInfo[] deleteParams = new MBeanParameterInfo[1];
             deleteParams[0]=new MBeanParameterInfo("attributeName", "java.lang.String", "Name of the attribute slated for deletion");
             Method delete = getClass().getMethod("deleteAttribute", new Class[]{String.class});
             addOperation(new OperationWrapper(this, delete, "Delete an attribute", deleteParams));

         } catch(Exception e) {
             e.printStackTrace();
         }

         // set internal utility
         this.props = props!=null ? props : new Hashtable();
    }

    /**
     * Default constructor to begin with an empty table of properties.
     */
    public DynamicProperties() { this(new Hashtable()); }

    /**
     * Return a simple attribute.
     */
    public Object getAttribute(String s) { return props.get(s); }

    /**
     * A name with no property yields an Attribute whose value is null.
     */
    public AttributeList getAttributes(String[] s) {
        AttributeList attributes = new AttributeList();
        for (int i = 0; i < s.length; i++)
            attributes.add(new Attribute(s[i], props.get(s[i])));
        return attributes;
    }

    /**
     * Attributes and operations are rebuilt on every call, so added or deleted attributes show up
     * right away.
     */
    public MBeanInfo getMBeanInfo() {
        MBeanConstructorInfo[] constInfo= null;
        MBeanParameterInfo[] params = null;
        MBeanNotificationInfo[] events = null;
        constInfo = new MBeanConstructorInfo[1];
        constInfo[0] = new MBeanConstructorInfo("Constructor", "Default constructor", params);

        // create resulting description //
        MBeanInfo info = new MBeanInfo("DynamicProperties",
                                 "Helper class for managing dynamic properties",
                                 convertAttributes(),
                                 constInfo,
                                 convertOperations(),
                                 events);

        return info;
    }

    /**
     * Matching uses the name and the runtime classes of the arguments; sig is not consulted. A
     * null argument leaves a null class slot, and primitive parameters never equal the boxed
     * classes, so such calls match nothing. A null obj array returns null, so zero-argument
     * operations need an empty array. A failed invocation is printed and the search continues; the
     * result is then null.
     */
    public Object invoke(String s, Object[] obj, String[] sig) {
        Object retval = null;

        if(obj!=null) {
            Class[] sigKeys  = new Class[obj.length];
            for(int i=0;i<obj.length;i++)
                if(obj[i]!=null) sigKeys[i] = obj[i].getClass();

            // loop through all operations until just the right one is found - enabling operations overloading
            Iterator iter = operations.iterator();
            while(iter.hasNext()) {
                OperationWrapper wrapper = (OperationWrapper)iter.next();
                // Calls the Class[] overload below, not Object.equals.
                if(wrapper.method.getName().equals(s) && equals(wrapper.method.getParameterTypes(), sigKeys))
                    try { return wrapper.method.invoke(wrapper.source, obj); } catch(Exception e) { e.printStackTrace(); }
            }
        }

        // all done
        return null;
    }

    /**
     * The name is trimmed and blank names are ignored. The value is cast to String, so a
     * non-String value throws ClassCastException and a null value throws NullPointerException.
     */
    public void setAttribute(Attribute attr) {
        if(attr!=null && !attr.getName().trim().equals(""))
            props.put(attr.getName().trim(), ((String)attr.getValue()).trim());
    }

    /**
     * Returns the list it was given, whatever was applied.
     */
    public AttributeList setAttributes(AttributeList attrs) {
        Iterator i = attrs.iterator();
        while(i.hasNext()) setAttribute((Attribute)i.next());
        return attrs;
    }

    /**
     * Used as a JMX operation: adds an empty, readable and writeable attribute.
     */
    public void addAttribute(String k) { addAttribute(k, "", true, true); }
    public void addAttribute(String k, Object value) {
        if(k!=null && !k.trim().equals("")) addAttribute(k, value, true, true);
    }
    /**
     * The key is stored untrimmed; only String values are trimmed. The flags only ever add to the
     * unreadable and unwriteable sets, so re-adding a key as readable does not clear an earlier
     * restriction.
     */
    public void addAttribute(String k, Object value, boolean readable, boolean writeable) {
        if(k!=null && !k.trim().equals("")) {
            // trim String information
            if(value instanceof String) value = ((String)value).trim();
            if(props==null) props = new Hashtable();

            // manage if attribute is unreadable
            if (!readable) unreadable.add(k);
            if (!writeable) unwriteable.add(k);

            // finally place value inside table
            props.put(k, value);
        }
    }

    /**
     * The key is not trimmed and must match exactly.
     */
    public void deleteAttribute(String k) {
        if(k!=null && !k.trim().equals(""))
            props.remove(k);
    }

    /**
     * True for the same array, or for equal length with identical classes in order. It throws if
     * exactly one of the arrays is null.
     */
    public boolean equals(Class[] keys, Class[] sigKeys) {
        if(keys!=sigKeys) {
            if(keys.length!=sigKeys.length) return false;
            for (int i=0; i<keys.length; i++) if(keys[i]!=sigKeys[i]) return false;
        }
        return true;
    }

    /**
     * Describes every property as an attribute, using the class of its current value as the type.
     */
    protected MBeanAttributeInfo[] convertAttributes() {
        MBeanAttributeInfo[] attr = null;

        if(props!=null) {
            attr = new MBeanAttributeInfo[props.size()];

            int pos=0;
            for(Iterator i=props.keySet().iterator();i.hasNext();pos++) {
                String name = (String)i.next();
                // The attribute type is the runtime class of the current value, so a Boolean value
                // is flagged as an is-getter.
                Object o    = props.get(name);

                attr[pos] = new MBeanAttributeInfo(  name,                      // property name
                                                     o.getClass().getName(),    // property class
                                                     name,                      // description
                                                     !unreadable.contains(name),// readable
                                                     !unwriteable.contains(name),// writeable
                                                     o instanceof Boolean);     // is=accessor?
            }
        }

        return attr;
    }

    /**
     * Returns null for null input; otherwise returns the type names in order.
     */
    protected static String[] convertParameters(MBeanParameterInfo[] params) {
        String[] p = null;

        if(params!=null) {
            p = new String[params.length];
            for(int i=0;i<params.length;i++)
                p[i] = params[i].getType();
        }

        return p;
    }

    protected MBeanOperationInfo[] convertOperations() {
        Iterator iter = null;
        MBeanParameterInfo[] params = null;

        // The order follows HashSet iteration, not the order of registration.
        MBeanOperationInfo[] list = new MBeanOperationInfo[operations.size()];
        iter = operations.iterator();
        int pos=0;
        while(iter.hasNext()) {
            OperationWrapper wrapper = (OperationWrapper)iter.next();
            list[pos++] = wrapper.info;
        }

        // return list of operations
        return list;
    }

    /**
     * Adds an operation to the framework - the wrapper carries the parameter description used for display.
     * Created operations are constructed with impact ACTION.  Invocation matches operations on method
     * name and on the classes of the passed arguments.
     * @param op The operation being added with type information
     */
    protected void addOperation(OperationWrapper op) { operations.add(op); }

    /**
     * Two wrappers are equal when they wrap the same Method, whatever the source or description.
     */
    protected final class OperationWrapper {
        final Object source;
        final Method method;
        final String description;
        final MBeanParameterInfo[] signature;
        final MBeanOperationInfo info;

        public OperationWrapper(Object source, Method method, String description, MBeanParameterInfo[] signature) {
            this.source = source;
            this.method = method;
            this.description = description;
            this.signature = signature;
            // Every operation has impact ACTION; the return type appears by name, e.g.
            // "java.lang.String" or "void".
            this.info = new MBeanOperationInfo(method.getName(), description, signature, method.getReturnType().getName(), MBeanOperationInfo.ACTION);
        }

        public boolean equals(Object o) {
            if(o instanceof OperationWrapper) {
                OperationWrapper wrapper = (OperationWrapper)o;
                return method.equals(wrapper.method);
            }
            return false;
        }
    }
}
