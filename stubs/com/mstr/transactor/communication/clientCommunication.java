// Stand-in for the Transactor host's client library (com.mstr.transactor, not available):
// hands a request straight to the in-JVM host stand-in, com.mstr.transactor.server.Transactor.
package com.mstr.transactor.communication;

import com.mstr.transactor.driver.util.drRepositoryProxy;
import com.mstr.transactor.server.Transactor;

import java.util.ResourceBundle;

public class clientCommunication
{
    public drRepositoryProxy drRepositoryProxy = new drRepositoryProxy();

    public clientCommunication()
    {
    }

    public void init(ResourceBundle bundle)
    {
    }

    public String execute(String driverName, String xml) throws Exception
    {
        return Transactor.execute(driverName, xml);
    }
}
