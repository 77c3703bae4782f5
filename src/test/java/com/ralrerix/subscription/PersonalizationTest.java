/*
 * Checks personalization against the prepared repository in both modes: profiles, questions,
 * preference objects and subscription personalization. The fixed F-prefixed ids name rows the data
 * already holds. Each scenario makes its new objects with id(), so runs do not collide, and it
 * checks the XML replies piece by piece. Each scenario is a private helper that takes a factory,
 * and two test methods run it, once in process and once through the host.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import com.ralrerix.subscription.session.SessionInfo;

import org.junit.Test;

/**
 * Personalization on the repository of testdata/personalization.sql, in both modes.
 */
public class PersonalizationTest
{
    /**
     * Each constant is 32 characters long, like the ids that id() makes.
     */
    static final String PUB = "FPUB0000000000000000000000000001", SRV = "FSRV0000000000000000000000000001",
        SET = "FSET0000000000000000000000000001", SET_WITH_PROPS = "FSET0000000000000000000000000002",
        Q1 = "FQUE0000000000000000000000000001", Q2 = "FQUE0000000000000000000000000002",
        IS = "FINS0000000000000000000000000001", LOCALE = "FLOC0000000000000000000000000002";
    /**
     * Counter shared by every call of id() in the class. It keeps growing across tests, so no two
     * generated ids repeat within one run.
     */
    private static int ids = 0;

    /** a new 32-character id: F, the tag, a number */
    private static String id(String tag)
    {
        // The digits are zero-padded to 31 minus the tag length, so the id is always 32
        // characters. For example, the first call id("P") gives "FP" followed by 29 zeros and a 1.
        return "F" + tag + String.format("%0" + (31 - tag.length()) + "d", new Object[] { new Integer(++ids) });
    }

    private void profiles(ISubscriptionFactory f) throws Exception
    {
        String s = newSession(f);
        IPersonalization p = f.createPersonalization();
        String north = id("P"), south = id("P");
        // The last flag marks the default profile: north starts as the user's default and south
        // does not.
        assertOK(p.createProfile(s, north, Q1, IS, "North", "the north", true));
        assertOK(p.createProfile(s, south, Q1, IS, "South", "the south", false));
        assertEquals("<mi><in><oi tp='1004' id='" + north + "' n='North' des='the north' /></in></mi>", p.getProfile(s, north, Q1));

        // Passing true here makes south the default in north's place.
        assertOK(p.updateProfile(s, south, Q1, IS, "South & co", "renamed", true));
        // not the default: the user's default (now south) stays
        assertOK(p.updateProfile(s, north, Q1, IS, "North", "the north", false));
        // The ampersand stored in the name comes back escaped as &amp;.
        assertEquals("<mi><in><oi tp='1004' id='" + south + "' n='South &amp; co' des='renamed' /></in></mi>", p.getProfile(s, south, Q1));
        assertEquals("<mi><qos><oi tp='5' id='" + Q1 + "' isid='" + IS + "'><mi><in><oi tp='1008' id='" + south + "'/></in></mi></oi></qos></mi>",
            p.getUserDefaultPersonalization(s));
        // Only Q1 has profiles, so Q2 adds no entry. The def flags show which profile is the
        // default.
        assertEquals("<mi><in><oi tp='5' id='" + Q1 + "'><mi><oi tp='1004' id='" + north + "' n='North' des='the north' def='0'/>"
            + "<oi tp='1004' id='" + south + "' n='South &amp; co' des='renamed' def='1'/></mi></oi></in></mi>",
            p.getProfileNamesForQuestions(s, new String[] { Q1, Q2 }));

        // Deleting the default profile also empties the user's default personalization.
        assertOK(p.deleteProfile(s, south, Q1, IS, false));
        assertEquals("<mi><in></in></mi>", p.getProfile(s, south, Q1));
        assertEquals("<mi><qos></qos></mi>", p.getUserDefaultPersonalization(s));
        // the code has no "not found" reply: deleting a profile that does not exist deletes nothing and answers OK
        assertOK(p.deleteProfile(s, id("X"), Q1, IS, false));
    }

