package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.HierarchicalMap;

import java.io.Serializable;
import java.util.Map;

/**
 * An action does not know its group's memberships and therefore
 * cannot know its DSN when instantiated. Once the groups memberships
 * have been determined and the action's group specified, its DSN can
 * be determined as well. An ActionEntry is a clone of its template
 * that knows its DSN.
 */
public final class GroupActionEntry extends ActionEntry implements Serializable {

    public GroupActionEntry(String id, String groupdsn, Map commands, int type, ParameterMap parameters, Map properties) {
        super(id,groupdsn,commands,type,parameters,properties);
    }

    public String getDSN(String site) throws SubscriptionException{
        // Looks up sites[site][groupdsn]["GROUP_DSN"]; in this class groupdsn names the group.
        String groupDSN = (String)HierarchicalMap.get(ActionInfo.sites, new String[]{site, groupdsn, "GROUP_DSN"});
        if(groupDSN != null)
            return groupDSN;
        // A null site, or one starting with "admin", returns null without a refresh.
        if(site == null || site.startsWith("admin"))
            return null;

        ActionInfo actionInfo = ActionInfo.instance();
        // Otherwise the configuration is refreshed once and the lookup retried. A hit resets the
        // retry count; a miss raises 0x357.
        actionInfo.refresh();
        //refresh and try again
        groupDSN = (String)HierarchicalMap.get(ActionInfo.sites, new String[]{site, groupdsn, "GROUP_DSN"});
        if(groupDSN != null){
            ActionInfo.retries = 0;
            return groupDSN;
        }else{
            throw new SubscriptionException("0x357", new String[]{groupdsn,site});
        }
    }
}
