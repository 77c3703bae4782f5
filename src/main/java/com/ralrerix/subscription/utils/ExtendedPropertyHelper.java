package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.drivers.IEnv;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.RowSet;

/**
 * Helper class containing methods to expedite creating/updating/deleting/retrieving extended properties from the
 * database
 */
public class ExtendedPropertyHelper implements IEnv {

    /**
     * These names are the keys of every parameter map sent to the engine. The result rows of
     * getExtendedProperties are also read by these column names.
     */
    private static final String COL_OBJECT_ID = "MR_OBJECT_ID"; // NON-NLS
    private static final String COL_PROP_ID = "MR_PROP_ID"; // NON-NLS
    private static final String COL_OBJECT_TYPE = "MR_OBJECT_TYPE"; // NON-NLS
    private static final String COL_PROP_VALUE = "MR_PROP_VALUE"; // NON-NLS

    /**
     * The method for creating the extended properties
     * 
     * @param objectId the object Id
     * @param objectType the object type
     * @param strProjID the subscription project ID
     * @param hmProps the extended properties map in the form PropId=>PropValue
     * @throws SubscriptionException
     */
    public static void createExtendedProperties(String objectId, String objectType, String strProjID, HashMap hmProps)
        throws SubscriptionException {
        String propId = null, propValue = null;
        // A null map does nothing. An empty map still sends a batch, but with no rows in it.
        IRetrieve engine = RetrieveFactory.instance(0);

        if (hmProps != null) {
            // There is one row per property, filled in key iteration order. HashMap does not fix
            // that order.
            HashMap[] hmParams = new HashMap[hmProps.size()];
            int counter = 0;
            Iterator it = hmProps.keySet().iterator();
            while (it.hasNext()) {
                propId = (String) it.next();
                propValue = (String) hmProps.get(propId);
                hmParams[counter] = new HashMap();
                hmParams[counter].put(COL_OBJECT_ID, objectId);
                hmParams[counter].put(COL_OBJECT_TYPE, objectType);
                hmParams[counter].put(COL_PROP_ID, propId);
                // Single quotes are doubled before the value is sent, e.g. it's becomes it''s.
                propValue = DriverUtils.replaceString(propValue, '\'', "''");
                hmParams[counter].put(COL_PROP_VALUE, propValue);
                counter++;
            }

            engine.executeBatch("createExtendedProperties", hmParams, strProjID); // NON-NLS
        }
    }

