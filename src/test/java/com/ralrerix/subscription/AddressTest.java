/*
 * Exercises the address API end to end with both factories. A life cycle adds two addresses on a
 * fresh session, edits one, checks each query reply by substring search, then deletes one. Further
 * tests check the error codes of bad calls and that deleting a user frees its address ids. Each
 * life-cycle run uses its own id prefix, so the two factories' runs never share address ids. The
 * service and device ids are fixed, and the replies must name them.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import org.junit.Test;

public class AddressTest
{
    /**
     * Fixed ids that the replies are checked against; the service reply must list both devices
     * under one publication.
     */
    static final String SERVICE = "ESERVICE000000000000000000000001";
    static final String DEVICE1 = "EDEVICE0000000000000000000000001";
    static final String DEVICE2 = "EDEVICE0000000000000000000000002";

    /** an address properties array of IAddress */
    static String[] address(String id, String name, String device)
    {
        return new String[] { id, name, name + "@example.com", name + " mail", device, "1708", "GMT", "1", null, null,
            null, "1234", "2030-01-01", null, null };
    }

    /**
     * The prefix keeps each factory's address ids apart, e.g. AIN gives AIN1 and AIN2.
     */
    private void lifeCycle(ISubscriptionFactory factory, String prefix) throws Exception
    {
        IAddress addresses = factory.createAddress();
        String session = newSession(factory);
        String a1 = prefix + "1", a2 = prefix + "2";
        assertOK(addresses.addAddress(session, address(a1, "home", DEVICE1)));
        assertOK(addresses.addAddress(session, address(a2, "work", DEVICE2)));
        String[] edited = address(a1, "house", DEVICE1);
        // Only the name and index 5 change, so a1 must come back with n='house' and cb='2200'
        // while a2 keeps cb='1708'.
        edited[5] = "2200";
        assertOK(addresses.editAddress(session, edited));

        String reply = addresses.getUserAddresses(session);
        assertTrue(reply, reply.startsWith("<mi><in><oi tp='1006' id='") && reply.indexOf("id='" + a2 + "' n='work' des='work mail' v='work@example.com' pwd='") > 0);
        reply = addresses.getAddressInfo(session, a1);
        // The single-address reply must hold the edited fields and the device name, and must not
        // mention the other address.
        assertTrue(reply, reply.indexOf("id='" + a1 + "' n='house'") > 0 && reply.indexOf("cb='2200'") > 0
            && reply.indexOf("dvid='" + DEVICE1 + "' dvn='HTML mail'") > 0 && reply.indexOf(a2) < 0);
        reply = addresses.getUserAddressesForDevice(session, DEVICE2);
        assertTrue(reply, reply.indexOf("id='" + a2 + "' n='work'") > 0 && reply.indexOf("cb='1708'") > 0 && reply.indexOf(a1) < 0);
        reply = addresses.getUserAddressesForService(session, SERVICE);
        // The service reply nests publication, device and address elements: a1 sits under DEVICE1
        // with htmlSwf 1, a2 under an element with htmlSwf 0; the double spaces belong to the
        // expected text.
        assertTrue(reply, reply.startsWith("<mi><in><oi tp='19' id='" + SERVICE + "'><mi><in><oi tp='16' id='EPUBLICATION00000000000000000001'>")
            && reply.indexOf("<oi tp='15' id='" + DEVICE1 + "' n='HTML mail' subtype='0'  htmlSwf=\"1\"><mi><in><oi tp='1006'  id='" + a1 + "' n='house'") > 0
            && reply.indexOf("htmlSwf=\"0\"><mi><in><oi tp='1006'  id='" + a2 + "'") > 0);
        reply = addresses.getUserAddressInfoForServices(session, new String[] { SERVICE });
        assertTrue(reply, reply.indexOf("id='" + a1 + "'") > 0 && reply.indexOf("dvid='" + DEVICE2 + "' dvn='Text mail'") > 0);

        assertOK(addresses.deleteAddresses(session, new String[] { a1 }));
        reply = addresses.getUserAddresses(session);
        assertTrue(reply, reply.indexOf(a1) < 0 && reply.indexOf(a2) > 0);
    }

    @Test
    public void addressLifeCycleInProcess() throws Exception
    {
        lifeCycle(inProcess(), "AIN");
    }

    @Test
    public void addressLifeCycleThroughTheHost() throws Exception
    {
        lifeCycle(transactor(), "AHOST");
    }

    @Test
    public void addressErrors() throws Exception
    {
        // Each factory gets the same invalid calls; the delete passes an empty array to the first
        // factory and null to the second, and both must give 0x0B0.
        ISubscriptionFactory[] factories = { inProcess(), transactor() };
        for (int i = 0; i < factories.length; i++) {
            IAddress addresses = factories[i].createAddress();
            String session = newSession(factories[i]);
            assertError("0x006", addresses.addAddress(session, address(null, "nameless", DEVICE1)));
            assertError("0x0B0", addresses.deleteAddresses(session, i == 0 ? new String[0] : null));
            assertError("0x193", addresses.getUserAddressesForService(session, "NOSERVICE"));
        }
        // A one-element property array with an arbitrary session, sent through the transactor
        // factory only, must give 0x0B1.
        assertError("0x0B1", transactor().createAddress().addAddress("s", new String[] { "x" }));
    }

    @Test
    public void deletingAUserDeletesItsAddresses() throws Exception
    {
        ISubscriptionFactory factory = inProcess();
        String session = newSession(factory);
        assertOK(factory.createAddress().addAddress(session, address("AUSER1", "home", DEVICE1)));
        assertOK(factory.createUser().deleteUser(session));
        // Reusing the id AUSER1 on a new session is expected to succeed because deleteUser removed
        // the earlier address with that id.
        assertOK(factory.createAddress().addAddress(newSession(factory), address("AUSER1", "home", DEVICE1)));
    }
}
