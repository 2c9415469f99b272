/*
 * Turns the app's phone data into XML strings and reads some of those strings back into objects.
 * The generate methods each build a DOM with a matching build*DOM method and then serialize it
 * through documentToString without an XML declaration. The build*DOM methods share a set of
 * append*Element helpers that write one object's fields as child elements into whatever element
 * the caller supplies, so the same layout is reused for single items, lists and session-event
 * payloads. Parsing runs the other way: String entry points parse with a DOCTYPE-refusing
 * DocumentBuilder, locate the first matching element by tag name, and hand it to Element-based
 * builders that walk direct children by case-insensitive name. No instance field is written after
 * construction, and each call creates its own factory and builder.
 */
package com.priravel.truedroid.server;

import android.net.Uri;

import com.priravel.truedroid.contacts.Account;
import com.priravel.truedroid.contacts.Contact;
import com.priravel.truedroid.contacts.Contact.EmailDataItem;
import com.priravel.truedroid.contacts.Contact.NoteDataItem;
import com.priravel.truedroid.contacts.Contact.OrganizationDataItem;
import com.priravel.truedroid.contacts.Contact.PhoneDataItem;
import com.priravel.truedroid.contacts.Contact.StructureNameDataItem;
import com.priravel.truedroid.contacts.Contact.StructurePostalDataItem;
import com.priravel.truedroid.contacts.Contact.WebsiteDataItem;
import com.priravel.truedroid.contacts.ContactGroup;
import com.priravel.truedroid.model.DeviceInformation;
import com.priravel.truedroid.phone.Call;
import com.priravel.truedroid.phone.PhoneState;
import com.priravel.truedroid.phoneapp.AppInfo;
import com.priravel.truedroid.ringtone.RingtoneInfo;
import com.priravel.truedroid.session.HeartbeatEvent;
import com.priravel.truedroid.session.SessionEvent;
import com.priravel.truedroid.sms.SMSConversation;
import com.priravel.truedroid.sms.SMSMessage;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.fourthline.cling.model.XMLUtil;
import org.seamless.xml.SAXParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every method works only on its arguments and on static fields fixed at class load, so one
 * instance can serve any number of generate and build calls.
 */
public class TrueDroidParser extends SAXParser {

    /**
     * The matcher uses the Pattern compiled from this string when the class loads, so reassigning
     * the string later does not change XML10Pattern.
     */
    private static String xml10pattern = "";
    private static final Pattern XML10Pattern = Pattern.compile(xml10pattern);

    /**
     * As with the pattern above, XML11Pattern is compiled once at class load and is the pattern
     * replaceInvalidXMLCharacters applies to its input.
     */
    private static String xml11pattern = "";
    private static final Pattern XML11Pattern = Pattern.compile(xml11pattern);

    /**
     * Only each document's root element is created in this namespace; its children come from
     * createElement and carry no namespace URI in the DOM, and the parsing methods match plain tag
     * names without regard to namespace.
     */
    public static final String NAMESPACE_URI = "urn:schemas-priravel-com:metadata-1-0/TrueDroid/";
    private static final Logger logger = Logger.getLogger(TrueDroidParser.class.getName());

    /**
     * Declares no fields of its own to set up, so construction does nothing beyond the superclass
     * constructor.
     */
    public TrueDroidParser() {
    }

    /**
     * Passing true to documentToString drops the XML declaration, which every generate method here
     * does; any factory, builder or transformer failure propagates as the declared Exception.
     */
    public String generateDeviceInformation(DeviceInformation deviceInformation) throws Exception {
        return documentToString(buildDeviceInformationDOM(deviceInformation), true);
    }

    /**
     * Produces a CallLogs root with one CallLog child per list entry in list order; an empty list
     * yields an empty root, and a null list fails in the for-each of buildCallLogsDOM.
     */
    public String generateCallLogs(List<Call> calllogs) throws Exception {
        return documentToString(buildCallLogsDOM(calllogs), true);
    }

    /**
     * The result has a Conversation root whose children are the conversation's fields, with no
     * wrapper element in between.
     */
    public String generateConversation(SMSConversation conversation) throws Exception {
        return documentToString(buildConversationDOM(conversation), true);
    }

    /**
     * Same per-item layout as generateConversation, wrapped as Conversation children under a
     * Conversations root.
     */
    public String generateConversations(List<SMSConversation> conversations) throws Exception {
        return documentToString(buildConversationsDOM(conversations), true);
    }

    /**
     * Each SMSMessage becomes a Message element whose fields are written by appendMessageElement,
     * the same helper used for message session events.
     */
    public String generateMessages(List<SMSMessage> messages) throws Exception {
        return documentToString(buildMessagesDOM(messages), true);
    }

    /**
     * App entries are written inline by buildAppInfosDOM rather than through a shared append
     * helper.
     */
    public String generateAppInfos(List<AppInfo> apps) throws Exception {
        return documentToString(buildAppInfosDOM(apps), true);
    }

    /**
     * Each ringtone becomes a Ringtone element holding Title and RingtoneUri, the same two
     * children generateRingtone writes under its root.
     */
    public String generateRingtones(List<RingtoneInfo> ringtones) throws Exception {
        return documentToString(buildRingtonesDOM(ringtones), true);
    }

    /**
     * The root element itself is named Ringtone and carries the two fields directly.
     */
    public String generateRingtone(RingtoneInfo ringtone) throws Exception {
        return documentToString(buildRingtoneDOM(ringtone), true);
    }

    /**
     * Group elements are written with appendContactGroupElement, the same helper that fills the
     * groups nested inside each contact.
     */
    public String generateContactGroupList(List<ContactGroup> groups) throws Exception {
        return documentToString(buildContactGroupsDOM(groups), true);
    }

    /**
     * A single group gets a ContactGroup root with its fields as direct children.
     */
    public String generateContactGroup(ContactGroup group) throws Exception {
        return documentToString(buildContactGroupDOM(group), true);
    }

    /**
     * Produces an Accounts root with one Account element per entry.
     */
    public String generateAccountList(List<Account> accounts) throws Exception {
        return documentToString(buildAccountsDOM(accounts), true);
    }

    /**
     * The EventData content depends on the event's numeric type; see buildSessionEventDOM for
     * which types carry which payload.
     */
    public String generateSessionEvent(SessionEvent event) throws Exception {
        return documentToString(buildSessionEventDOM(event), true);
    }

