// Stand-in for the Transactor host's driver interface (com.mstr.transactor, not available):
// the host calls Execute with the request XML in the property TS_XML.
package com.mstr.transactor.driver;

import java.util.Properties;

public interface tDriver
{
    public String Execute(Properties props);
}
