/*
 * Runs the subscription service through a full life cycle, once in process and once through the
 * host, by handing each factory to the same lifeCycle routine. request builds the XML for add and
 * edit calls. The steps share one session and one address and build on each other: the address
 * must exist before subscriptions refer to it, and later checks read state left by earlier adds,
 * edits and deletes. Replies are mostly checked by substring, so element order elsewhere in a
 * reply does not matter.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import org.junit.Test;

public class SubscriptionTest
{
    static final String SERVICE = AddressTest.SERVICE;
    static final String SET = "ESUBSET0000000000000000000000001";
    static final String INVALID_SET = "ESUBSET0000000000000000000000002";
    static final String QUESTION = "EQUESTION00000000000000000000001";
    static final String SOURCE = "EIS00000000000000000000000000001";

    /** an addSubscription or editSubscription request */
    static String request(String root, String session, String set, String guid, String status, String address, String answer, String format)
    {
        // The channel is fixed as CH and the service as SERVICE, so every request targets the same
        // service, and only the set, GUID, status, address and answer vary.
        StringBuffer xml = new StringBuffer("<" + root + "><sessionID>" + session + "</sessionID><channelID>CH</channelID><serviceID>"
            + SERVICE + "</serviceID><subsetID>" + set + "</subsetID><subscription><SUBSCRIPTION_GUID>" + guid + "</SUBSCRIPTION_GUID>");
        // Status is optional so that a request without it can be sent, as
        // aSubscriptionWithoutStatusIsRefused does.
        if (status != null)
            xml.append("<STATUS>" + status + "</STATUS>");
        xml.append("<ADDRESS_ID>" + address + "</ADDRESS_ID></subscription>");
        if (answer != null)
            xml.append("<personalization><qo id='" + QUESTION + "'><PREFERENCE_ID>P" + guid.substring(1) + "</PREFERENCE_ID><INFO_SOURCE_ID>" + SOURCE
                + "</INFO_SOURCE_ID><QUESTION_TYPE>1</QUESTION_TYPE><PROMPT_ANSWER>&lt;rsl&gt;&lt;pa pt='5'&gt;" + answer
                + "&lt;/pa&gt;&lt;/rsl&gt;</PROMPT_ANSWER></qo></personalization><extProps><pr><id>FORMAT</id><v>" + format + "</v></pr></extProps>");
        return xml.append("</" + root + ">").toString();
    }

    private void lifeCycle(ISubscriptionFactory factory, String prefix) throws Exception
    {
        ISubscription subscriptions = factory.createSubscription();
        String session = newSession(factory);
        String address = prefix + "ADDRESS";
        // Pads the prefix with zeros to 31 characters and appends the digit; for "SIN" g1 is
        // "SIN", then 28 zeros, then "1", 32 characters in all, and g2 and g3 differ only in that
        // last character.
        String g1 = String.format("%-31s1", prefix).replace(' ', '0'), g2 = g1.substring(0, 31) + "2", g3 = g1.substring(0, 31) + "3";
        assertEquals("<mi><in/></mi>", subscriptions.getUserSubscriptions(session, "CH"));
        assertOK(factory.createAddress().addAddress(session, AddressTest.address(address, "home", AddressTest.DEVICE1)));
        assertOK(subscriptions.addSubscription(request("addSubscription", session, SET, g1, "1", address, "Boston", "PDF")));
        // sent again, the add is refused and the subscription stays as it was (checked below)
        assertError("0x006", subscriptions.addSubscription(request("addSubscription", session, SET, g1, "1", address, "Boston", "PDF")));
        assertOK(subscriptions.addSubscription(request("addSubscription", session, SET, g2, "0", address, null, null)));
        // the set has no physical id: its default question is answered by the default set's slice, the address
        assertOK(subscriptions.addSubscription(request("addSubscription", session, INVALID_SET, g3, "0", address, null, null)
            .replace("</subscription>", "</subscription><personalization><qo id='" + QUESTION + "'><INFO_SOURCE_ID>" + SOURCE + "</INFO_SOURCE_ID><QUESTION_TYPE>2</QUESTION_TYPE></qo></personalization>")));
        String reply = subscriptions.getSubscription(session, g3);
        assertTrue(reply, reply.indexOf("<PROMPT_ANSWER>" + address + "</PROMPT_ANSWER>") > 0);

        reply = subscriptions.getSubscription(session, g1);
        assertTrue(reply, reply.startsWith("<SubscriptionInfo><sessionID>" + session + "</sessionID><channelID>CH</channelID><subsetID>" + SET + "</subsetID>")
            && reply.indexOf("<STATUS>1</STATUS>") > 0 && reply.indexOf("<extProps id='" + g1 + "' type='1018'><pr id='FORMAT' v='PDF'/></extProps>") > 0
            && reply.indexOf("<personalization><qo id='" + QUESTION + "'><INFO_SOURCE_ID>" + SOURCE + "</INFO_SOURCE_ID><PREFERENCE_ID>P" + g1.substring(1)
                + "</PREFERENCE_ID><PROMPT_ANSWER><rsl><pa pt='5'>Boston</pa></rsl></PROMPT_ANSWER></qo></personalization>") > 0);
        // g1 and g2 are listed but g3, in INVALID_SET, is not.
        reply = subscriptions.getUserSubscriptions(session, "CH");
        assertTrue(reply, reply.indexOf("<oi id='ESCHEDULE00000000000000000000001' n='Every morning' tp='18'") > 0
            && reply.indexOf("<oi id='" + SERVICE + "' n='Daily sales' tp='19'  des='Sales of the day'") > 0
            && reply.indexOf("<oi tp='1006' id='" + address + "'  n='home'") > 0
            && reply.indexOf("<sub guid='" + g1 + "' chid='CH' id='") > 0 && reply.indexOf("przd='1' act='1'") > 0
            && reply.indexOf("<sub guid='" + g2 + "'") > 0 && reply.indexOf(g3) < 0
            && reply.indexOf("<dst svid='" + SERVICE + "' scid='ESCHEDULE00000000000000000000001'/></sub>") > 0);
        // With true only SET is returned; with false INVALID_SET, holding g3, appears as well.
        assertEquals("<mi><in><oi tp='17' id='" + SET + "'/></in></mi>", subscriptions.getUserSubscriptionSets(session, "CH", true));
        reply = subscriptions.getUserSubscriptionSets(session, "CH", false);
        assertTrue(reply, reply.indexOf("<oi tp='17' id='" + SET + "'/>") > 0 && reply.indexOf("<oi tp='17' id='" + INVALID_SET + "'/>") > 0);

        // The edit changes g2's status from 0 to 1 and adds the Paris answer with the HTML format.
        assertOK(subscriptions.editSubscription(request("editSubscription", session, SET, g2, "1", address, "Paris", "HTML")));
        reply = subscriptions.getSubscription(session, g2);
        assertTrue(reply, reply.indexOf("<STATUS>1</STATUS>") > 0 && reply.indexOf("<pr id='FORMAT' v='HTML'/>") > 0 && reply.indexOf("Paris") > 0);

        // The delete names the subscription by GUID together with its set and service; afterwards
        // reading g1 fails with 0x250.
        assertOK(subscriptions.deleteSubscriptions("<deleteSubscription><sessionID>" + session + "</sessionID><channelID>CH</channelID><subscription><SUBSCRIPTION_GUID>"
            + g1 + "</SUBSCRIPTION_GUID><subsetID>" + SET + "</subsetID><serviceID>" + SERVICE + "</serviceID></subscription></deleteSubscription>"));
        assertError("0x250", subscriptions.getSubscription(session, g1));

        // The delivery options reply is compared whole, so any change in attribute order or
        // formats fails this check.
        assertEquals("<ITMS><ITM progID='MSTRITMGUI.SMTPITM'><name>E-mail (SMTP)</name><id>EITM0000000000000000000000000001</id><locale_id>FBBF7C1E37EC11D4887C00C04F48F8FD</locale_id>"
            + "<formats><value Zip='4' PDF='Yes' ViewMode='3' DocType='PDF'>8</value><value Zip='4' PDF='No' ViewMode='3' DocType='HTML'>4</value></formats></ITM></ITMS>", subscriptions.getDeliveryOptions(session, SERVICE, SITE_ID));

        // deleting the address deletes the subscriptions on it
        assertOK(factory.createAddress().deleteAddresses(session, new String[] { address }));
        // g2 was never deleted directly; it disappears only through the address deletion, and the
        // empty list shows g3 went with it too.
        assertError("0x250", subscriptions.getSubscription(session, g2));
        assertEquals("<mi><in/></mi>", subscriptions.getUserSubscriptions(session, "CH"));
    }

    @Test
    public void subscriptionLifeCycleInProcess() throws Exception
    {
        // The two runs use different prefixes, so their GUIDs and addresses do not collide.
        lifeCycle(inProcess(), "SIN");
    }

    @Test
    public void subscriptionLifeCycleThroughTheHost() throws Exception
    {
        lifeCycle(transactor(), "SHOST");
    }

    @Test
    public void aSubscriptionWithoutStatusIsRefused() throws Exception
    {
        // The loop index is the GUID's last character, giving each factory its own GUID.
        ISubscriptionFactory[] factories = { inProcess(), transactor() };
        for (int i = 0; i < factories.length; i++) {
            String session = newSession(factories[i]);
            String guid = "SNOSTATUS000000000000000000000" + i;
            // Address "A" is never created; the status check alone is what this asserts, and the
            // 0x250 read confirms nothing was stored.
            assertError("0x007", factories[i].createSubscription().addSubscription(request("addSubscription", session, SET, guid, null, "A", null, null)));
            assertError("0x250", factories[i].createSubscription().getSubscription(session, guid));
        }
    }
}
