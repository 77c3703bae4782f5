package com.ralrerix.subscription.admin;

/**
 * All statistics exposed to the SubscriptionAPI; statistics are gathered through using the TimingDecorator class.
 *
 * <p/>
 * Object name schema:
 * <ul>
 * <li>SubscriptionPortal:name=statistics
 * </ul>
 *
 */
public interface PortalStatsMBean {
    /**
     * Returns the statistics rendered as an HTML table, or a hint when none are collected.
     */
    public String queryInvocationStatistics();
    public void clear();
}