    /**
     * The method for editing the extended properties of an object
     * 
     * @param objectId the object Id whose property is to be edited
     * @param objectType the object type
     * @param strProjID the subscription project ID
     * @param props the extended properties map in the form PropId=>PropValue
     * @throws SubscriptionException
     */
    public static void editExtendedProperties(String objectId, String objectType, String strProjID, HashMap props)
        throws SubscriptionException {
        String propId = null, propValue = null;
        IRetrieve engine = RetrieveFactory.instance(0);

        if (props != null) {
            // first update the current properties
            HashMap[] hmParams = new HashMap[props.size()];
            int counter = 0;
            Iterator it = props.keySet().iterator();
            while (it.hasNext()) {
                propId = (String) it.next();
                propValue = (String) props.get(propId);
                hmParams[counter] = new HashMap();
                hmParams[counter].put(COL_OBJECT_ID, objectId);
                hmParams[counter].put(COL_OBJECT_TYPE, objectType);
                hmParams[counter].put(COL_PROP_ID, propId);
                propValue = DriverUtils.replaceString(propValue, '\'', "''");
                hmParams[counter].put(COL_PROP_VALUE, propValue);
                counter++;
            }
            String[] ids = new String[1];
            ids[0] = objectId;
            HashMap hmProp = new HashMap();
            // These are the properties stored now. The value is null if the object has no stored
            // properties, because absent objects get no key in the result.
            HashMap hmSchedProps = (HashMap) getExtendedProperties(ids, strProjID).get(objectId);
            // This is a copy, so the removals below leave the caller's map unchanged.
            hmProp.putAll(props);

            // now create the remaining properties
            if (hmProp != null) {
                // an object without stored properties gets all of them created
                if (hmSchedProps != null) {
                    // Every key that is already stored is dropped, leaving only the properties
                    // that need an insert.
                    it = hmSchedProps.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        propId = entry.getKey().toString();
                        if (hmProp.containsKey(propId)) {
                            hmProp.remove(propId);
                        }
                    }
                }
                // Missing properties are inserted before the update batch runs, so the update then
                // finds a row for every key in props.
                if (!hmProp.isEmpty()) {
                    createExtendedProperties(objectId, objectType, strProjID, hmProp);
                }
            }
            engine.executeBatch("updateExtendedProperties", hmParams, strProjID); // NON-NLS
        }
    }

    /**
     * The method for deleting the extended properties
     * 
     * @param objectId the object Id whose property is to be deleted
     * @param objectType the object type
     * @param strProjID the subscription project ID
     * @param props the extended properties map in the form PropId=>PropValue
     * @param deleteAll true if all extended properties are to be deleted
     * @throws SubscriptionException
     */
    public static void deleteExtendedProperties(String objectId, String objectType, String strProjID, HashMap props,
        boolean deleteAll) throws SubscriptionException {
        String propId = null, propValue = null;
        IRetrieve engine = RetrieveFactory.instance(0);

        // With deleteAll set, props is ignored and one statement removes every property of this
        // object id and type.
        if (!deleteAll) {
            if (props != null) {
                HashMap[] hmParams = new HashMap[props.size()];
                int counter = 0;
                Iterator it = props.keySet().iterator();
                while (it.hasNext()) {
                    propId = (String) it.next();
                    propValue = (String) props.get(propId);
                    hmParams[counter] = new HashMap();
                    hmParams[counter].put(COL_OBJECT_ID, objectId);
                    hmParams[counter].put(COL_OBJECT_TYPE, objectType);
                    hmParams[counter].put(COL_PROP_ID, propId);
                    propValue = DriverUtils.replaceString(propValue, '\'', "''");
                    hmParams[counter].put(COL_PROP_VALUE, propValue);
                    counter++;
                }

                engine.executeBatch("deleteExtendedProperties", hmParams, strProjID); // NON-NLS
            }
        } else {
            HashMap[] hmParams = new HashMap[1];
            hmParams[0] = new HashMap();
            hmParams[0].put(COL_OBJECT_ID, objectId);
            hmParams[0].put(COL_OBJECT_TYPE, objectType);
            engine.executeUpdate("deleteAllExtendedProperties", hmParams[0], strProjID); // NON-NLS
        }
    }

    /**
     * The method for returning the extended properties of object(s)
     * 
     * @param objectId the object ids
     * @param strProjID the subscription project ID
     * @return HashMap a map of extended properties a map of the form: Object_IDs=>HashMap where HashMap is map of
     *         PropId=>PropValue
     * @throws SubscriptionException
     */
    public static HashMap getExtendedProperties(String[] objectId, String strProjID) throws SubscriptionException {
        IRetrieve engine = RetrieveFactory.instance(0);
        RowSet rowset;
        HashMap hmProps = new HashMap();
        HashMap hmOneProp = null;
        // All ids are joined by getCSVQ into a single parameter value for the query.
        String temp = DriverUtils.getCSVQ(objectId);
        String currId = null;
        HashMap params = new HashMap();
        params.put(COL_OBJECT_ID, temp);
        try {
            rowset = engine.executeQuery("getExtendedProperties", params, strProjID); // NON-NLS
            String objectIds = null, propId = null, propValue = null;
            // Grouping assumes that rows for one object id arrive one after another. A later,
            // separate run of the same id starts a new map that replaces the earlier one in
            // hmProps.
            while (rowset.next()) {
                objectIds = rowset.getString(COL_OBJECT_ID);
                propId = rowset.getString(COL_PROP_ID);
                propValue = rowset.getString(COL_PROP_VALUE);
                // A null column value is stored as an empty string, so a returned property never
                // maps to null.
                if (propValue == null) {
                    propValue = "";
                }
                if (!objectIds.equals(currId)) {
                    hmOneProp = new HashMap();
                    hmOneProp.put(propId, propValue);
                    hmProps.put(objectIds, hmOneProp);
                    currId = objectIds;
                } else {
                    hmOneProp.put(propId, propValue);
                }
            }
        } catch (SQLException e) {
            // SQL failures are reported as 0x006 with the statement name, the vendor error code
            // and the message.
            throw new SubscriptionException("0x006", new String[] { "getExtendedProperties",
                Integer.toString(e.getErrorCode()), e.getMessage() });
        }
        // Objects with no stored properties have no key here, so get(id) on the result returns
        // null.
        return hmProps;
    }

    /**
     * This method gets the external properties of specified objects.
     * 
     * @param hmObjectIds HashMap containing the objectIds as keys
     * @param strProjID Name of the project in which the object exists
     * @return HashMap HashMap of hashmaps containing the objectIds as keys and hashmaps of name and value of the
     *         properties as values
     * @exception SubscriptionException
     */
    public static HashMap getExtendedProperties(Map hmObjectIds, String strProjID) throws SubscriptionException {
        // Only the keys of the map are used. A null or empty map returns null, not an empty map.
        if (hmObjectIds != null && hmObjectIds.size() > 0) {
            String[] arrArgs = new String[hmObjectIds.size()];
            int i = 0;
            for (Iterator itObjects = hmObjectIds.keySet().iterator(); itObjects.hasNext();) {
                arrArgs[i] = (String) itObjects.next();
                i++;
            }
            return getExtendedProperties(arrArgs, strProjID);
        } else {
            return null;
        }
    }

    /**
     * The method for returning extended properties in exportable xml form
     * 
     * @param objectId the object Id
     * @param objectType the object type
     * @param props the extended properties map in the form PropId=>PropValue
     * @return String the xml string representation of the extended properties
     */
    public static String getExtendedPropertiesString(String objectId, String objectType, HashMap props) {
        StringBuffer xBuffer = new StringBuffer(1024);
        String propId = null, propValue = null;
        // A null map yields an empty string, not an empty extProps element.
        if (props != null) {
            xBuffer.append("<extProps id='" + objectId + "' type='" + objectType + "'>"); // NON-NLS
            for (Iterator it = props.keySet().iterator(); it.hasNext();) {
                propId = (String) it.next();
                propValue = (String) props.get(propId);
                // Only the value goes through writeSafeValue. The id, the type and the property
                // ids are placed into the single-quoted attributes as given.
                propValue = XMLWriter.writeSafeValue(propValue);
                xBuffer.append("<pr id='" + propId + "' v='" + propValue + "'/>"); // NON-NLS
            }
            xBuffer.append("</extProps>"); // NON-NLS
        }
        return xBuffer.toString();
    }
}