    @Test
    public void profilesInProcess() throws Exception
    {
        profiles(inProcess());
    }

    @Test
    public void profilesThroughTheHost() throws Exception
    {
        profiles(transactor());
    }

    private void questions(ISubscriptionFactory f) throws Exception
    {
        IPersonalization p = f.createPersonalization();
        IUser user = f.createUser();
        // The nanoTime suffix gives each run a new user name.
        String name = "Fran" + System.nanoTime();
        String[] props = newUserProperties(name);
        // Slot 4 of the user properties gets the LOCALE id, and that is why the user's session
        // later receives the French Region description.
        props[4] = LOCALE;
        assertOK(user.createUser(SITE_ID, props));
        String s = sessionId(user.createSession(SITE_ID, name, PASSWORD, false));

        // Region's description in the system locale (two chunks) and in the user's; Year's only in the system locale
        String reply = p.getQuestionsForPublication(newSession(f), PUB);
        assertTrue(reply, reply.startsWith("<mi><in><oi tp='5' qoin='1' id='" + Q1 + "' n='Region' ct='") && reply.indexOf("des='Which regions?'") > 0);
        reply = p.getQuestionsForPublication(s, PUB);
        assertTrue(reply, reply.indexOf("des='Quelles regions ?'") > 0 && reply.indexOf("qoin='2' id='" + Q2 + "' n='Year'") > 0
            && reply.indexOf("des='Which year?'") > 0 && reply.endsWith("/></in></mi>"));

        String profile = id("P");
        assertOK(p.createProfile(s, profile, Q2, IS, "This year", "", true));
        // Expected tail of the reply. Only the Year question has a profile, the one just created
        // as default.
        String profileXML = "<mi><oi tp='1004' id='" + profile + "' n='This year' des='' def='1'/></mi></oi></in></mi>";
        reply = p.getQuestionsAndProfilesForPublication(s, PUB);
        // Equal first and last positions of "<mi><oi" prove the reply holds exactly one profile
        // list.
        assertTrue(reply, reply.startsWith("<mi><in><oi tp='5' id='" + Q1 + "' n='Region'") && reply.indexOf("' n='Year'") > 0
            && reply.endsWith(profileXML) && reply.indexOf("<mi><oi") == reply.lastIndexOf("<mi><oi"));

        // a set without set properties: the questions of the service's publications; Region is a slicing question
        reply = p.getQuestionsAndProfilesForSubscriptionSet(s, SRV, SET);
        // The reply has two spaces between the qtp and disp attributes, and the match keeps them
        // literally.
        assertTrue(reply, reply.startsWith("<mi><in><oi tp='5' qtp='2'  disp='2' id='" + Q1 + "' n='Region'")
            && reply.indexOf("<oi tp='5' qtp='0'  disp='2' id='" + Q2 + "' n='Year'") > 0 && reply.indexOf("isid='" + IS + "'") > 0
            && reply.endsWith(profileXML));
        // a set with set properties: its questions, their type and display properties
        reply = p.getQuestionsAndProfilesForSubscriptionSet(s, SRV, SET_WITH_PROPS);
        assertTrue(reply, reply.startsWith("<mi><in><oi tp='5' qtp='1'  disp='5' id='" + Q2 + "' n='Year'") && reply.indexOf(Q1) < 0
            && reply.endsWith(profileXML));

        reply = p.getDetailsForQuestions(s, new String[] { Q1, Q2 });
        // The info source's properties lead the reply, before the question list in qos.
        assertTrue(reply, reply.startsWith("<mi><in><oi tp='6' id='" + IS + "'><prs><pr n='ISM_admin_progid' v='FWare.Admin'/>"
            + "<pr n='ISM_execution_progid' v='FWare.Exec'/><pr n='ISM_type' v='3'/><pr n='connInfo'>server=fsales;db=warehouse</pr></prs></oi></in><qos>"));
        // Q1's definition is compared in full as stored text. Q2's is matched only by its leading
        // characters.
        assertTrue(reply, reply.indexOf("id='" + Q1 + "' isid='" + IS + "'><prs><pr n='definition'>PABRAHUAZQBzAHQAaQBvAG4AXwBPAGIAagBlAGMAdABfAEQAZQBmAGkAbgBp"
            + "AHQAaQBvAG4AIABpAHMAcwBsAGkAYwBpAG4AZwA9ACIAdAByAHUAZQAiAC8APgA=</pr></prs></oi>") > 0
            && reply.indexOf("id='" + Q2 + "' isid='" + IS + "'><prs><pr n='definition'>PABR") > 0);

        // the questions of the service's publications that deliver to the device of the user's address (Email)
        String address = id("A");
        assertOK(f.createAddress().addAddress(s, AddressTest.address(address, "desk", "GD000000000000000000000000000001")));
        String prompt = prompt(p, s, address);
        // The prompt must begin with the same info-source part as the details reply and then list
        // both questions.
        assertTrue(prompt, prompt.startsWith(reply.substring(0, reply.indexOf("<qos>"))) && prompt.indexOf("id='" + Q1 + "' isid='" + IS + "'") > 0
            && prompt.indexOf("id='" + Q2 + "' isid='" + IS + "'") > 0);
        // no publication of the service delivers to the File device
        String file = id("A");
        assertOK(f.createAddress().addAddress(s, AddressTest.address(file, "share", "GD000000000000000000000000000002")));
        assertEquals("<mi><in></in><qos></qos></mi>", prompt(p, s, file));
        // an unknown session is refused: thrown in-process, an error reply through the host
        try
        {
            // A session built from an unknown user id and the test site.
            prompt = prompt(p, new SessionInfo("U0000000000000000000000000000099", SITE_ID).toString(), address);
        }
        catch(SubscriptionException e)
        {
            prompt = e.getMessage();
        }
        // Whether thrown or returned, the text must carry an er id starting with C0045.
        assertTrue(prompt, prompt.indexOf("<er id='C0045") >= 0);
    }

