/*
 * HashMap from parameter token to ParameterEntry. Its typed get throws 0x352 for an unknown or
 * null-valued token instead of returning null. Because it is an overload, it applies only when the
 * argument's static type is String.
 */
package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.SubscriptionException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ParameterMap extends HashMap implements Serializable{

    public ParameterMap(Map map){
        super(map);
    }

    public ParameterMap(){
        super();
    }

    public ParameterEntry put(String token, ParameterEntry value){
        return (ParameterEntry)super.put(token, value);
    }

    public ParameterEntry get(String token) throws SubscriptionException{
        ParameterEntry pe = (ParameterEntry)super.get(token);
        if(pe != null)
            return pe;
        throw new SubscriptionException("0x352", new String[]{token});
    }

}
