// Stand-in for the Transactor host's remote admin client (com.mstr.transactor, not available).
// The host is this JVM: aliases are those of DBDriver.properties (through CAdminImpl), a reset
// starts the engine afresh (the SQL templates read again, then Bootstrap.reset), and the logging
// mask is the library's own debug switch.
package com.mstr.transactor.admin.adminClientProxy;

import com.ralrerix.subscription.CAdminImpl;
import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.mstr.transactor.admin.PWD_Coding;
import com.ralrerix.subscription.drivers.Bootstrap;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.utils.DBAliasHandler;
import com.ralrerix.subscription.utils.DBAliasHelper;
import com.ralrerix.subscription.utils.SAXSupport;
import com.ralrerix.subscription.utils.XMLWriter;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;

public class AdminClient
{
    private String host;
    private int port;

    public AdminClient(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String GetDBAlias() throws Exception
    {
        String aliases = CAdminImpl.instance().getDBAliases();
        StringBuffer buf = new StringBuffer("<dts>");
        for(Iterator it = DBAliasHelper.getKeys(aliases).iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            buf.append("<DSN NAME='").append(XMLWriter.writeSafeValue(name)).append("'>");
            Map props = DBAliasHelper.getDSN(name, aliases);
            for(Iterator k = props.keySet().iterator(); k.hasNext();)
            {
                String key = (String)k.next();
                buf.append("<PROPERTY NAME='").append(XMLWriter.writeSafeValue(key)).append("' VALUE='")
                   .append(XMLWriter.writeSafeValue((String)props.get(key))).append("'/>");
            }
            buf.append("</DSN>");
        }
        return buf.append("</dts>").toString();
    }

    // the passwords in xml come encrypted; the alias is stored through IAdmin, which encrypts them
    public void SetDBAlias(String xml) throws Exception
    {
        DBAliasHandler handler = new DBAliasHandler();
        SAXSupport.getInstance().parse(new InputSource(new StringReader(xml)), handler);
        for(Iterator it = DBAliasHelper.getKeys(handler.getResult()).iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            Map props = DBAliasHelper.getDSN(name, handler.getResult());
            for(Iterator k = props.keySet().iterator(); k.hasNext();)
            {
                String key = (String)k.next();
                if(key.equalsIgnoreCase("password"))
                    props.put(key, PWD_Coding.decryptStr((String)props.get(key), false, null));
            }
            SubscriptionException.rethrow(CAdminImpl.instance().createDBAlias(DBAliasHelper.generateUpdateXML(name, props)));
        }
    }

    public void DeleteDSNAlias(String name) throws Exception
    {
        SubscriptionException.rethrow(CAdminImpl.instance().deleteDBAlias(name));
    }

    public void ResetTransactionEngine() throws SubscriptionException
    {
        ActionInfo.instance().init(true);
        Bootstrap.reset();
    }

    public void SetLoggingLevel(int mask)
    {
        Logger.setDebug(mask == 31);
    }

    public int GetLoggingLevel(String engineName)
    {
        return Logger.getDebug() ? 31 : 0;
    }
}
