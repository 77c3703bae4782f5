package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.utils.PreparedStruct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An action does not know its group's memberships and therefore
 * cannot know its DSN when instantiated. Once the groups memberships
 * have been determined and the action's group specified, its DSN can
 * be determined as well. An ActionEntry is a clone of its template
 * that knows its DSN.
 */

public final class ActionEntryTemplate implements Serializable {

    public final String id;
    public final String site;
    public final String dsn, group;
    public final int type;
    /*Map<String,ParameterEntry>*/
    public final ParameterMap parameters;
    /*Map<propertyName,value> */
    public final Map properties;
    /**
     * Keyed by platform id. The key "DEFAULT" serves platforms that have no entry of their own.
     */
    private Map commands;//Map<pid, PreparedStruct>

    /**
     * Site-bound action. The DSN is fixed here and group stays null.
     */
    public ActionEntryTemplate(String id, Map commands, String site, String dsn, int type, ParameterMap parameters, Map properties) {
        this.id = id;
        // The map is copied because ConfigHandler clears its command map once each template is
        // built.
        this.commands = new HashMap(commands);
        this.site = site;
        this.dsn = dsn;
        this.type = type;
        // The map is copied for the same reason, since ConfigHandler clears its parameter map
        // after each action.
        this.parameters = new ParameterMap(parameters);
        this.properties = properties;
        this.group = null;
    }

    /**
     * Group action. Site and DSN stay null until the group's membership gives the DSN.
     */
    public ActionEntryTemplate(String id, Map commands, String group, int type, ParameterMap parameters, Map properties) {
        this.id = id;
        this.commands = new HashMap(commands);
        this.group = group;
        this.type = type;
        this.parameters = new ParameterMap(parameters);
        this.properties = properties;
        this.dsn = null;
        this.site = null;
    }

    public String toString(){
        // A null site selects the group form of the output.
        return "{id=" + id + ", commands=" + commands  + (site == null ?
                ", group=" + group : ", site=" + site + ", dsn=" + dsn)  + ", type=" + type   + ", parameters=" + parameters + "}";
    }

    /**
     * Tries the platform's own command, then the "DEFAULT" entry. Returns null when neither
     * exists.
     */
    protected PreparedStruct getTemplate(String platform){
        PreparedStruct s = (PreparedStruct)commands.get(platform);
        if( s != null)
            return s;
        s = (PreparedStruct)commands.get("DEFAULT");
        if(s != null)
            return s;
        return null;
    }
}
