package com.ralrerix.subscription;

import static com.ralrerix.subscription.TestSupport.*;
import org.junit.Test;

public class ScratchAdminTest
{
    static final String ALIAS = "<mi><in><oi tp='1003' n='OTHER'><prs><pr id='class' v='org.h2.Driver'/><pr id='url' v='jdbc:h2:mem:other;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM &apos;classpath:schema.sql&apos;'/><pr id='user' v='sa'/><pr id='password' v='pw'/></prs></oi></in></mi>";
    private void run(String mode, ISubscriptionFactory f) throws Exception
    {
        IAdmin a = f.createAdmin();
        System.out.println(mode + " aliases: " + a.getDBAliases());
        System.out.println(mode + " create: " + a.createDBAlias(ALIAS));
        System.out.println(mode + " aliases: " + a.getDBAliases());
        System.out.println(mode + " check: " + a.checkDBAlias("OTHER", "", 0));
        System.out.println(mode + " check SUBS 1: " + a.checkDBAlias("SUBS", "", 1));
        System.out.println(mode + " check none: " + a.checkDBAlias("NONE", "", 0));
        System.out.println(mode + " tables: " + a.getTables("OTHER", null, null, "MSTR%"));
        System.out.println(mode + " cols: " + a.getColumns("OTHER", null, null, "MSTRSYSPROP", null));
        System.out.println(mode + " update: " + a.updateDBAlias("OTHER", ALIAS.replace("pw", "pw2")));
        System.out.println(mode + " use: " + a.useDBAlias(ALIAS));
        System.out.println(mode + " delete: " + a.deleteDBAlias("OTHER"));
        System.out.println(mode + " aliases: " + a.getDBAliases());
        System.out.println(mode + " setlog: " + a.setLoggingLevel(255));
        System.out.println(mode + " getlog: " + a.getLoggingLevel());
        System.out.println(mode + " setlog: " + a.setLoggingLevel(0));
        System.out.println(mode + " getlog: " + a.getLoggingLevel());
        System.out.println(mode + " install: " + a.getInstallationPath());
        System.out.println(mode + " engine: " + a.getSubscriptionEngineLocation());
        System.out.println(mode + " md: " + a.getMetadataConnectionProperties());
        System.out.println(mode + " site: " + a.getSiteConfigurationProperties("site1"));
        System.out.println(mode + " vdirs: " + a.getVirtualDirectories());
        System.out.println(mode + " backup: " + a.findBackupPropertyFiles());
        System.out.println(mode + " reset: " + a.resetSubscriptionEngines());
        System.out.println(mode + " gen: " + a.generateSubscriptionSetSQL(SITE_ID, "SVC", "SET", true));
    }
    @Test public void inproc() throws Exception { run("IN", inProcess()); }
    @Test public void remote() throws Exception { run("TR", transactor()); }
}
