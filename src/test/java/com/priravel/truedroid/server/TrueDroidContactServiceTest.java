/*
 * Tests the contact service over SOAP against a Robolectric contacts provider, covering groups,
 * accounts, adding, listing, lookup, updates, notes, avatars, deletion, incoming-call events and
 * paging. call escapes each argument value and wraps it in an element, so whole contact XML
 * documents travel as text. The answer comes back as a DOM, and result parses the escaped Result
 * string a second time to reach contact fields. The fixtures group, addZed and addContact are
 * built on call, and list wraps GetContactByGroup, where group id "0" lists every contact. setUp
 * registers the provider before starting the service and keeps one session open for the event
 * tests.
 */
package com.priravel.truedroid.server;

import static com.priravel.truedroid.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import androidhost.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class TrueDroidContactServiceTest {

    private static final String TYPE = "urn:schemas-upnp-org:service:X_SM_ContactService:1";
    /**
     * The template is one contact with an account, two phones and one email; its %s slot takes
     * extra XML, such as a ContactGroups or Notes block, or an empty string.
     */
    private static final String ZED = "<Contact><DisplayName>Zed Alpha</DisplayName><AccountName>a@x</AccountName>"
            + "<AccountType>com.google</AccountType><Phones><Phone><Type>2</Type><Number>555-123-4567</Number></Phone>"
            + "<Phone><Type>1</Type><Number>0301234</Number></Phone></Phones>"
            + "<Emails><Email><Type>1</Type><Address>zed@example.com</Address></Email></Emails>%s</Contact>";

    /**
     * The session is kept open so the call-state tests can read the event lines pushed to it.
     */
    private Session mSession;

    @Before
    public void setUp() throws Exception {
        // The provider is registered under ContactsContract.AUTHORITY before startService, so the
        // service resolves contacts against it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        startService();
        mSession = session(true);
        assertEquals(200, mSession.code());
    }

    @After
    public void tearDown() {
        shutdown();
    }

    private static Document call(String action, String... args) throws Exception {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < args.length; i += 2) {
            // Arguments alternate element name and value; "&" is replaced first so the entities
            // made by the later replacements are not escaped twice, for example A&B is sent as
            // <GroupName>A&amp;B</GroupName>.
            String v = args[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append('<').append(args[i]).append('>').append(v).append("</").append(args[i]).append('>');
        }
        Resp r = soap("upnp-org", "X_SM_ContactService", TYPE, action, xml.toString());
        // A failing action reports its response body as the assertion message.
        assertEquals(r.body(), 200, r.code());
        return parse(r.body());
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String out(Document d, String name) {
        NodeList n = d.getElementsByTagName(name);
        // Returns null when the element is absent, and "" when it is present but empty.
        return n.getLength() == 0 ? null : n.item(0).getTextContent();
    }

    /** The text of each element named name inside the Result XML. */
    private static List<String> result(Document d, String name) throws Exception {
        List<String> values = new ArrayList<String>();
        // Result carries XML as escaped text, so its string is parsed a second time before the tag
        // search.
        NodeList n = parse(out(d, "Result")).getElementsByTagName(name);
        for (int i = 0; i < n.getLength(); i++) {
            values.add(n.item(i).getTextContent());
        }
        return values;
    }

    private static String group(String title) throws Exception {
        call("AddGroup", "GroupName", title);
        // A count of 0 lists every group from index 0, so the new group is included; the Title and
        // GroupId lists line up by position, and indexOf picks the first group with that title.
        Document d = call("GetContactGroup", "StartingIndex", "0", "RequestedCount", "0");
        return result(d, "GroupId").get(result(d, "Title").indexOf(title));
    }

    private static Document addZed(String groupId) throws Exception {
        // A null groupId leaves the slot empty; otherwise the contact joins that group through a
        // ContactGroups element.
        return call("AddContact", "Contact", String.format(ZED, groupId == null ? ""
                : "<ContactGroups><ContactGroup><GroupId>" + groupId + "</GroupId></ContactGroup></ContactGroups>"));
    }

    private static String addContact(String name) throws Exception {
        // The new contact's id is the first Id inside Result.
        return result(call("AddContact", "Contact", "<Contact><DisplayName>" + name + "</DisplayName></Contact>"), "Id").get(0);
    }

    private static Document list(String groupId, int start, int count, int details) throws Exception {
        // Group id "0" lists all contacts; a details value of 1 adds data rows such as the
        // structured name.
        return call("GetContactByGroup", "GroupId", groupId, "StartingIndex", "" + start,
                "RequestedCount", "" + count, "ContactLoadDetails", "" + details);
    }

    @Test
    public void groupsAreAddedRenamedCountedAndDeleted() throws Exception {
        String friends = group("Friends");
        group("Work");
        call("UpdateGroup", "GroupId", friends, "GroupName", "Pals");
        addZed(friends);
        addContact("Amy Beta");
        Document d = call("GetContactGroup", "StartingIndex", "0", "RequestedCount", "0");
        // The rename shows up as Pals, listed ahead of Work.
        assertEquals(List.of("Pals", "Work"), result(d, "Title"));
        // Zed belongs to Pals and has phones, so both counts are 1 there; Amy Beta joined no group
        // and is counted in neither.
        assertEquals(List.of("1", "0"), result(d, "ContactCount"));
        assertEquals(List.of("1", "0"), result(d, "ContactWithPhoneCount"));
        call("DeleteGroup", "GroupId", friends);
        assertEquals(List.of("Work"), result(call("GetContactGroup", "StartingIndex", "0", "RequestedCount", "0"), "Title"));
        // Listing by a deleted group's id returns no contacts rather than a fault.
        assertEquals(List.of(), result(list(friends, 0, 0, 0), "Id"));
    }

    @Test
    public void accountsAreThoseOfTheStoredContacts() throws Exception {
        addZed(null);
        addContact("Amy Beta");
        addContact("Bob");
        Document d = call("GetContactAccount", "StartingIndex", "0", "RequestedCount", "0");
        // Three contacts give TotalMatches 2, yet Result holds a single AccountName, a@x.
        assertEquals("2", out(d, "TotalMatches"));
        assertEquals(List.of("a@x"), result(d, "AccountName"));
        assertEquals(List.of("com.google"), result(d, "AccountType"));
    }

    @Test
    public void addedContactComesBackWithItsDataAndPosition() throws Exception {
        addContact("Amy Beta");
        String friends = group("Friends");
        Document d = addZed(friends);
        // Position counts from 1 in display-name order: Amy Beta comes first, so Zed Alpha is at
        // 2.
        assertEquals("2", out(d, "Position"));
        assertEquals("1", out(d, "NumberReturned"));
        // With the structured name included, DisplayName can appear more than once, so only the
        // first value is checked.
        assertEquals(List.of("Zed Alpha"), result(d, "DisplayName").subList(0, 1));
        // Both numbers come back in the order they were given in the template.
        assertEquals(List.of("555-123-4567", "0301234"), result(d, "Number"));
        assertEquals(List.of("zed@example.com"), result(d, "Address"));
        assertEquals(List.of("Friends"), result(d, "Title"));
        assertEquals(List.of("a@x"), result(d, "AccountName"));
        assertFalse(result(d, "LookupKey").get(0).isEmpty());
        // getContactByAccount answers nothing, as written.
        assertEquals("", out(call("GetContactByAccount", "Account", "a@x"), "Result"));
    }

    @Test
    public void contactsAreListedAllOrByGroupWithAndWithoutDetails() throws Exception {
        String friends = group("Friends");
        addZed(friends);
        addContact("Amy Beta");
        addContact("Bob");
        // Without details, listing all contacts still carries group titles but no phone numbers.
        Document all = list("0", 0, 0, 0);
        assertEquals(List.of("Amy Beta", "Bob", "Zed Alpha"), result(all, "DisplayName"));
        assertEquals(List.of(), result(all, "Number"));
        assertEquals(List.of("Friends"), result(all, "Title"));
        // Start 1 with count 1 picks the second contact by name, Bob, while TotalMatches still
        // counts all 3.
        Document page = list("0", 1, 1, 1);
        // With details the structured name comes too.
        assertEquals(List.of("Bob", "Bob"), result(page, "DisplayName"));
        assertEquals("1", out(page, "NumberReturned"));
        assertEquals("3", out(page, "TotalMatches"));
        Document members = list(friends, 0, 0, 0);
        assertEquals("1", out(members, "NumberReturned"));
        // Listing by group returns the members' numbers even at details 0, unlike the all-contacts
        // listing above.
        assertEquals(List.of("555-123-4567", "0301234"), result(members, "Number"));
        assertEquals(List.of("zed@example.com"), result(list(friends, 0, 0, 1), "Address"));
    }

    @Test
    public void groupListsOnlyItsMembers() throws Exception {
        String friends = group("Friends");
        addZed(friends);
        // Another contact with a data row of another kind whose first column holds the same number.
        ContentValues raw = new ContentValues();
        raw.putNull(RawContacts.ACCOUNT_NAME);
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, ContentUris.parseId(app().getContentResolver().insert(RawContacts.CONTENT_URI, raw)));
        row.put(Data.MIMETYPE, "vnd.android.cursor.item/vnd.example.profile");
        // This row holds the group id in DATA1 under a different mimetype; NumberReturned of 1
        // shows that it is not counted as a membership.
        row.put(Data.DATA1, Long.parseLong(friends));
        app().getContentResolver().insert(Data.CONTENT_URI, row);
        assertEquals("1", out(list(friends, 0, 0, 0), "NumberReturned"));
    }

    @Test
    public void contactIsFoundByIdLookupKeyAndPhoneNumber() throws Exception {
        addContact("Amy Beta");
        Document zed = addZed(null);
        String id = result(zed, "Id").get(0);
        String key = result(zed, "LookupKey").get(0);
        // Each lookup returns contact XML in Result, which is parsed again to read its Id.
        assertEquals(id, out(parse(out(call("GetContactByContactId", "ContactId", id), "Result")), "Id"));
        assertEquals(id, out(parse(out(call("GetContactByLookupKey", "LookupKey", key), "Result")), "Id"));
        // The formatted +1 (555) 123-4567 still finds the contact stored as 555-123-4567.
        assertEquals(id, out(parse(out(call("GetContactByPhoneNumber", "PhoneNumber", "+1 (555) 123-4567"), "Result")), "Id"));
        // A number or id with no match yields an empty Result, not a fault.
        assertEquals("", out(call("GetContactByPhoneNumber", "PhoneNumber", "999"), "Result"));
        assertEquals("", out(call("GetContactByContactId", "ContactId", "999"), "Result"));
    }

    @Test
    public void updatedContactGetsItsNewPosition() throws Exception {
        addContact("Bob");
        // The full contact XML returned by the lookup becomes OldContact for the update.
        String old = out(call("GetContactByContactId", "ContactId", addContact("Amy Beta")), "Result");
        String renamed = old.replace("Amy Beta", "Carl");
        // UpdateContact returns the new position: after the rename the order is Bob, Carl, so Carl
        // is at 2.
        assertEquals("2", out(call("UpdateContact", "OldContact", old, "NewContact", renamed), "Result"));
        Document all = list("0", 0, 0, 0);
        assertEquals(List.of("Bob", "Carl"), result(all, "DisplayName"));
    }

    @Test
    public void notesAreStoredAsWrittenOnAddAndUpdate() throws Exception {
        // The %s slot carries a Notes block here.
        String id = result(call("AddContact", "Contact", String.format(ZED, "<Notes><Note>met at work</Note></Notes>")), "Id").get(0);
        Document added = call("GetContactByContactId", "ContactId", id);
        assertEquals(List.of("met at work"), result(added, "Note"));
        String old = out(added, "Result");
        // Only the note text changes between the old and new XML; the email survives the update,
        // as the last assertion checks.
        call("UpdateContact", "OldContact", old, "NewContact", old.replace("met at work", "moved away"));
        Document updated = call("GetContactByContactId", "ContactId", id);
        assertEquals(List.of("moved away"), result(updated, "Note"));
        assertEquals(List.of("zed@example.com"), result(updated, "Address"));
    }

    @Test
    public void avatarIsServedByThePhotoServletUntilCleared() throws Exception {
        String id = result(addZed(null), "Id").get(0);
        // NO_WRAP keeps the base64 on one line inside the AvatarData element.
        String data = Base64.encodeToString("avatar bytes".getBytes(), Base64.NO_WRAP);
        String url = out(call("SetContactAvatarData", "ContactId", id, "AvatarData", data), "Result");
        assertTrue(url, url.startsWith("http://") && url.contains("/contact/photo?photo_id="));
        // The path from /contact/ onward is requested from the service's own HTTP server.
        String path = url.substring(url.indexOf("/contact/"));
        assertEquals("avatar bytes", http("GET", path, null).body());
        Document c = parse(out(call("GetContactByContactId", "ContactId", id), "Result"));
        assertEquals(url, out(c, "AvatarUri"));
        // Empty AvatarData clears the avatar: Result is empty, the servlet answers 404, and the
        // contact loses its AvatarUri element.
        assertEquals("", out(call("SetContactAvatarData", "ContactId", id, "AvatarData", ""), "Result"));
        assertEquals(404, http("GET", path, null).code());
        assertNull(out(parse(out(call("GetContactByContactId", "ContactId", id), "Result")), "AvatarUri"));
    }

    @Test
    public void contactsAreDeletedOneByKeyAndSeveralById() throws Exception {
        String key = result(addZed(null), "LookupKey").get(0);
        String amy = addContact("Amy Beta");
        String bob = addContact("Bob");
        addContact("Carl");
        call("DeleteContact", "LookupKey", key);
        // LookupKeys joins the values with ';'; here they are the ids returned by addContact.
        call("DeleteContacts", "LookupKeys", amy + ";" + bob);
        assertEquals(List.of("Carl"), result(list("0", 0, 0, 0), "DisplayName"));
        // After deletion, a lookup by the old key yields an empty Result.
        assertEquals("", out(call("GetContactByLookupKey", "LookupKey", key), "Result"));
    }

    @Test
    public void incomingCallEventCarriesTheContactName() throws Exception {
        addZed(null);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing from the digits-only 5551234567 still resolves to Zed, whose number is stored as
        // 555-123-4567.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234567");
        String line;
        do {
            // Session lines are skipped until an event of type 300 arrives; a null line ends the
            // stream and fails the assertion that follows.
            line = mSession.next();
        } while (line != null && !line.contains("<EventType>300</EventType>"));
        assertNotNull(line);
        assertTrue(line, line.contains("Zed Alpha"));
    }

    @Test
    public void deletedContactIsNoLongerNamedForItsNumber() throws Exception {
        String key = result(addZed(null), "LookupKey").get(0);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "555-123-4567");
        // Type 300 is the incoming-call event, which names the caller while the contact exists.
        assertTrue(PhoneTestSupport.event(mSession, 300).contains("Zed Alpha"));
        call("DeleteContact", "LookupKey", key);
        // The same number rings again after the delete, and the next type-300 event must not carry
        // Zed's name.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "555-123-4567");
        assertFalse(PhoneTestSupport.event(mSession, 300).contains("Zed Alpha"));
    }

    @Test
    public void pagingRules() throws Exception {
        group("A");
        group("B");
        group("C");
        // Groups: count 0 gives the rest from start; a start at or past the end gives none.
        Document rest = call("GetContactGroup", "StartingIndex", "1", "RequestedCount", "0");
        assertEquals(List.of("B", "C"), result(rest, "Title"));
        assertEquals("3", out(rest, "TotalMatches"));
        // A count that runs past the end is cut short: start 2 with count 5 gives only C.
        assertEquals(List.of("C"), result(call("GetContactGroup", "StartingIndex", "2", "RequestedCount", "5"), "Title"));
        Document none = call("GetContactGroup", "StartingIndex", "3", "RequestedCount", "1");
        assertEquals(List.of(), result(none, "Title"));
        assertEquals("0", out(none, "NumberReturned"));
        // Contacts: count 0 lists all whatever the start; for a group TotalMatches counts its members.
        String a = result(call("GetContactGroup", "StartingIndex", "0", "RequestedCount", "1"), "GroupId").get(0);
        addZed(a);
        addContact("Amy Beta");
        // For contacts, count 0 lists every contact even with start 5.
        assertEquals(List.of("Amy Beta", "Zed Alpha"), result(list("0", 5, 0, 0), "DisplayName"));
        // Start 2 with count 1 is past the end of the two contacts, so nothing is returned.
        assertEquals(List.of(), result(list("0", 2, 1, 0), "DisplayName"));
        Document members = list(a, 0, 0, 0);
        assertEquals("1", out(members, "NumberReturned"));
        // For a group, TotalMatches counts only its members, 1 here, not both contacts.
        assertEquals("1", out(members, "TotalMatches"));
    }
}