    /** getPromptForSubscription is on both clients, not on IPersonalization */
    private static String prompt(IPersonalization p, String session, String address) throws Exception
    {
        // Any implementation other than these two classes makes the cast fail with
        // ClassCastException.
        return p instanceof CPersonalizationImpl ? ((CPersonalizationImpl) p).getPromptForSubscription(session, SRV, address)
            : ((CPersonalizationInfo) p).getPromptForSubscription(session, SRV, address);
    }

    @Test
    public void questionsInProcess() throws Exception
    {
        questions(inProcess());
    }

    @Test
    public void questionsThroughTheHost() throws Exception
    {
        questions(transactor());
    }

    private void preferenceObjects(ISubscriptionFactory f) throws Exception
    {
        String s = newSession(f);
        IPersonalization p = f.createPersonalization();
        String east = id("A"), many = id("A");
        // more than one chunk of 1330 characters
        StringBuffer manyAnswer = new StringBuffer("<rsl>");
        // Each element's id is the length so far. Starting from "<rsl>" (5 characters), the first
        // append adds "<e id='5'/>" and brings the length to 16. The loop stops once the length
        // reaches 3000.
        while(manyAnswer.length() < 3000)
            manyAnswer.append("<e id='" + manyAnswer.length() + "'/>");
        manyAnswer.append("</rsl>");
        assertOK(p.savePreferenceObjects(s, new String[] { east, many }, new String[] { "<rsl>East</rsl>", manyAnswer.toString() }));
        assertEquals("<mi><in><oi tp='5' id='" + east + "'><rsl>East</rsl></oi><oi tp='5' id='" + many + "'>" + manyAnswer + "</oi></in></mi>",
            p.getPreferenceObjects(s, new String[] { east, many }));

        // The request is one XML string. The answer is escaped inside PROMPT_ANSWER, is stored
        // under the PREFERENCE_ID east, and replaces East.
        assertOK(p.updatePreferenceObjects("<updatePreferenceObjects><subsetID>" + SET + "</subsetID><serviceID>" + SRV + "</serviceID><sessionID>" + s
            + "</sessionID><channelID>C</channelID><personalization><qo id='" + Q1 + "'><INFO_SOURCE_ID>" + IS + "</INFO_SOURCE_ID><PREFERENCE_ID>" + east
            + "</PREFERENCE_ID><PROMPT_ANSWER>&lt;rsl&gt;West&lt;/rsl&gt;</PROMPT_ANSWER></qo></personalization></updatePreferenceObjects>"));
        // The stored answer comes back unescaped as <rsl>West</rsl>.
        assertEquals("<mi><in><oi tp='5' id='" + east + "'><rsl>West</rsl></oi></in></mi>", p.getPreferenceObjects(s, new String[] { east }));
    }

