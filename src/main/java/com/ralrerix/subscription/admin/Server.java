package com.ralrerix.subscription.admin;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;
import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ResourceBundle;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * RalreRix SubscriptionPortal self-managed server class - will start up the JMX instance
 * and allow MBeans to be registered with the server; datasource connections
 * are referenced through DSN:type=DSN,name=<DSN_NAME>
 *
 */
public class Server {
    static int port = -1;

    public static synchronized void activate() {
        try {
            // verify that required libraries exist in the load path
            Class.forName("javax.management.MBeanServer");
            Class.forName("com.sun.jdmk.comm.HtmlAdaptorServer");

            // start up logging enabled portal service
            ILogger l = Logger.instance();

            try {
                // start up the JMX server
                MBeanServer server = MBeanServerFactory.createMBeanServer();

                // check for JMX port
                port = findFreePort();

                // check port exists
                if(port>0) {
                    // after we start the adaptor portal -> configure all available MBeans with applications
                    HtmlAdaptorServer adaptor = new HtmlAdaptorServer(port);
                    // every page asks for the AdminLogin and AdminPassword of subscriptionapi.properties
                    ResourceBundle settings = SubscriptionFactory.getResourceBundle("subscriptionapi");
                    adaptor.addUserAuthenticationInfo(new AuthInfo(settings.getString("AdminLogin"), settings.getString("AdminPassword")));

                    // administration service
                    try { server.registerMBean(adaptor,                     new ObjectName("Adaptor:name=html,port="+port)); } catch(Throwable ignore) {}
                    try { server.registerMBean(new Portal(),                new ObjectName("SubscriptionPortal:name=administration")); } catch(Throwable ignore){}
                    try { server.registerMBean(new PortalEnv(),             new ObjectName("SubscriptionPortal:name=environment")); } catch(Throwable ignore){}
                    try { server.registerMBean(new PortalStats(),           new ObjectName("SubscriptionPortal:name=statistics")); } catch(Throwable ignore){}
                    try { server.registerMBean(new DSNManager(server),      new ObjectName("DSN:type=manager")); } catch(Throwable ignore){}

                    l.write(Level.OFF, "0x790", new String[]{Integer.toString(adaptor.getPort())});
                    adaptor.start();

                }
            } catch(Throwable e) {
                // admin server could not be started
            }

        } catch(ClassNotFoundException e) {
        // libraries could not be found: class not found exception //
        } catch(Throwable e) {
        // fatal error: could not start up admin server
        }
    }

    /**
     * Start the JMX container on a different thread; it is interrupted on JVM shutdown.
     */
    public static void activateInNewThread() {
        final Thread t = new ServerThread();
        t.start();
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                Logger.instance().write(Level.INFO, "0x019", new String[]{"JMX:" + getPort()});
                t.interrupt();
            }
        });
    }

    public static int getPort() { return port; }
    public static String getURL() throws SubscriptionException {
        try {
            if(getPort()>0) return "http://"+InetAddress.getLocalHost().getHostName()+":"+getPort();
        } catch(Exception ignore){}
        throw new SubscriptionException("0x791");
    }

    protected static int findFreePort() {
        // try the default port first, otherwise let the system pick one
        try {
            int PORT = 8070;
            ServerSocket socket = new ServerSocket(PORT);
            socket.close();
            return PORT;
        } catch(IOException e) {
                    try {
                        ServerSocket socket = new ServerSocket(0);
                        socket.close();
                        return socket.getLocalPort();
                        
                    } catch(IOException e1) {
                        return -1;
                    }
        }
    }

    public static void main(String[] args) throws Exception {
         Server.activate();
         System.out.println(Server.getURL());
    }

    private static class ServerThread extends Thread {
        public void run() {
          Server.activate();
        }
    }
}
