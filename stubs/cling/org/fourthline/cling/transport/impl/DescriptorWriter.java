// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.transport.impl;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.types.DLNADoc;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes the UPnP 1.0 device description and service descriptions (SCPD). */
class DescriptorWriter {

    private static final String DEVICE_NS = "urn:schemas-upnp-org:device-1-0";
    private static final String SERVICE_NS = "urn:schemas-upnp-org:service-1-0";
    private static final String DLNA_NS = "urn:schemas-dlna-org:device-1-0";
    private static final String SEC_NS = "http://www.sec.co.kr/dlna";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    static String devicePath(LocalDevice device) {
        return "/upnp/dev/" + device.getIdentity().getUdn().getIdentifierString();
    }

    static String servicePath(LocalDevice device, LocalService<?> service) {
        return devicePath(device) + "/svc/" + service.getServiceIdNamespace() + "/" + service.getServiceId();
    }

    static String writeDevice(LocalDevice device) throws Exception {
        Document d = XMLUtil.newDocument();
        Element root = d.createElementNS(DEVICE_NS, "root");
        root.setAttributeNS(XMLNS_NS, "xmlns:dlna", DLNA_NS);
        root.setAttributeNS(XMLNS_NS, "xmlns:sec", SEC_NS);
        d.appendChild(root);
        appendSpecVersion(d, root);

        // Only these device fields are written. In Cling's UDA 1.0 device descriptor binder,
        // serialNumber, UPC, presentationURL and embedded devices (under deviceList) are also
        // written when the device has them. Here they are never emitted.
        DeviceDetails details = device.getDetails();
        Element e = XMLUtil.appendNewElement(d, root, "device", null);
        XMLUtil.appendNewElement(d, e, "deviceType", device.getType());
        XMLUtil.appendNewElement(d, e, "friendlyName", details.getFriendlyName());
        XMLUtil.appendNewElement(d, e, "manufacturer", details.getManufacturerDetails().getManufacturer());
        XMLUtil.appendNewElementIfNotNull(d, e, "manufacturerURL", details.getManufacturerDetails().getManufacturerURL());
        XMLUtil.appendNewElementIfNotNull(d, e, "modelDescription", details.getModelDetails().getModelDescription());
        XMLUtil.appendNewElement(d, e, "modelName", details.getModelDetails().getModelName());
        XMLUtil.appendNewElementIfNotNull(d, e, "modelNumber", details.getModelDetails().getModelNumber());
        XMLUtil.appendNewElementIfNotNull(d, e, "modelURL", details.getModelDetails().getModelURL());
        XMLUtil.appendNewElement(d, e, "UDN", device.getIdentity().getUdn());
        if (details.getDlnaDocs() != null) {
            for (DLNADoc doc : details.getDlnaDocs()) {
                appendText(d, e, DLNA_NS, "dlna:X_DLNADOC", doc);
            }
        }
        appendText(d, e, DLNA_NS, "dlna:X_DLNACAP", details.getDlnaCaps());
        appendText(d, e, SEC_NS, "sec:ProductCap", details.getProductCaps());
        appendText(d, e, SEC_NS, "sec:X_ProductCap", details.getXProductCaps());

        if (device.getIcons() != null && device.getIcons().length > 0) {
            Element iconList = XMLUtil.appendNewElement(d, e, "iconList", null);
            for (Icon icon : device.getIcons()) {
                Element i = XMLUtil.appendNewElement(d, iconList, "icon", null);
                XMLUtil.appendNewElement(d, i, "mimetype", icon.getMimeType());
                XMLUtil.appendNewElement(d, i, "width", icon.getWidth());
                XMLUtil.appendNewElement(d, i, "height", icon.getHeight());
                XMLUtil.appendNewElement(d, i, "depth", icon.getDepth());
                XMLUtil.appendNewElement(d, i, "url", devicePath(device) + "/icon/" + icon.getUri());
            }
        }

        Element serviceList = XMLUtil.appendNewElement(d, e, "serviceList", null);
        for (LocalService<?> service : device.getServices()) {
            Element s = XMLUtil.appendNewElement(d, serviceList, "service", null);
            XMLUtil.appendNewElement(d, s, "serviceType", service.getServiceType());
            XMLUtil.appendNewElement(d, s, "serviceId",
                    "urn:" + service.getServiceIdNamespace() + ":serviceId:" + service.getServiceId());
            XMLUtil.appendNewElement(d, s, "SCPDURL", servicePath(device, service) + "/desc");
            XMLUtil.appendNewElement(d, s, "controlURL", servicePath(device, service) + "/action");
            // No GENA eventing here: UPnP 1.0 asks for an empty eventSubURL then.
            XMLUtil.appendNewElement(d, s, "eventSubURL", null);
        }
        return XMLUtil.documentToString(d);
    }

    static String writeService(LocalService<?> service) throws Exception {
        Document d = XMLUtil.newDocument();
        Element root = d.createElementNS(SERVICE_NS, "scpd");
        d.appendChild(root);
        appendSpecVersion(d, root);

        Element actionList = XMLUtil.appendNewElement(d, root, "actionList", null);
        for (Action action : service.getActions()) {
            Element a = XMLUtil.appendNewElement(d, actionList, "action", null);
            XMLUtil.appendNewElement(d, a, "name", action.getName());
            if (action.getInputArguments().length + action.getOutputArguments().length > 0) {
                Element argumentList = XMLUtil.appendNewElement(d, a, "argumentList", null);
                appendArguments(d, argumentList, action.getInputArguments(), "in");
                appendArguments(d, argumentList, action.getOutputArguments(), "out");
            }
        }

        Element stateTable = XMLUtil.appendNewElement(d, root, "serviceStateTable", null);
        // Each state variable gets only its name and dataType. Any default value, allowed value
        // list or allowed value range is dropped, while Cling's service descriptor binder writes
        // those elements when the variable defines them.
        for (StateVariable variable : service.getStateVariables()) {
            Element v = XMLUtil.appendNewElement(d, stateTable, "stateVariable", null);
            v.setAttribute("sendEvents", variable.isSendEvents() ? "yes" : "no");
            XMLUtil.appendNewElement(d, v, "name", variable.getName());
            XMLUtil.appendNewElement(d, v, "dataType", variable.getDatatype());
        }
        return XMLUtil.documentToString(d);
    }

    private static void appendArguments(Document d, Element argumentList, ActionArgument[] arguments, String direction) {
        for (ActionArgument argument : arguments) {
            Element a = XMLUtil.appendNewElement(d, argumentList, "argument", null);
            XMLUtil.appendNewElement(d, a, "name", argument.getName());
            XMLUtil.appendNewElement(d, a, "direction", direction);
            XMLUtil.appendNewElement(d, a, "relatedStateVariable", argument.getStateVariable().getName());
        }
    }

    private static void appendSpecVersion(Document d, Element root) {
        Element specVersion = XMLUtil.appendNewElement(d, root, "specVersion", null);
        XMLUtil.appendNewElement(d, specVersion, "major", 1);
        XMLUtil.appendNewElement(d, specVersion, "minor", 0);
    }

    private static void appendText(Document d, Element parent, String namespace, String name, Object value) {
        if (value != null) {
            Element element = d.createElementNS(namespace, name);
            element.setTextContent(value.toString());
            parent.appendChild(element);
        }
    }
}
