/*
 * Management interface through which JMX exposes PortalEnv; by standard MBean naming, each getX
 * method appears as a read-only attribute X and the query methods appear as operations.
 */
package com.ralrerix.subscription.admin;

/**
 * All information shared within the administration portal
 *
 */
public interface PortalEnvMBean {
    public String queryClasspath();
    public String querySystem();
    public String getVersion_JVM();
    public String getPropertiesFile_SubscriptionAPI();
    public String getPropertiesFile_SubscriptionAPITemplate();
    public String getPropertiesFile_DBDriver();
    public String getPropertiesFile_SubscriptionPortal();
    public String getPropertiesFile_SubscriptionEngine();
    public String getSupported_DatabasePlatforms();
}
