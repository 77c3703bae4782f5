package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Logger;

/**
 * The environment shared by the components and the drivers: the logger and the
 * repository versions this release accepts.
 */
public interface IEnv
{
    public static final ILogger logger = Logger.instance();

    // accepted versions of the metadata, object and subscription book repositories
    public static final String[] VERSIONS_MD = { "1.0" };
    public static final String[] VERSIONS_OR = { "1.0" };
    public static final String[] VERSIONS_SBR = { "1.0" };
}
