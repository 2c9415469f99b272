// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.contentdirectory;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/** Writes DIDL-Lite, the XML that Browse and Search return in their Result. */
public class DIDLParser {

    public String generate(DIDLContent content) {
        StringBuilder xml = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Container container : content.getContainers()) {
            xml.append("<container");
            appendObjectAttributes(xml, container);
            appendAttribute(xml, "childCount", container.getChildCount());
            xml.append('>');
            appendObjectElements(xml, container);
            xml.append("</container>");
        }
        for (Item item : content.getItems()) {
            xml.append("<item");
            appendObjectAttributes(xml, item);
            xml.append('>');
            appendObjectElements(xml, item);
            xml.append("</item>");
        }
        return xml.append("</DIDL-Lite>").toString();
    }

    private void appendObjectAttributes(StringBuilder xml, DIDLObject object) {
        appendAttribute(xml, "id", object.getId());
        appendAttribute(xml, "parentID", object.getParentID());
        // Cling writes each object's own restricted flag as 1 or 0; this stub always writes 1.
        appendAttribute(xml, "restricted", "1");
    }

    private void appendObjectElements(StringBuilder xml, DIDLObject object) {
        appendElement(xml, "dc:title", object.getTitle());
        appendElement(xml, "dc:creator", object.getCreator());
        appendElement(xml, "upnp:class", object.getClazz().getValue());
        for (DIDLObject.Property<?> property : object.getProperties()) {
            appendElement(xml, property.getName(), property.getValue());
        }
        for (Res res : object.getResources()) {
            // Only protocolInfo, size and duration are written here; Cling also writes any other
            // res attributes that are set, such as bitrate and resolution.
            xml.append("<res");
            appendAttribute(xml, "protocolInfo", res.getProtocolInfo());
            appendAttribute(xml, "size", res.getSize());
            appendAttribute(xml, "duration", res.getDuration());
            xml.append('>').append(escape(res.getValue())).append("</res>");
        }
    }

    private void appendElement(StringBuilder xml, String name, Object value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
        }
    }

    private void appendAttribute(StringBuilder xml, String name, Object value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