    /**
     * The root is named PhoneState and also contains a child element of the same name holding the
     * numeric state.
     */
    public String generatePhoneState(PhoneState phoneState) throws Exception {
        return documentToString(buildPhoneStateDOM(phoneState), true);
    }

    /**
     * Writes fields into the element the caller passes and creates no wrapper, so callers create
     * and attach the ContactGroup element themselves. AccountName, AccountType and SystemId are
     * left out when null; GroupId, Title and both counts are always written. buildContactGroup
     * reads these back, parsing GroupId as a long and both counts as ints.
     */
    private void appendContactGroupElement(Document d, Element parentElement, ContactGroup group) throws Exception {
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AccountName", group.mAccountName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AccountType", group.mAccountType);
        XMLUtil.appendNewElement(d, parentElement, "GroupId", group.mGroupId);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "SystemId", group.mSystemId);
        XMLUtil.appendNewElement(d, parentElement, "Title", group.mTitle);
        XMLUtil.appendNewElement(d, parentElement, "ContactCount", group.mContactCount);
        XMLUtil.appendNewElement(d, parentElement, "ContactWithPhoneCount", group.mContactWithPhoneCount);
    }

    /**
     * Both fields are optional here, so an account whose name and type are both null produces an
     * empty Account element.
     */
    private void appendAccountElement(Document d, Element parentElement, Account account) throws Exception {
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AccountName", account.mAccountName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AccountType", account.mAccountType);
    }

    /**
     * Type and Number are always written and Label only when non-null; buildPhone reads Type back
     * with Integer.parseInt, so it must serialize as plain digits.
     */
    private void appendPhoneElement(Document d, Element parentElement, PhoneDataItem phone) throws Exception {
        XMLUtil.appendNewElement(d, parentElement, "Type", phone.mType);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Label", phone.mLabel);
        XMLUtil.appendNewElement(d, parentElement, "Number", phone.mNumber);
    }

    /**
     * Type and Address are always written; Label and DisplayName are dropped when null. buildEmail
     * reverses this, parsing Type as an int.
     */
    private void appendEmailElement(Document d, Element parentElement, EmailDataItem email) throws Exception {
        XMLUtil.appendNewElement(d, parentElement, "Type", email.mType);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Label", email.mLabel);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "DisplayName", email.mDisplayName);
        XMLUtil.appendNewElement(d, parentElement, "Address", email.mAddress);
    }

    /**
     * Mirrors appendPhoneElement with Url in place of Number; buildWebsite reads the three names
     * back.
     */
    private void appendWebsiteElement(Document d, Element parentElement, WebsiteDataItem website) throws Exception {
        XMLUtil.appendNewElement(d, parentElement, "Type", website.mType);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Label", website.mLabel);
        XMLUtil.appendNewElement(d, parentElement, "Url", website.mUrl);
    }

    /**
     * Every field is optional, so an organization with all fields null produces an empty
     * Organization element; buildOrganization then leaves every field as a new
     * OrganizationDataItem has it.
     */
    private void appendOrganizationElement(Document d, Element parentElement, OrganizationDataItem organization) throws Exception {
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Type", organization.mType);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Label", organization.mLabel);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Company", organization.mCompany);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Title", organization.mTitle);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Department", organization.mDepartment);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "JobDescription", organization.mJobDescription);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "OfficeLocation", organization.mOfficeLocation);
    }

    /**
     * All six name parts are optional; buildStructureName reads each back as plain text, with no
     * numeric parsing.
     */
    private void appendStructureNameElement(Document d, Element parentElement, StructureNameDataItem name) throws Exception {
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "DisplayName", name.mDisplayName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "GivenName", name.mGivenName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "FamilyName", name.mFamilyName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Prefix", name.mPrefix);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "MiddleName", name.mMiddleName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Suffix", name.mSuffix);
    }

    /**
     * All ten fields are optional; on reading, only Type goes through Integer.parseInt and the
     * rest stay text.
     */
    private void appendStructurePostalElement(Document d, Element parentElement, StructurePostalDataItem postal) throws Exception {
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Type", postal.mType);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Label", postal.mLabel);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "FormattedAddress", postal.mFormattedAddress);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Street", postal.mStreet);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Pobox", postal.mPobox);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Neighborhood", postal.mNeighborhood);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "City", postal.mCity);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Region", postal.mRegion);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Postcode", postal.mPostcode);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Country", postal.mCountry);
    }

    /**
     * The fields are appended to the root before it is attached to the document; the resulting
     * tree is the same either way, and the Document accepts only this one root.
     */
    private Document buildContactGroupDOM(ContactGroup group) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "ContactGroup");

        appendContactGroupElement(d, rootElement, group);
        d.appendChild(rootElement);
        return d;
    }

    /**
     * The root is attached first and children are added afterwards; a DOM element can be filled
     * before or after it is attached.
     */
    private Document buildContactGroupsDOM(List<ContactGroup> groups) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "ContactGroups");
        d.appendChild(rootElement);
        for (ContactGroup group : groups) {
            // Children are created without a namespace, unlike the root created with
            // createElementNS.
            Element childElement = d.createElement("ContactGroup");
            appendContactGroupElement(d, childElement, group);
            rootElement.appendChild(childElement);
        }
        return d;
    }

    /**
     * An empty list produces an Accounts root with no children.
     */
    private Document buildAccountsDOM(List<Account> accounts) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Accounts");
        d.appendChild(rootElement);
        for (Account account : accounts) {
            Element childElement = d.createElement("Account");
            appendAccountElement(d, childElement, account);
            rootElement.appendChild(childElement);
        }
        return d;
    }

    /**
     * Because Element.getElementsByTagName searches only descendants, buildPhoneState on this root
     * would find the inner PhoneState element and not the root itself.
     */
    private Document buildPhoneStateDOM(PhoneState phoneState) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "PhoneState");
        appendPhoneStateElement(d, rootElement, phoneState);
        d.appendChild(rootElement);
        return d;
    }

    /**
     * Both values are always written; buildHeartbeatEvent parses each back with Long.parseLong.
     */
    public void appendHeartbeatElement(Document d, Element childElement, HeartbeatEvent event) {
        XMLUtil.appendNewElement(d, childElement, "HeartbeatId", event.mHeartbeatId);
        XMLUtil.appendNewElement(d, childElement, "HeartbeatTime", event.mHeartbeatTime);
    }

    /**
     * Builds an Event root holding EventType and then EventData, with the payload chosen by the
     * numeric type. Types 100 and 101 carry a heartbeat, 200 and 201 an SMS message, 300 a phone
     * state, 400 device information and 500 a package name string; any other type gets an empty
     * EventData.
     */
    private Document buildSessionEventDOM(SessionEvent event) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Event");
        // buildSessionEvent finds EventType and EventData by tag name, so reading does not depend
        // on this order, but output keeps EventType first.
        XMLUtil.appendNewElement(d, rootElement, "EventType", event.mEventType);

        // EventData is appended even when no case adds children, so for example type 999 still
        // yields an empty EventData element.
        Element eventDataElement = d.createElement("EventData");

        switch (event.mEventType) {
            case 100:
            case 101:
                // The cast runs before the null check; a null mEventArgs passes the cast and is
                // skipped, while an argument of another class throws ClassCastException here.
                HeartbeatEvent heartbeat = (HeartbeatEvent) event.mEventArgs;
                if (heartbeat != null) {
                    appendHeartbeatElement(d, eventDataElement, heartbeat);
                }
                break;
            case 200:
            case 201:
                // The cast to SMSMessage is done inside the null check, so a null payload leaves
                // EventData empty.
                if (event.mEventArgs != null) {
                    appendMessageElement(d, eventDataElement, (SMSMessage) event.mEventArgs);
                }
                break;
            case 300:
                // Phone-state fields and any call fields are written directly into EventData,
                // which is the layout buildPhoneState expects when it reads them back from the
                // same element.
                PhoneState phoneState = (PhoneState) event.mEventArgs;
                if (phoneState != null) {
                    appendPhoneStateElement(d, eventDataElement, phoneState);
                }
                break;
            case 400:
                // Device fields go straight into EventData with the same names and order as the
                // standalone DeviceInformation document.
                DeviceInformation deviceInfo = (DeviceInformation) event.mEventArgs;
                if (deviceInfo != null) {
                    appendDeviceInformationElement(d, eventDataElement, deviceInfo);
                }
                break;
            case 500:
                if (event.mEventArgs != null) {
                    // The payload must be a String; any other class throws ClassCastException at
                    // this cast.
                    XMLUtil.appendNewElement(d, eventDataElement, "PackageName", (String) event.mEventArgs);
                }
                break;
            default:
                break;
        }

        // EventData is attached to the root only after its children are in place; the root is then
        // attached to the document last.
        rootElement.appendChild(eventDataElement);
        d.appendChild(rootElement);
        return d;
    }

    /**
     * Produces a Contacts root with one Contact per entry; buildContact(String) reads only the
     * first Contact back.
     */
    public String generateContactList(List<Contact> contacts) throws Exception {
        return documentToString(buildContactsDOM(contacts), true);
    }

    /**
     * The Contact root carries the contact's fields and containers directly, which is the element
     * buildContact(Element) expects.
     */
    public String generateContact(Contact contact) throws Exception {
        return documentToString(buildContactDOM(contact), true);
    }

    /**
     * Writes scalar fields and then one container per list, in a fixed order. A null list writes
     * no container, while an empty list writes an empty container; buildContact turns an empty
     * container into an empty list and leaves the field as a new Contact has it when the container
     * is absent, so null and empty both survive a round trip.
     */
    private void appendContactElement(Document d, Element parentElement, Contact contact) throws Exception {
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AccountName", contact.mAccountName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AccountType", contact.mAccountType);
        // Id, LookupKey, DisplayName and PhotoId are always written; buildContact parses Id and
        // PhotoId with Long.parseLong, so they must read back as plain digits.
        XMLUtil.appendNewElement(d, parentElement, "Id", contact.mId);
        XMLUtil.appendNewElement(d, parentElement, "LookupKey", contact.mLookupKey);
        XMLUtil.appendNewElement(d, parentElement, "DisplayName", contact.mDisplayName);
        XMLUtil.appendNewElement(d, parentElement, "PhotoId", contact.mPhotoId);
        // On reading, AvatarUri text goes through Uri.parse.
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AvatarUri", contact.mAvatarUri);

        // Nested groups reuse the list-document element name ContactGroup and the same field
        // helper, so buildContactGroup can read either.
        if (contact.mContactGroupList != null) {
            Element contactGroupsElement = d.createElement("ContactGroups");
            parentElement.appendChild(contactGroupsElement);
            for (ContactGroup group : contact.mContactGroupList) {
                Element childElement = d.createElement("ContactGroup");
                appendContactGroupElement(d, childElement, group);
                contactGroupsElement.appendChild(childElement);
            }
        }

        // Each phone is wrapped in a Phone element under Phones; buildContact collects only
        // children named Phone from this container.
        if (contact.mPhoneList != null) {
            Element phonesElement = d.createElement("Phones");
            parentElement.appendChild(phonesElement);
            for (PhoneDataItem phone : contact.mPhoneList) {
                Element childElement = d.createElement("Phone");
                appendPhoneElement(d, childElement, phone);
                phonesElement.appendChild(childElement);
            }
        }

        // Email items are wrapped in Email elements under Emails, matched by name on reading.
        if (contact.mEmailList != null) {
            Element emailsElement = d.createElement("Emails");
            parentElement.appendChild(emailsElement);
            for (EmailDataItem email : contact.mEmailList) {
                Element childElement = d.createElement("Email");
                appendEmailElement(d, childElement, email);
                emailsElement.appendChild(childElement);
            }
        }

        // Website items are wrapped in Website elements under Websites.
        if (contact.mWebsiteList != null) {
            Element websitesElement = d.createElement("Websites");
            parentElement.appendChild(websitesElement);
            for (WebsiteDataItem website : contact.mWebsiteList) {
                Element childElement = d.createElement("Website");
                appendWebsiteElement(d, childElement, website);
                websitesElement.appendChild(childElement);
            }
        }

        // Notes are not wrapped: each non-null note becomes one Note element, and a null note is
        // skipped. For a list of three notes whose middle one is null, two Note elements are
        // written and buildContact reads back a list of two.
        if (contact.mNoteList != null) {
            Element notesElement = d.createElement("Notes");
            parentElement.appendChild(notesElement);
            for (NoteDataItem item : contact.mNoteList) {
                XMLUtil.appendNewElementIfNotNull(d, notesElement, "Note", item.mNote);
            }
        }

        // Organizations are wrapped one per Organization element and read back by
        // buildOrganization.
        if (contact.mOrganizationList != null) {
            Element organizationsElement = d.createElement("Organizations");
            parentElement.appendChild(organizationsElement);
            for (OrganizationDataItem organization : contact.mOrganizationList) {
                Element childElement = d.createElement("Organization");
                appendOrganizationElement(d, childElement, organization);
                organizationsElement.appendChild(childElement);
            }
        }

        // Each structured name becomes a StructureName element; the DisplayName inside it does not
        // clash with the contact's own DisplayName because buildContact looks only at direct
        // children.
        if (contact.mStructureNameList != null) {
            Element namesElement = d.createElement("StructureNames");
            parentElement.appendChild(namesElement);
            for (StructureNameDataItem name : contact.mStructureNameList) {
                Element childElement = d.createElement("StructureName");
                appendStructureNameElement(d, childElement, name);
                namesElement.appendChild(childElement);
            }
        }

        // Postal items go under StructurePostals, one StructurePostal element each.
        if (contact.mStructurePostalList != null) {
            Element postalsElement = d.createElement("StructurePostals");
            parentElement.appendChild(postalsElement);
            for (StructurePostalDataItem postal : contact.mStructurePostalList) {
                Element childElement = d.createElement("StructurePostal");
                appendStructurePostalElement(d, childElement, postal);
                postalsElement.appendChild(childElement);
            }
        }
    }

    /**
     * Produces a document whose root is the Contact element, so buildContact(String) finds it as
     * the first Contact by tag name.
     */
    private Document buildContactDOM(Contact contact) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Contact");

        appendContactElement(d, rootElement, contact);
        d.appendChild(rootElement);
        return d;
    }

    /**
     * Each contact element is named Contact, the same tag buildContact(String) searches for.
     */
    private Document buildContactsDOM(List<Contact> contacts) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Contacts");
        d.appendChild(rootElement);
        for (Contact contact : contacts) {
            Element childElement = d.createElement("Contact");
            appendContactElement(d, childElement, contact);
            rootElement.appendChild(childElement);
        }
        return d;
    }

    /**
     * Both fields are always written with appendNewElement.
     */
    private Document buildRingtoneDOM(RingtoneInfo ringtone) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Ringtone");
        XMLUtil.appendNewElement(d, rootElement, "Title", ringtone.mTitle);
        XMLUtil.appendNewElement(d, rootElement, "RingtoneUri", ringtone.mRingtoneUri);
        d.appendChild(rootElement);
        return d;
    }

    /**
     * The two fields are written inline here, repeating buildRingtoneDOM's layout; both places
     * must change together to keep single and list output alike.
     */
    private Document buildRingtonesDOM(List<RingtoneInfo> ringtones) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Ringtones");
        d.appendChild(rootElement);
        for (RingtoneInfo ringtone : ringtones) {
            Element childElement = d.createElement("Ringtone");
            XMLUtil.appendNewElement(d, childElement, "Title", ringtone.mTitle);
            XMLUtil.appendNewElement(d, childElement, "RingtoneUri", ringtone.mRingtoneUri);
            rootElement.appendChild(childElement);
        }
        return d;
    }

    /**
     * Each AppInfo gets eleven child elements in a fixed order; only the two URI fields are
     * optional.
     */
    private Document buildAppInfosDOM(List<AppInfo> appInfos) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "AppInfos");
        d.appendChild(rootElement);
        for (AppInfo appInfo : appInfos) {
            Element childElement = d.createElement("AppInfo");
            XMLUtil.appendNewElement(d, childElement, "PackageName", appInfo.mPackageName);
            XMLUtil.appendNewElement(d, childElement, "VersionCode", appInfo.mVersionCode);
            XMLUtil.appendNewElement(d, childElement, "VersionName", appInfo.mVersionName);
            XMLUtil.appendNewElement(d, childElement, "Name", appInfo.mName);
            // The icon and download URIs are dropped when null, so an app without them has nine
            // children.
            XMLUtil.appendNewElementIfNotNull(d, childElement, "AppIconUri", appInfo.mAppIconUri);
            XMLUtil.appendNewElementIfNotNull(d, childElement, "ApkDownloadUri", appInfo.mApkDownloadUri);
            XMLUtil.appendNewElement(d, childElement, "AppSize", appInfo.mAppSize);
            XMLUtil.appendNewElement(d, childElement, "IsSystem", appInfo.mIsSystem);
            XMLUtil.appendNewElement(d, childElement, "OnSdcard", appInfo.mOnSdcard);
            XMLUtil.appendNewElement(d, childElement, "FirstInstallTime", appInfo.mFirstInstallTime);
            XMLUtil.appendNewElement(d, childElement, "LastUpdateTime", appInfo.mLastUpdateTime);
            rootElement.appendChild(childElement);
        }
        return d;
    }

    /**
     * Public because it is shared by buildMessagesDOM and the 200/201 session-event payload.
     * buildMessage reads these names back, parsing Id, ThreadId, Date and PersonId as longs, Type
     * as an int and Read and Sent with Boolean.parseBoolean.
     */
    public void appendMessageElement(Document d, Element parentElement, SMSMessage msg) throws Exception {
        XMLUtil.appendNewElement(d, parentElement, "Id", msg.mId);
        XMLUtil.appendNewElement(d, parentElement, "ThreadId", msg.mThreadId);
        XMLUtil.appendNewElement(d, parentElement, "Date", msg.mDate);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Address", msg.mAddress);
        XMLUtil.appendNewElement(d, parentElement, "PersonId", msg.mPersonId);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "DisplayName", msg.mDisplayName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AvatarUri", msg.mAvatarUri);
        XMLUtil.appendNewElement(d, parentElement, "Type", msg.mType);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Subject", msg.mSubject);
        XMLUtil.appendNewElement(d, parentElement, "Body", msg.mBody);
        XMLUtil.appendNewElement(d, parentElement, "Read", msg.mRead);
        XMLUtil.appendNewElement(d, parentElement, "Sent", msg.mSent);
    }

    /**
     * Address, DisplayName and AvatarUri are optional; the thread id, date, person id, both counts
     * and the snippet are always written.
     */
    public void appendConversationElement(Document d, Element parentElement, SMSConversation conv) {
        XMLUtil.appendNewElement(d, parentElement, "ThreadId", conv.mThreadId);
        XMLUtil.appendNewElement(d, parentElement, "Date", conv.mDate);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "Address", conv.mAddress);
        XMLUtil.appendNewElement(d, parentElement, "PersonId", conv.mPersonId);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "DisplayName", conv.mDisplayName);
        XMLUtil.appendNewElementIfNotNull(d, parentElement, "AvatarUri", conv.mAvatarUri);
        XMLUtil.appendNewElement(d, parentElement, "MessageCount", conv.mMessageCount);
        XMLUtil.appendNewElement(d, parentElement, "UnreadMessageCount", conv.mUnreadMessageCount);
        XMLUtil.appendNewElement(d, parentElement, "Snippet", conv.mSnippet);
    }

    /**
     * Public, so callers can take the DOM before serialization; generateMessages serializes it
     * without a declaration.
     */
    public Document buildMessagesDOM(List<SMSMessage> messages) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Messages");
        d.appendChild(rootElement);
        for (SMSMessage msg : messages) {
            Element childElement = d.createElement("Message");
            appendMessageElement(d, childElement, msg);
            rootElement.appendChild(childElement);
        }
        return d;
    }

    /**
     * The conversation's fields become direct children of the Conversation root.
     */
    public Document buildConversationDOM(SMSConversation conversation) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Conversation");
        appendConversationElement(d, rootElement, conversation);
        d.appendChild(rootElement);
        return d;
    }

    /**
     * Each conversation is wrapped in its own Conversation element under the Conversations root.
     */
    public Document buildConversationsDOM(List<SMSConversation> conversations) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "Conversations");
        d.appendChild(rootElement);
        for (SMSConversation conv : conversations) {
            Element childElement = d.createElement("Conversation");
            appendConversationElement(d, childElement, conv);
            rootElement.appendChild(childElement);
        }

        return d;
    }

    /**
     * Each call is written with appendCallLogElement into its own CallLog element, in list order.
     */
    public Document buildCallLogsDOM(List<Call> calllogs) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "CallLogs");
        d.appendChild(rootElement);
        for (Call call : calllogs) {
            Element childElement = d.createElement("CallLog");
            appendCallLogElement(d, childElement, call);
            rootElement.appendChild(childElement);
        }
        return d;
    }

    /**
     * Writes call fields directly into the given element; appendPhoneStateElement relies on this
     * to place call fields beside the PhoneState element. Id, Address, DisplayName, AvatarUri and
     * ContactId are dropped when null; Type, Duration, Date and IsNew are always written.
     */
    private void appendCallLogElement(Document d, Element childElement, Call call) throws Exception {
        XMLUtil.appendNewElementIfNotNull(d, childElement, "Id", call.mId);
        XMLUtil.appendNewElementIfNotNull(d, childElement, "Address", call.mAddress);
        XMLUtil.appendNewElementIfNotNull(d, childElement, "DisplayName", call.mDisplayName);
        XMLUtil.appendNewElementIfNotNull(d, childElement, "AvatarUri", call.mAvatarUri);
        XMLUtil.appendNewElementIfNotNull(d, childElement, "ContactId", call.mContactId);
        XMLUtil.appendNewElement(d, childElement, "Type", call.mType);
        XMLUtil.appendNewElement(d, childElement, "Duration", call.mDuration);
        XMLUtil.appendNewElement(d, childElement, "Date", call.mDate);
        XMLUtil.appendNewElement(d, childElement, "IsNew", call.mIsNew);
    }

    /**
     * The state is written first and call fields follow as siblings, with no wrapper; when
     * mPhoneCallInfo is null only the PhoneState element is written.
     */
    private void appendPhoneStateElement(Document d, Element childElement, PhoneState phoneState) throws Exception {
        XMLUtil.appendNewElement(d, childElement, "PhoneState", phoneState.mPhoneState);
        if (phoneState.mPhoneCallInfo != null) {
            appendCallLogElement(d, childElement, phoneState.mPhoneCallInfo);
        }
    }

    /**
     * Writes 23 device fields with no optional ones; buildDeviceInformationDOM repeats the same
     * names in the same order, so both must change together for event payloads and the standalone
     * document to match.
     */
    public void appendDeviceInformationElement(Document d, Element childElement, DeviceInformation deviceInformation) {
        XMLUtil.appendNewElement(d, childElement, "DeviceID", deviceInformation.getDeviceID());
        XMLUtil.appendNewElement(d, childElement, "DeviceModel", deviceInformation.getDeviceModel());
        XMLUtil.appendNewElement(d, childElement, "DeviceManufacturer", deviceInformation.getDeviceManufacturer());
        XMLUtil.appendNewElement(d, childElement, "OSName", deviceInformation.getOSName());
        XMLUtil.appendNewElement(d, childElement, "OSVersion", deviceInformation.getOSVersion());
        XMLUtil.appendNewElement(d, childElement, "VersionName", deviceInformation.getVersionName());
        XMLUtil.appendNewElement(d, childElement, "VersionCode", deviceInformation.getVersionCode());
        XMLUtil.appendNewElement(d, childElement, "BatteryLevel", deviceInformation.getBatteryLevel());
        XMLUtil.appendNewElement(d, childElement, "ApiLevel", deviceInformation.getApiLevel());
        XMLUtil.appendNewElement(d, childElement, "MemoryTotalSize", deviceInformation.getMemoryTotalSize());
        XMLUtil.appendNewElement(d, childElement, "MemoryAvailableSize", deviceInformation.getMemoryAvailableSize());
        XMLUtil.appendNewElement(d, childElement, "InternalTotalSize", deviceInformation.getInternalTotalSize());
        XMLUtil.appendNewElement(d, childElement, "InternalAvailableSize", deviceInformation.getInternalAvailableSize());
        XMLUtil.appendNewElement(d, childElement, "ExternalTotalSize", deviceInformation.getExternalTotalSize());
        XMLUtil.appendNewElement(d, childElement, "ExternalAvailableSize", deviceInformation.getExternalAvailableSize());
        XMLUtil.appendNewElement(d, childElement, "MusicTotalCount", deviceInformation.getMusicTotalCount());
        XMLUtil.appendNewElement(d, childElement, "MusicTotalSize", deviceInformation.getMusicTotalSize());
        XMLUtil.appendNewElement(d, childElement, "VideoTotalCount", deviceInformation.getVideoTotalCount());
        XMLUtil.appendNewElement(d, childElement, "VideoTotalSize", deviceInformation.getVideoTotalSize());
        XMLUtil.appendNewElement(d, childElement, "ImageTotalCount", deviceInformation.getImageTotalCount());
        XMLUtil.appendNewElement(d, childElement, "ImageTotalSize", deviceInformation.getImageTotalSize());
        XMLUtil.appendNewElement(d, childElement, "MiscTotalSize", deviceInformation.getMiscTotalSize());
        XMLUtil.appendNewElement(d, childElement, "BatteryCharging", deviceInformation.getBatteryCharging());
    }

    /**
     * Uses the same 23 element names and order as appendDeviceInformationElement, written directly
     * under the DeviceInformation root.
     */
    public Document buildDeviceInformationDOM(DeviceInformation deviceInformation) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document d = builder.newDocument();
        Element rootElement = d.createElementNS(NAMESPACE_URI, "DeviceInformation");
        d.appendChild(rootElement);

        XMLUtil.appendNewElement(d, rootElement, "DeviceID", deviceInformation.getDeviceID());
        XMLUtil.appendNewElement(d, rootElement, "DeviceModel", deviceInformation.getDeviceModel());
        XMLUtil.appendNewElement(d, rootElement, "DeviceManufacturer", deviceInformation.getDeviceManufacturer());
        XMLUtil.appendNewElement(d, rootElement, "OSName", deviceInformation.getOSName());
        XMLUtil.appendNewElement(d, rootElement, "OSVersion", deviceInformation.getOSVersion());
        XMLUtil.appendNewElement(d, rootElement, "VersionName", deviceInformation.getVersionName());
        XMLUtil.appendNewElement(d, rootElement, "VersionCode", deviceInformation.getVersionCode());
        XMLUtil.appendNewElement(d, rootElement, "BatteryLevel", deviceInformation.getBatteryLevel());
        XMLUtil.appendNewElement(d, rootElement, "ApiLevel", deviceInformation.getApiLevel());
        XMLUtil.appendNewElement(d, rootElement, "MemoryTotalSize", deviceInformation.getMemoryTotalSize());
        XMLUtil.appendNewElement(d, rootElement, "MemoryAvailableSize", deviceInformation.getMemoryAvailableSize());
        XMLUtil.appendNewElement(d, rootElement, "InternalTotalSize", deviceInformation.getInternalTotalSize());
        XMLUtil.appendNewElement(d, rootElement, "InternalAvailableSize", deviceInformation.getInternalAvailableSize());
        XMLUtil.appendNewElement(d, rootElement, "ExternalTotalSize", deviceInformation.getExternalTotalSize());
        XMLUtil.appendNewElement(d, rootElement, "ExternalAvailableSize", deviceInformation.getExternalAvailableSize());
        XMLUtil.appendNewElement(d, rootElement, "MusicTotalCount", deviceInformation.getMusicTotalCount());
        XMLUtil.appendNewElement(d, rootElement, "MusicTotalSize", deviceInformation.getMusicTotalSize());
        XMLUtil.appendNewElement(d, rootElement, "VideoTotalCount", deviceInformation.getVideoTotalCount());
        XMLUtil.appendNewElement(d, rootElement, "VideoTotalSize", deviceInformation.getVideoTotalSize());
        XMLUtil.appendNewElement(d, rootElement, "ImageTotalCount", deviceInformation.getImageTotalCount());
        XMLUtil.appendNewElement(d, rootElement, "ImageTotalSize", deviceInformation.getImageTotalSize());
        XMLUtil.appendNewElement(d, rootElement, "MiscTotalSize", deviceInformation.getMiscTotalSize());
        XMLUtil.appendNewElement(d, rootElement, "BatteryCharging", deviceInformation.getBatteryCharging());

        return d;
    }

    /**
     * Serializes the whole document with an identity Transformer into a StringWriter and returns
     * its contents. A new TransformerFactory is made on each call.
     */
    protected String documentToString(Document document, boolean omitProlog) throws Exception {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer = transFactory.newTransformer();
        // With omitProlog false the transformer keeps its default and writes the XML declaration
        // before the root.
        if (omitProlog) {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        StringWriter out = new StringWriter();
        // DOMSource wraps the document in place; transform throws if the tree cannot be
        // serialized.
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    /**
     * Walks the element's direct child nodes and matches each name case-insensitively, so Type,
     * type and TYPE all set mType. Whitespace text nodes are named #text and match nothing, so
     * they are skipped. If a name repeats, the last one wins.
     */
    public PhoneDataItem buildPhone(Element element) throws Exception {
        PhoneDataItem item = new PhoneDataItem();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("Type")) {
                // The text is parsed as is, untrimmed, so text like " 2" or an empty Type element
                // throws NumberFormatException and aborts the whole item.
                item.mType = Integer.parseInt(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Label")) {
                item.mLabel = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Number")) {
                item.mNumber = child.getTextContent();
            }
        }

        return item;
    }

    /**
     * Follows buildPhone's pattern: direct children, case-insensitive names, last duplicate wins,
     * and only Type is parsed numerically.
     */
    public EmailDataItem buildEmail(Element element) throws Exception {
        EmailDataItem item = new EmailDataItem();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("Type")) {
                item.mType = Integer.parseInt(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Label")) {
                item.mLabel = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("DisplayName")) {
                item.mDisplayName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Address")) {
                item.mAddress = child.getTextContent();
            }
        }

        return item;
    }

    /**
     * Reads Type, Label and Url; children with other names are skipped.
     */
    public WebsiteDataItem buildWebsite(Element element) throws Exception {
        WebsiteDataItem item = new WebsiteDataItem();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();

            if (nodeName.equalsIgnoreCase("Type")) {
                item.mType = Integer.parseInt(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Label")) {
                item.mLabel = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Url")) {
                item.mUrl = child.getTextContent();
            }
        }

        return item;
    }

    /**
     * Takes the element's full text content, which also includes text from any nested elements.
     */
    public NoteDataItem buildNote(Element element) throws Exception {
        NoteDataItem item = new NoteDataItem();
        item.mNote = element.getTextContent();

        return item;
    }

    /**
     * Every field is taken as text except Type, which throws NumberFormatException when not plain
     * digits.
     */
    public OrganizationDataItem buildOrganization(Element element) throws Exception {
        OrganizationDataItem item = new OrganizationDataItem();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();

            if (nodeName.equalsIgnoreCase("Type")) {
                item.mType = Integer.parseInt(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Label")) {
                item.mLabel = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Company")) {
                item.mCompany = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Title")) {
                item.mTitle = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Department")) {
                item.mDepartment = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("JobDescription")) {
                item.mJobDescription = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("OfficeLocation")) {
                item.mOfficeLocation = child.getTextContent();
            }
        }

        return item;
    }

    /**
     * All six fields are copied as text, so no input value here can cause a parse failure.
     */
    public StructureNameDataItem buildStructureName(Element element) throws Exception {
        StructureNameDataItem item = new StructureNameDataItem();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("DisplayName")) {
                item.mDisplayName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("GivenName")) {
                item.mGivenName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("FamilyName")) {
                item.mFamilyName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Prefix")) {
                item.mPrefix = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("MiddleName")) {
                item.mMiddleName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Suffix")) {
                item.mSuffix = child.getTextContent();
            }
        }

        return item;
    }

    /**
     * Only Type is parsed as an int; the nine address fields are taken as raw text.
     */
    public StructurePostalDataItem buildStructurePostal(Element element) throws Exception {
        StructurePostalDataItem item = new StructurePostalDataItem();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("Type")) {
                item.mType = Integer.parseInt(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Label")) {
                item.mLabel = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("FormattedAddress")) {
                item.mFormattedAddress = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Street")) {
                item.mStreet = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Pobox")) {
                item.mPobox = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Neighborhood")) {
                item.mNeighborhood = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("City")) {
                item.mCity = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Region")) {
                item.mRegion = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Postcode")) {
                item.mPostcode = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Country")) {
                item.mCountry = child.getTextContent();
            }
        }

        return item;
    }

    /**
     * Reads only the element's direct children, so names nested inside containers, such as
     * DisplayName inside a StructureName, do not overwrite contact-level fields. Scalar fields use
     * the last duplicate, and each container name is handled by a branch that builds a fresh list
     * of matching child elements.
     */
    public Contact buildContact(Element element) throws Exception {
        Contact contact = new Contact();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            // Matching ignores case, so an AccountName element with any capitalization sets
            // mAccountName.
            if (nodeName.equalsIgnoreCase("AccountName")) {
                contact.mAccountName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("AccountType")) {
                contact.mAccountType = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Id")) {
                // Id and PhotoId use Long.parseLong on the raw text, so empty or padded text
                // throws NumberFormatException and abandons the whole contact.
                contact.mId = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("LookupKey")) {
                contact.mLookupKey = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("DisplayName")) {
                contact.mDisplayName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("PhotoId")) {
                contact.mPhotoId = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("AvatarUri")) {
                // Uri.parse turns the text into a Uri without checking its form.
                contact.mAvatarUri = Uri.parse(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("ContactGroups")) {
                // A new list replaces any earlier one, so if ContactGroups appears twice, only
                // groups from the last container are kept.
                contact.mContactGroupList = new ArrayList<ContactGroup>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("ContactGroup")) {
                        // Only children named ContactGroup are collected; other names in the
                        // container, including whitespace text nodes, are skipped. The cast holds
                        // because text and comment nodes have names beginning with #, not
                        // ContactGroup.
                        contact.mContactGroupList.add(buildContactGroup((Element) child2));
                    }
                }
            } else if (nodeName.equalsIgnoreCase("Phones")) {
                // Like the groups branch, a repeated Phones container discards the phones gathered
                // from earlier ones.
                contact.mPhoneList = new ArrayList<PhoneDataItem>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("Phone")) {
                        contact.mPhoneList.add(buildPhone((Element) child2));
                    }
                }
            } else if (nodeName.equalsIgnoreCase("Emails")) {
                contact.mEmailList = new ArrayList<EmailDataItem>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("Email")) {
                        contact.mEmailList.add(buildEmail((Element) child2));
                    }
                }
            } else if (nodeName.equalsIgnoreCase("Websites")) {
                contact.mWebsiteList = new ArrayList<WebsiteDataItem>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("Website")) {
                        contact.mWebsiteList.add(buildWebsite((Element) child2));
                    }
                }
            } else if (nodeName.equalsIgnoreCase("Notes")) {
                // Each Note child becomes one NoteDataItem through buildNote, in document order.
                contact.mNoteList = new ArrayList<NoteDataItem>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("Note")) {
                        contact.mNoteList.add(buildNote((Element) child2));
                    }
                }
            } else if (nodeName.equalsIgnoreCase("Organizations")) {
                contact.mOrganizationList = new ArrayList<OrganizationDataItem>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("Organization")) {
                        contact.mOrganizationList.add(buildOrganization((Element) child2));
                    }
                }
            } else if (nodeName.equalsIgnoreCase("StructureNames")) {
                contact.mStructureNameList = new ArrayList<StructureNameDataItem>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("StructureName")) {
                        contact.mStructureNameList.add(buildStructureName((Element) child2));
                    }
                }
            } else if (nodeName.equalsIgnoreCase("StructurePostals")) {
                contact.mStructurePostalList = new ArrayList<StructurePostalDataItem>();
                NodeList children2 = child.getChildNodes();
                Node child2;
                for (int j = 0; j < children2.getLength(); j++) {
                    child2 = children2.item(j);
                    if (child2.getNodeName().equalsIgnoreCase("StructurePostal")) {
                        contact.mStructurePostalList.add(buildStructurePostal((Element) child2));
                    }
                }
            }
        }
        return contact;
    }

    /**
     * Uses the same direct-child, case-insensitive walk as the other builders. GroupId is parsed
     * as a long and both counts as ints, each throwing NumberFormatException on non-numeric text.
     */
    public ContactGroup buildContactGroup(Element element) throws Exception {
        ContactGroup group = new ContactGroup();
        NodeList children = element.getChildNodes();
        Node child;
        String name;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            name = child.getNodeName();
            if ("AccountName".equalsIgnoreCase(name)) {
                group.mAccountName = child.getTextContent();
            } else if ("AccountType".equalsIgnoreCase(name)) {
                group.mAccountType = child.getTextContent();
            } else if ("GroupId".equalsIgnoreCase(name)) {
                group.mGroupId = Long.parseLong(child.getTextContent());
            } else if ("SystemId".equalsIgnoreCase(name)) {
                group.mSystemId = child.getTextContent();
            } else if ("Title".equalsIgnoreCase(name)) {
                group.mTitle = child.getTextContent();
            } else if ("ContactCount".equalsIgnoreCase(name)) {
                group.mContactCount = Integer.parseInt(child.getTextContent());
            } else if ("ContactWithPhoneCount".equalsIgnoreCase(name)) {
                group.mContactWithPhoneCount = Integer.parseInt(child.getTextContent());
            }
        }

        return group;
    }

    /**
     * Parses an XML string and builds a Contact from the first element named Contact anywhere in
     * the document.
     */
    public Contact buildContact(String content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so incoming content cannot pull in external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        // The factory here is not namespace-aware, unlike those in the build*DOM methods, so
        // lookups match plain tag names.
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(content)));
        // Searches the whole document in document order. For a Contacts list with three Contact
        // children, item(0) is the first child; for a document whose root is Contact, it is the
        // root.
        NodeList contacts = doc.getElementsByTagName("Contact");
        // When no Contact element exists, item(0) is null and buildContact(Element) throws
        // NullPointerException on getChildNodes.
        Element element = (Element) contacts.item(0);
        return buildContact(element);
    }

    /**
     * Four long fields and one int field go through parse calls that throw NumberFormatException
     * on bad text; the remaining fields are text or Uri and do not throw.
     */
    public SMSMessage buildMessage(Element element) throws Exception {
        SMSMessage item = new SMSMessage();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("Id")) {
                item.mId = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("ThreadId")) {
                item.mThreadId = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Date")) {
                item.mDate = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Address")) {
                item.mAddress = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("PersonId")) {
                item.mPersonId = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("DisplayName")) {
                item.mDisplayName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("AvatarUri")) {
                item.mAvatarUri = Uri.parse(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Type")) {
                item.mType = Integer.parseInt(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Subject")) {
                item.mSubject = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Body")) {
                item.mBody = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("Read")) {
                // Boolean.parseBoolean never throws: only "true" in any case gives true, and
                // anything else, including empty text, gives false.
                item.mRead = Boolean.parseBoolean(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Sent")) {
                item.mSent = Boolean.parseBoolean(child.getTextContent());
            }
        }
        return item;
    }

    /**
     * Reads call fields from the element's direct children. Children named Id and ContactId are
     * not among the matched names, so they leave the new Call's values unchanged.
     */
    private Call buildCallLog(Element element) {
        Call item = new Call();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("Address")) {
                item.mAddress = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("DisplayName")) {
                item.mDisplayName = child.getTextContent();
            } else if (nodeName.equalsIgnoreCase("AvatarUri")) {
                item.mAvatarUri = Uri.parse(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Type")) {
                // Type is an int and Duration and Date are longs, each parsed without trimming.
                item.mType = Integer.parseInt(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Duration")) {
                item.mDuration = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("Date")) {
                item.mDate = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("IsNew")) {
                item.mIsNew = Boolean.parseBoolean(child.getTextContent());
            }
        }
        return item;
    }

    /**
     * Expects the layout appendPhoneStateElement writes: a PhoneState element holding the numeric
     * state, with call fields as its siblings in the same parent.
     */
    private PhoneState buildPhoneState(Element element) {
        PhoneState phoneState = new PhoneState();
        // getElementsByTagName searches descendants, so the first PhoneState below this element is
        // used, wherever it is nested.
        NodeList children = element.getElementsByTagName("PhoneState");

        // When no PhoneState element exists, item(0) is null and this line throws
        // NullPointerException; non-numeric text throws NumberFormatException.
        phoneState.mPhoneState = Integer.parseInt(children.item(0).getTextContent());
        // A Call is always built from the same element, so even when no call fields were written,
        // mPhoneCallInfo ends up as a Call with default values instead of null.
        phoneState.mPhoneCallInfo = buildCallLog(element);

        return phoneState;
    }

    /**
     * Looks up EventType and EventData by tag name and then parses the payload chosen by the type.
     * Only types 100, 101, 200, 201 and 300 are decoded; see the default branch for the rest.
     */
    public SessionEvent buildSessionEvent(Element element) throws Exception {
        SessionEvent event = new SessionEvent();
        // Each lookup takes the first match among all descendants; a missing EventType gives null
        // and the getTextContent call below throws NullPointerException.
        Element eventTypeElement = (Element) element.getElementsByTagName("EventType").item(0);
        Element eventDataElement = (Element) element.getElementsByTagName("EventData").item(0);

        // The type text must be a plain integer or Integer.parseInt throws NumberFormatException.
        event.mEventType = Integer.parseInt(eventTypeElement.getTextContent());

        switch (event.mEventType) {
            case 100:
            case 101:
                // A missing EventData element reaches buildHeartbeatEvent as null and throws
                // NullPointerException there; the same holds for the message and phone-state
                // cases.
                event.mEventArgs = buildHeartbeatEvent(eventDataElement);
                break;
            case 200:
            case 201:
                event.mEventArgs = buildMessage(eventDataElement);
                break;
            case 300:
                event.mEventArgs = buildPhoneState(eventDataElement);
                break;
            // Any other type, such as 400 or 500, leaves mEventArgs as a new SessionEvent has it.
            default:
                break;
        }

        return event;
    }

    /**
     * Both values are parsed as longs; a child missing from the element leaves that field at its
     * initial value, and a later duplicate overwrites an earlier one.
     */
    public HeartbeatEvent buildHeartbeatEvent(Element element) throws Exception {
        HeartbeatEvent event = new HeartbeatEvent();
        NodeList children = element.getChildNodes();
        Node child;
        String nodeName;

        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("HeartbeatId")) {
                event.mHeartbeatId = Long.parseLong(child.getTextContent());
            } else if (nodeName.equalsIgnoreCase("HeartbeatTime")) {
                event.mHeartbeatTime = Long.parseLong(child.getTextContent());
            }
        }

        return event;
    }

    /**
     * Parses an XML string and builds a SessionEvent from the first element named Event in the
     * document.
     */
    public SessionEvent buildSessionEvent(String content) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so incoming content cannot pull in external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        // Not namespace-aware, so the Event lookup below matches on the plain tag name.
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(content)));
        // For the output of generateSessionEvent, the first Event element is the document's root.
        NodeList events = doc.getElementsByTagName("Event");
        // When the document holds no Event element, item(0) is null and buildSessionEvent(Element)
        // throws NullPointerException on its first lookup.
        Element element = (Element) events.item(0);
        return buildSessionEvent(element);
    }

    /**
     * A null input gives an empty string; otherwise every match of XML11Pattern is removed and the
     * rest of the string is kept in order.
     */
    public static String replaceInvalidXMLCharacters(String s) {
        if (s == null)
            return "";
        return XML11Pattern.matcher(s).replaceAll("");
    }
}
