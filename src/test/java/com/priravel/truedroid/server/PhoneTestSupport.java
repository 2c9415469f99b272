/*
 * Static helpers shared by the phone-side tests. call sends a SOAP action to an X_SM service
 * through AppTestSupport.soap, and page builds its paging arguments. out and counts parse the
 * response body as XML to read values back. event reads session lines until one carries a given
 * event type. insert and addContact write rows through the application's content resolver, so a
 * test can seed a contact with a name and a number before calling a service.
 */
package com.priravel.truedroid.server;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.priravel.truedroid.AppTestSupport;
import com.priravel.truedroid.AppTestSupport.Resp;
import com.priravel.truedroid.AppTestSupport.Session;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Helpers of the SMS, phone, app and ringtone tests. */
final class PhoneTestSupport {

    /** An action of the X_SM service named service. */
    static Resp call(String service, String action, String args) throws Exception {
        // The service type is built from the name at version 1, so a service named S is addressed
        // as urn:schemas-upnp-org:service:S:1.
        return AppTestSupport.soap("upnp-org", service, "urn:schemas-upnp-org:service:" + service + ":1", action, args);
    }

    static String page(long start, long count) {
        // page(10, 5) gives <StartingIndex>10</StartingIndex><RequestedCount>5</RequestedCount>,
        // ready to pass as the args of call.
        return "<StartingIndex>" + start + "</StartingIndex><RequestedCount>" + count + "</RequestedCount>";
    }

    /** The text of the output element name, or null. */
    static String out(Resp r, String name) throws Exception {
        // Only the first element with this tag in document order is read, however deeply it is
        // nested.
        Node n = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(r.body()))).getElementsByTagName(name).item(0);
        return n == null ? null : n.getTextContent();
    }

    /** "NumberReturned/TotalMatches" of a paged answer. */
    static String counts(Resp r) throws Exception {
        // A missing element is printed as "null", so an answer without NumberReturned reads as
        // "null/3".
        return out(r, "NumberReturned") + "/" + out(r, "TotalMatches");
    }

    /** The next session event line of this type. */
    static String event(Session s, int type) throws Exception {
        // Lines read here are used up for later calls; if next returns null before a match, the
        // test fails.
        for (String line = s.next(); line != null; line = s.next()) {
            if (line.contains("<EventType>" + type + "</EventType>")) {
                return line;
            }
        }
        throw new AssertionError("no event " + type);
    }

    /** A row from key/value pairs; a null value stays NULL. */
    static Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments alternate key and value, so an odd count throws on the last key; each
            // non-null value is stored as text, for example a raw id of 7 becomes "7".
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        return AppTestSupport.app().getContentResolver().insert(uri, values);
    }

    static void addContact(String name, String number) {
        // The raw contact is created first with a null account name, because both data rows need
        // its id, which is taken from the returned URI.
        long raw = ContentUris.parseId(insert(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME, null));
        insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.DISPLAY_NAME, name);
        insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number);
    }
}
