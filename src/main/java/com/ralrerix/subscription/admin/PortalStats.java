/*
 * Exposes the invocation timing gathered by TimingDecorator to the console as HTML and lets the
 * console reset it. Both methods fetch the shared Statistics on every call and treat null as
 * nothing collected.
 */
package com.ralrerix.subscription.admin;

import com.ralrerix.subscription.stats.HTMLVisitor;
import com.ralrerix.subscription.stats.Statistics;
import com.ralrerix.subscription.stats.TimingDecorator;

/**
 * The administration console exposes the timing/statistics for the SUBSCRIPTION API,
 * including allowing them to clear their state.
 *
 */
public class PortalStats implements PortalStatsMBean {
    public String queryInvocationStatistics() {
        Statistics statistics = TimingDecorator.getStatistics();
        HTMLVisitor visitor = new HTMLVisitor();
        if(statistics!=null) {
            // The traversal must run before getTable is read so that the visitor holds the table.
            statistics.traverse(visitor);
            return visitor.getTable();
        }
        return "No statistics collected - please add decorator: com.ralrerix.subscription.factories.SubscriptionFactoryTiming";
    }
    public void clear() {
        Statistics statistics = TimingDecorator.getStatistics();
        if(statistics!=null) statistics.clear();
    }
}
