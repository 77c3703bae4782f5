/*
 * Runs a user account through its life cycle, once in process and once through the host, with the
 * same lifeCycle routine. The steps depend on order: the password in use changes partway through,
 * so each createSession call must use the one current at that point, and the last session stays
 * open across deactivation so it can delete the user.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import org.junit.Test;

public class UserTest
{
    private void lifeCycle(ISubscriptionFactory factory) throws Exception
    {
        IUser user = factory.createUser();
        // nanoTime makes the name new on each run, so createUser does not meet a user left by an
        // earlier run.
        String name = "Ann" + System.nanoTime();
        String[] props = newUserProperties(name);
        assertOK(user.createUser(SITE_ID, props));

        assertError("0x0C0", user.createSession(SITE_ID, name, "wrong", false));
        // the driver reads the site as given, and knows no site "R&D"
        assertError("0x370", user.createSession("R&D", name, PASSWORD, false));
        // Logging in with the lower-cased name succeeds, so name matching ignores case here.
        String session = sessionId(user.createSession(SITE_ID, name.toLowerCase(), PASSWORD, false));
        assertTrue(user.isSessionValid(session));

        String reply = user.getUserProperties(session);
        assertTrue(reply, reply.indexOf("<pr id='USER_NAME' v='" + name + "'/>") > 0);
        // The password is never returned among the properties.
        assertTrue(reply, reply.indexOf("USER_PASSWORD") < 0);

        props[3] = "new hint";
        // a new password goes only through updateUserPassword, which checks the old one
        props[IUser.POS_USER_PASSWORD] = "taken over";
        assertOK(user.updateUserProperties(session, props));
        assertError("0x0C0", user.createSession(SITE_ID, name, "taken over", false));
        assertOK(user.updateUserLocale(session, "L0000000000000000000000000000002"));
        assertTrue(user.getUserHint(SITE_ID, name).indexOf("v='new hint'") > 0);
        // escaped characters keep the spaces between them, through the host as well
        assertOK(user.updateUserHint(session, "the <blue> & 'green' door"));
        reply = user.getUserHint(SITE_ID, name);
        // Only < is escaped, not >; & and ' become &amp; and &#39;, and the spaces survive.
        assertTrue(reply, reply.indexOf("v='the &lt;blue> &amp; &#39;green&#39; door'") > 0);
        assertTrue(user.getUserProperties(session).indexOf("v='L0000000000000000000000000000002'") > 0);

        // A wrong old password gets the same 0x0C0 as a failed login.
        assertError("0x0C0", user.updateUserPassword(session, "wrong", "next"));
        assertOK(user.updateUserPassword(session, PASSWORD, "next"));
        sessionId(user.createSession(SITE_ID, name, "next", false));

        assertOK(user.saveUserAuthenticationObjects(session, new String[] { "IS1", "IS2" }, new String[] { "a1", "a2" }));
        // The update replaces only IS2's value; IS1 keeps a1.
        assertOK(user.updateUserAuthenticationObjects(session, new String[] { "IS2" }, new String[] { "b2" }));
        reply = user.getUserAuthenticationObjects(session);
        assertTrue(reply, reply.indexOf("<oi id='IS1'><prs><pr id='AUTH_STR' v='a1'/>") > 0 && reply.indexOf("v='b2'") > 0);
        assertOK(user.saveUserSecurityObjects(session, new String[] { "IS1" }, new String[] { "s1" }));
        assertOK(user.updateUserSecurityObjects(session, new String[] { "IS1" }, new String[] { "t1" }));
        assertTrue(user.getUserSecurityObjects(session).indexOf("v='t1'") > 0);
        assertOK(user.updateUserDefaultAddress(session, "A0000000000000000000000000000001"));

        assertOK(user.closeSession(session));
        // A closed session is invalid, and calls with it fail with 0x451.
        assertFalse(user.isSessionValid(session));
        assertError("0x451", user.getUserProperties(session));

        session = sessionId(user.createSession(SITE_ID, name, "next", false));
        // Deactivation needs the current password; afterwards logins fail, yet this already open
        // session still serves deleteUser.
        assertOK(user.deactivateUser(session, "next"));
        assertError("0x0C0", user.createSession(SITE_ID, name, "next", false));
        assertOK(user.deleteUser(session));
        // Once deleted, the user is unknown to getUserHint, which fails with 0x0C1.
        assertError("0x0C1", user.getUserHint(SITE_ID, name));
    }

    @Test
    public void userLifeCycleInProcess() throws Exception
    {
        lifeCycle(inProcess());
    }

    @Test
    public void userLifeCycleThroughTheHost() throws Exception
    {
        lifeCycle(transactor());
    }

    @Test
    public void createUserRejectsAShortArray() throws Exception
    {
        // A one-element property array is refused with 0x0B1.
        assertError("0x0B1", inProcess().createUser().createUser(SITE_ID, new String[] { "x" }));
    }
}
