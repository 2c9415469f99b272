// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.transport.impl;

import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.control.ActionRequestMessage;
import org.fourthline.cling.model.message.control.ActionResponseMessage;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Base64;

/**
 * Reads and writes the SOAP envelopes of action calls. Server side: readBody(request) fills the
 * invocation's action and inputs (or its failure), writeBody(response) writes the outputs or a
 * UPnPError fault. Client side: writeBody(request) and readBody(response).
 */
public class RecoveringSOAPActionProcessorImpl {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String CONTROL_NS = "urn:schemas-upnp-org:control-1-0";

    public void writeBody(ActionRequestMessage requestMessage, ActionInvocation actionInvocation)
            throws UnsupportedDataException {
        Action action = actionInvocation.getAction();
        requestMessage.setBody(writeEnvelope(actionInvocation, action.getName(), action.getInputArguments(), true));
    }

    public void writeBody(ActionResponseMessage responseMessage, ActionInvocation actionInvocation)
            throws UnsupportedDataException {
        if (actionInvocation.getFailure() != null) {
            responseMessage.setBody(writeFault(actionInvocation.getFailure()));
        } else {
            Action action = actionInvocation.getAction();
            responseMessage.setBody(writeEnvelope(actionInvocation, action.getName() + "Response",
                    action.getOutputArguments(), false));
        }
    }

    public void readBody(ActionRequestMessage requestMessage, ActionInvocation actionInvocation)
            throws UnsupportedDataException {
        Element call = readBodyElement(requestMessage.getBodyString());
        Action action = actionInvocation.getService().getAction(call.getLocalName());
        if (action == null) {
            actionInvocation.setFailure(new ActionException(ErrorCode.INVALID_ACTION, call.getLocalName()));
            return;
        }
        actionInvocation.setAction(action);
        for (ActionArgument argument : action.getInputArguments()) {
            Element element = findChild(call, argument.getName());
            if (element == null) {
                actionInvocation.setFailure(new ActionException(ErrorCode.INVALID_ARGS, "Missing " + argument.getName()));
                return;
            }
            try {
                actionInvocation.setInput(argument.getName(), valueOf(argument, element.getTextContent()));
            } catch (IllegalArgumentException e) {
                actionInvocation.setFailure(new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID,
                        argument.getName() + ": " + e.getMessage()));
                return;
            }
        }
    }

    public void readBody(ActionResponseMessage responseMsg, ActionInvocation actionInvocation)
            throws UnsupportedDataException {
        Element response = readBodyElement(responseMsg.getBodyString());
        if ("Fault".equals(response.getLocalName())) {
            NodeList code = response.getElementsByTagNameNS("*", "errorCode");
            NodeList description = response.getElementsByTagNameNS("*", "errorDescription");
            actionInvocation.setFailure(new ActionException(
                    code.getLength() > 0 ? Integer.parseInt(code.item(0).getTextContent().trim())
                            : ErrorCode.ACTION_FAILED.getCode(),
                    description.getLength() > 0 ? description.item(0).getTextContent() : ""));
            return;
        }
        for (ActionArgument argument : actionInvocation.getAction().getOutputArguments()) {
            Element element = findChild(response, argument.getName());
            try {
                actionInvocation.setOutput(argument.getName(),
                        element == null ? null : valueOf(argument, element.getTextContent()));
            } catch (IllegalArgumentException e) {
                throw new UnsupportedDataException("Bad value of " + argument.getName(), e);
            }
        }
    }

    /**
     * Only ui4, int/i4, boolean and bin.base64 are converted. Any other datatype, such as ui2, r8
     * or dateTime, comes back as the raw text, whereas Cling converts each value through the
     * datatype of its state variable.
     */
    private static Object valueOf(ActionArgument argument, String text) {
        String datatype = argument.getStateVariable().getDatatype();
        if ("ui4".equals(datatype)) {
            return new UnsignedIntegerFourBytes(text);
        } else if ("int".equals(datatype) || "i4".equals(datatype)) {
            return Integer.valueOf(text.trim());
        } else if ("boolean".equals(datatype)) {
            String value = text.trim();
            if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
                return Boolean.TRUE;
            } else if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("Not a boolean: " + value);
        } else if ("bin.base64".equals(datatype)) {
            return Base64.getMimeDecoder().decode(text);
        }
        return text;
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }

    private String writeEnvelope(ActionInvocation invocation, String elementName, ActionArgument[] arguments,
                                 boolean input) throws UnsupportedDataException {
        try {
            Document d = XMLUtil.newDocument();
            Element element = d.createElementNS(invocation.getService().getServiceType(), "u:" + elementName);
            newBody(d).appendChild(element);
            for (ActionArgument argument : arguments) {
                Object value = input ? invocation.getInput(argument.getName()) : invocation.getOutput(argument.getName());
                Element child = d.createElementNS(null, argument.getName());
                child.setTextContent(toText(value));
                element.appendChild(child);
            }
            return XMLUtil.documentToString(d);
        } catch (Exception e) {
            throw new UnsupportedDataException("Could not write the SOAP envelope", e);
        }
    }

    private String writeFault(ActionException failure) throws UnsupportedDataException {
        try {
            Document d = XMLUtil.newDocument();
            Element fault = d.createElementNS(SOAP_NS, "s:Fault");
            newBody(d).appendChild(fault);
            Element faultCode = d.createElementNS(null, "faultcode");
            faultCode.setTextContent("s:Client");
            fault.appendChild(faultCode);
            Element faultString = d.createElementNS(null, "faultstring");
            faultString.setTextContent("UPnPError");
            fault.appendChild(faultString);
            Element detail = d.createElementNS(null, "detail");
            fault.appendChild(detail);
            Element error = d.createElementNS(CONTROL_NS, "UPnPError");
            detail.appendChild(error);
            XMLUtil.appendNewElement(d, error, "errorCode", failure.getErrorCode());
            XMLUtil.appendNewElement(d, error, "errorDescription", failure.getMessage());
            return XMLUtil.documentToString(d);
        } catch (Exception e) {
            throw new UnsupportedDataException("Could not write the SOAP fault", e);
        }
    }

    private static Element newBody(Document d) {
        Element envelope = d.createElementNS(SOAP_NS, "s:Envelope");
        envelope.setAttributeNS(SOAP_NS, "s:encodingStyle", SOAP_ENCODING);
        d.appendChild(envelope);
        Element body = d.createElementNS(SOAP_NS, "s:Body");
        envelope.appendChild(body);
        return body;
    }

    private static Element readBodyElement(String xml) throws UnsupportedDataException {
        try {
            // Malformed XML is not repaired. The parse error is wrapped and thrown at once, while
            // Cling's class of this name retries after fixing unescaped entities and similar
            // flaws.
            Document d = XMLUtil.parse(xml);
            Element body = findChild(d.getDocumentElement(), "Body");
            Element first = body == null ? null : firstChild(body);
            if (first == null) {
                throw new IllegalArgumentException("No element in the SOAP body");
            }
            return first;
        } catch (Exception e) {
            throw new UnsupportedDataException("Could not read the SOAP envelope", e);
        }
    }

    private static Element findChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
