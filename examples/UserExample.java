/*
 * Creates a user with a time-stamped name and id on a fixed site, logs it in, and uses the session
 * id cut out of the login reply to read and change its properties, then closes the session and
 * checks it. Each step prints the reply string of its IUser call, so the run shows the XML each
 * call answers with. The order matters: the property calls need the session from createSession,
 * and the second login uses the password that updateUserPassword has already replaced.
 */
import com.ralrerix.subscription.IUser;
import com.ralrerix.subscription.SubscriptionFactory;

/**
 * The library's example: a new user logs in, reads and changes its properties, and logs out.
 * The mode is the SubscriptionFactory of the subscriptionapi.properties found first on the class path.
 */
public class UserExample
{
    public static void main(String[] args) throws Exception
    {
        String site = "SITE0000000000000000000000000001";
        String name = "ann" + System.currentTimeMillis();
        IUser user = SubscriptionFactory.createUserObject();

        String[] props = new String[IUser.USER_ARRAY_SIZE];
        // The id is the current time in milliseconds, zero-padded to 32 digits; for example,
        // 1700000000000 becomes 19 zeros followed by those 13 digits.
        props[IUser.POS_USER_ID] = String.format("%032d", System.currentTimeMillis());
        props[IUser.POS_USER_NAME] = name;
        props[IUser.POS_USER_PASSWORD] = "secret";
        props[IUser.POS_HINT] = "the usual";
        props[IUser.POS_STATUS] = "1";
        props[IUser.POS_EXPIRATION_DATE] = "2030-12-31";
        System.out.println("createUser:           " + user.createUser(site, props));

        String reply = user.createSession(site, name, "secret", false);
        System.out.println("createSession:        " + reply);
        // The id is the text between the first "id='" and the last apostrophe of the reply, so
        // this expects that apostrophe to close the id attribute.
        String session = reply.substring(reply.indexOf("id='") + 4, reply.lastIndexOf("'"));

        System.out.println("getUserProperties:    " + user.getUserProperties(session));
        props[IUser.POS_HINT] = "a new hint";
        System.out.println("updateUserProperties: " + user.updateUserProperties(session, props));
        System.out.println("updateUserLocale:     " + user.updateUserLocale(session, "LOCALE00000000000000000000000002"));
        System.out.println("updateUserHint:       " + user.updateUserHint(session, "my pet's name"));
        // getUserHint takes the site and the user name rather than a session, so it does not
        // depend on being logged in.
        System.out.println("getUserHint:          " + user.getUserHint(site, name));
        System.out.println("updateUserPassword:   " + user.updateUserPassword(session, "secret", "s3cret"));
        System.out.println("getUserProperties:    " + user.getUserProperties(session));
        // This is the old password, so this prints the reply to a login whose password no longer
        // matches.
        System.out.println("wrong password:       " + user.createSession(site, name, "secret", false));
        System.out.println("closeSession:         " + user.closeSession(session));
        // isSessionValid looks the id up in the session manager, and closeSession has just removed
        // it from there.
        System.out.println("isSessionValid:       " + user.isSessionValid(session));
    }
}
