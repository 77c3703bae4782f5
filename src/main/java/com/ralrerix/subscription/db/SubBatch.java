package com.ralrerix.subscription.db;

import java.util.Map;

/**
 * One action of a batch, with its rows of parameters.
 */
public class SubBatch
{
    public final String action;
    public final Map[] rows;

    public SubBatch(String action, Map[] rows)
    {
        this.action = action;
        this.rows = rows;
    }
}
