import com.ralrerix.subscription.IAdmin;
import com.ralrerix.subscription.IUser;
import com.ralrerix.subscription.SubscriptionFactory;

/**
 * The administration example: the portal's virtual directories and the backups of the configuration files (in InstallDir
 * of subscriptionapi.properties), then the SQL actions of the test repository's subscription set SETADMIN..1, written by
 * generateSubscriptionSetSQL, read by an engine reset and run by a subscription to that set.
 * The mode is the SubscriptionFactory of the subscriptionapi.properties found first on the class path.
 */
public class AdminExample
{
    public static void main(String[] args) throws Exception
    {
        String site = "SITE0000000000000000000000000001", set = "SETADMIN000000000000000000000001";
        IAdmin admin = SubscriptionFactory.createAdminObject();
        System.out.println("getInstallationPath:        " + admin.getInstallationPath());
        System.out.println("addVirtualDirectory:        " + admin.addVirtualDirectory("weekly_reports"));
        System.out.println("getVirtualDirectories:      " + admin.getVirtualDirectories());
        System.out.println("deleteVirtualDirectory:     " + admin.deleteVirtualDirectory("weekly_reports"));
        System.out.println("getVirtualDirectories:      " + admin.getVirtualDirectories());
        System.out.println("findBackupPropertyFiles:    " + admin.findBackupPropertyFiles());
        System.out.println("restoreBackupPropertyFiles: " + admin.restoreBackupPropertyFiles());
        System.out.println("generateSubscriptionSetSQL: " + admin.generateSubscriptionSetSQL(site, "SVCADMIN", set, true));
        System.out.println("resetSubscriptionEngines:   " + admin.resetSubscriptionEngines());

        // a subscription to the set runs the new actions: they write ADMIN_BOOK and ADMIN_BOOK_ANSWER
        long now = System.currentTimeMillis();
        IUser user = SubscriptionFactory.createUserObject();
        String[] props = new String[IUser.USER_ARRAY_SIZE];
        props[IUser.POS_USER_ID] = String.format("%032d", now);
        props[IUser.POS_USER_NAME] = "admin" + now;
        props[IUser.POS_USER_PASSWORD] = "secret";
        props[IUser.POS_STATUS] = "1";
        user.createUser(site, props);
        String reply = user.createSession(site, "admin" + now, "secret", false);
        String session = reply.substring(reply.indexOf("id='") + 4, reply.lastIndexOf("'"));
        SubscriptionFactory.createAddressObject().addAddress(session, new String[] { "ADDR" + now, "desk", "desk@example.com",
            null, "EDEVICE0000000000000000000000001", null, null, "1", null, null, null, null, "2030-12-31", null, null });
        System.out.println("addSubscription:            " + SubscriptionFactory.createSubscriptionObject().addSubscription(
            "<addSubscription><sessionID>" + session + "</sessionID><channelID>CH</channelID><serviceID>SVCADMIN</serviceID><subsetID>"
            + set + "</subsetID><subscription><SUBSCRIPTION_GUID>G" + now + "</SUBSCRIPTION_GUID><STATUS>1</STATUS><ADDRESS_ID>ADDR" + now
            + "</ADDRESS_ID></subscription><personalization><qo id='QOADMIN0000000000000000000000001'><PREFERENCE_ID>P" + now
            + "</PREFERENCE_ID><INFO_SOURCE_ID>EIS00000000000000000000000000001</INFO_SOURCE_ID><QUESTION_TYPE>0</QUESTION_TYPE>"
            + "<PROMPT_ANSWER>north</PROMPT_ANSWER></qo></personalization></addSubscription>"));
    }
}
