package com.ralrerix.subscription;

import static org.junit.Assert.*;

import com.ralrerix.subscription.factories.SubscriptionFactoryConcrete;
import com.ralrerix.subscription.factories.SubscriptionFactoryTransactor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared test helpers: the configured site, users with sessions, and both modes.
 */
public class TestSupport
{
    public static final String SITE_ID = "SITE0000000000000000000000000001";
    public static final String PASSWORD = "secret";
    /**
     * This counts the users made in this JVM, so each one gets its own id.
     */
    private static int users = 0;

    /** the default mode: the C*Impl classes call the drivers directly */
    public static ISubscriptionFactory inProcess()
    {
        return new SubscriptionFactoryConcrete();
    }

    /** the Transactor mode: the C* clients go through CTransaction and the host stand-in */
    public static ISubscriptionFactory transactor()
    {
        return new SubscriptionFactoryTransactor();
    }

    /** a user properties array of IUser, for a new user with a 32-character id */
    public static String[] newUserProperties(String name)
    {
        // The id is "U" plus 31 digits. For example, the 7th user gets "U" followed by 30 zeros
        // and "7", 32 characters in all.
        String id = String.format("U%031d", new Object[] { new Integer(++users) });
        // There are 14 entries in the positions IUser defines. createUser refuses a shorter array
        // (see UserTest).
        return new String[] { id, name, PASSWORD, "my hint", null, null, null, null, "1", "2030-01-01",
            null, null, null, null };
    }

    /** creates a user and logs it in; returns the session id */
    public static String newSession(ISubscriptionFactory factory) throws Exception
    {
        IUser user = factory.createUser();
        String name = "user" + System.nanoTime();
        assertOK(user.createUser(SITE_ID, newUserProperties(name)));
        return sessionId(user.createSession(SITE_ID, name, PASSWORD, false));
    }

    /** the session id of a createSession reply */
    public static String sessionId(String reply)
    {
        // The id is taken from the first single-quoted ses id attribute.
        Matcher m = Pattern.compile("<ses id='([^']+)'").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    public static void assertOK(String reply)
    {
        assertTrue(reply, reply.indexOf("<er id='0'") >= 0);
    }

    /** asserts an error reply with the code, e.g. "0x0C0" */
    public static void assertError(String code, String reply)
    {
        // The "0x" is dropped and "C0045" put in front, so "0x0C0" looks for "<er id='C00450C0'".
        assertTrue(reply, reply.indexOf("<er id='C0045" + code.substring(2) + "'") >= 0);
    }
}
