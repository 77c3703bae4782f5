/*
 * Reports JVM and environment details as plain strings for the JMX portal: system properties,
 * classpath, runtime name and version, where several properties files are found through the system
 * class loader, and the supported database platforms held in a shared repository. The methods keep
 * no state and do not depend on each other. Lookups that can fail return a marker string or a
 * stack trace instead of throwing.
 */
package com.ralrerix.subscription.admin;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.factories.SharedRepositoryFactory;
import com.ralrerix.subscription.utils.ISharedRepository;

import java.util.HashSet;
import java.util.Set;

/**
 * Dump basic system information
 *
 */
public class PortalEnv implements PortalEnvMBean {

    public String querySystem() { return System.getProperties().toString(); }
    public String queryClasspath() { return System.getProperties().getProperty("java.class.path"); }
    public String getVersion_JVM() { return System.getProperties().getProperty("java.runtime.name")+" "+System.getProperties().getProperty("java.runtime.version"); }
    public String getPropertiesFile_SubscriptionAPI() {
        try {
            // A missing resource makes getSystemResource return null, so getFile throws and the
            // catch returns the not-found marker.
            return ClassLoader.getSystemResource("subscriptionapi.properties").getFile();
        } catch(Exception e) {
            return "*** not found";
        }
    }
    public String getPropertiesFile_SubscriptionAPITemplate() {
        try {
            return ClassLoader.getSystemResource("subscriptionapi.properties").getFile();
        } catch(Exception e) {
            return "*** not found";
        }
    }
    public String getPropertiesFile_DBDriver() {
        try {
            return ClassLoader.getSystemResource("DBDriver.properties").getFile();
        } catch(Exception e) {
            return "*** not found";
        }
    }
    public String getPropertiesFile_SubscriptionPortal() {
        try {
            return ClassLoader.getSystemResource("subscriptionPortal.properties").getFile();
        } catch(Exception e) {
            return "*** not found";
        }
    }
    public String getPropertiesFile_SubscriptionEngine() {
        try {
            return ClassLoader.getSystemResource("subscriptionEngine.properties").getFile();
        } catch(Exception e) {
            return "*** not found";
        }
    }
    public String getSupported_DatabasePlatforms() {
        try {
            ISharedRepository repository = SharedRepositoryFactory.create();

            Object o = null;
            o = repository.get("__PLATFORMS");
            if(o!=null && o instanceof Set){
                // Copies the stored set so that removing "DEFAULT" leaves the shared repository
                // entry unchanged.
                Set platforms = new HashSet((Set)o);
                platforms.remove("DEFAULT");

                String p = platforms.toString();
                // Strips the brackets from Set.toString, so "[A, B]" becomes "A, B"; an empty set
                // gives an empty string.
                return p.substring(1, p.length()-1);
            } else
                return "*** not found";
        } catch(Exception e) {
            return SubscriptionException.getStackTrace(e);
        }
    }
}
