package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.PreparedStruct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ActionEntry implements Serializable {

    public final static int TYPE_QUERY = 0;
    public final static int TYPE_UPDATE = 1;
    public final static String DEFAULT="DEFAULT";

    public final String id;
    public final String groupdsn;
    public final int type;
    /*Map<String,ParameterEntry>*/
    public final ParameterMap parameters;
    public final Map properties;
    protected Map commands;
    //Key is Platform Id, Value is PreparedStructure
    
    /**
     * Collection of commands specified in the XML.
     * @param id
     * @param groupdsn
     * @param commands
     * @param type
     * @param parameters
     * @param properties
     */
    public ActionEntry(String id, String groupdsn, Map commands, int type, ParameterMap parameters, Map properties) {
        this.id = id;
        // The caller's map is copied, so later changes to it do not reach this entry.
        this.commands = new HashMap(commands);
        this.type = type;
        this.parameters = new ParameterMap(parameters);
        // Properties are kept by reference, unlike commands and parameters, which are copied.
        this.properties = properties;
        this.groupdsn = groupdsn;
    }

    /**
     * Get a prepared trunk specific to a platform.
     * @param platform
     * @return
     * @exception SubscriptionException
     */
    public PreparedStruct getCommand(String platform) throws SubscriptionException{
        // Only the exact platform key is looked up here; there is no DEFAULT fallback.
        PreparedStruct s = (PreparedStruct)commands.get(platform);
        if(s != null)
            return s;
        else{
            // On a miss, the configuration is refreshed once and the lookup is retried against the
            // action with the same id.
            ActionInfo actionInfo = ActionInfo.instance();
            actionInfo.refresh();
            //refresh and try again
            ActionEntry n = actionInfo.getAction(id);
            //Get the action from the ActionEntry object in the newly refreshed ActionInfo
            s = (PreparedStruct)n.commands.get(platform);
            //Get the platform-specfic PreparedStruct from the newly refreshed action
            if(s != null){
                // A hit after the refresh resets the shared retry count.
                ActionInfo.retries = 0;
                return s;
            }else{
                // The platform is still missing after the refresh, so 0x370 is raised with the id
                // and the platform.
                throw new SubscriptionException("0x370", new String[]{id,platform});
            }
        }
    }

    abstract public String getDSN(String site) throws SubscriptionException;

    public String toString(){
        // A non-null groupdsn is labelled "group"; a null one prints as "dsn=null".
        return "{id=" + id + ", commands=" + commands + (groupdsn != null ? ", group=" : ", dsn=") + groupdsn + ", type=" + type + ", parameters=" + parameters + "}";
    }
}