    @Test
    public void preferenceObjectsInProcess() throws Exception
    {
        preferenceObjects(inProcess());
    }

    @Test
    public void preferenceObjectsThroughTheHost() throws Exception
    {
        preferenceObjects(transactor());
    }

    private void subscriptions(ISubscriptionFactory f) throws Exception
    {
        String s = newSession(f);
        IPersonalization p = f.createPersonalization();
        String profile = id("P"), answer = id("A"), sub = id("S"), other = id("S");
        assertOK(p.createProfile(s, profile, Q1, IS, "North", "", true));
        assertOK(p.savePreferenceObjects(s, new String[] { profile, answer }, new String[] { "<rsl>North</rsl>", "<rsl>2024</rsl>" }));
        // The arrays run in parallel, one entry per question: user flag, info source, question and
        // preference object.
        assertOK(p.saveSubscriptionPersonalization(s, sub, new String[] { "1", "1" }, new String[] { IS, IS }, new String[] { Q1, Q2 },
            new String[] { profile, answer }));
        // a new subscription gets the user's default profiles
        assertOK(p.saveDefaultSubscriptionPersonalization(s, other));
        // The default personalization takes the user's default profile, with uf 0, and only for
        // Q1.
        String otherXML = "<sub id='" + other + "'><per uf='0' isid='" + IS + "' qoid='" + Q1 + "' poid='" + profile + "' /></sub></subs></mi>";
        assertEquals("<mi><subs><sub id='" + sub + "'><per uf='1' isid='" + IS + "' qoid='" + Q1 + "' poid='" + profile + "' />"
            + "<per uf='1' isid='" + IS + "' qoid='" + Q2 + "' poid='" + answer + "' /></sub>" + otherXML,
            p.getSubscriptionPersonalization(s, new String[] { sub, other }));

        // The profile is used by both subscriptions, so its deletion is refused with an er reply,
        // id -1.
        assertEquals("<mi><er id='-1' des='The Preference Object is used by more than 1 subscriptions'/></mi>",
            p.deleteProfile(s, profile, Q1, IS, false));
        // the subscription's own answer goes with it; the profile's answer stays
        assertOK(p.deleteSubscriptionPersonalization(s, sub));
        // Only the other subscription is left in the reply.
        assertEquals("<mi><subs>" + otherXML, p.getSubscriptionPersonalization(s, new String[] { sub, other }));
        assertEquals("<mi><in><oi tp='5' id='" + profile + "'><rsl>North</rsl></oi></in></mi>", p.getPreferenceObjects(s, new String[] { profile, answer }));
        // Once only one subscription uses the profile, deleting it succeeds.
        assertOK(p.deleteProfile(s, profile, Q1, IS, false));
        assertEquals("<mi><in></in></mi>", p.getProfile(s, profile, Q1));
    }

    @Test
    public void subscriptionPersonalizationInProcess() throws Exception
    {
        subscriptions(inProcess());
    }

    @Test
    public void subscriptionPersonalizationThroughTheHost() throws Exception
    {
        subscriptions(transactor());
    }
}
