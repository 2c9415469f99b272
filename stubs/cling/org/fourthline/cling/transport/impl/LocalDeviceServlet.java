// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.transport.impl;

import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.control.ActionRequestMessage;
import org.fourthline.cling.model.message.control.ActionResponseMessage;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.registry.Registry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the registry's devices under /upnp: GET dev/UDN/desc (device description),
 * dev/UDN/icon/NAME, dev/UDN/svc/NAMESPACE/ID/desc (SCPD); POST dev/UDN/svc/NAMESPACE/ID/action (SOAP).
 */
public class LocalDeviceServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(LocalDeviceServlet.class.getName());
    private static final String XML_CONTENT_TYPE = "text/xml; charset=\"utf-8\"";

    private final Registry mRegistry;
    private final RecoveringSOAPActionProcessorImpl mProcessor;

    public LocalDeviceServlet(Registry registry, RecoveringSOAPActionProcessorImpl processor) {
        mRegistry = registry;
        mProcessor = processor;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = splitPath(req);
        LocalDevice device = path.length >= 4 ? mRegistry.getLocalDevice(path[2]) : null;
        if (device == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (path.length == 4 && path[3].equals("desc")) {
            writeXml(resp, HttpServletResponse.SC_OK, describe(device, null));
        } else if (path.length == 5 && path[3].equals("icon") && findIcon(device, path[4]) != null) {
            Icon icon = findIcon(device, path[4]);
            resp.setContentType(icon.getMimeType().toString());
            resp.setContentLength(icon.getData().length);
            resp.getOutputStream().write(icon.getData());
        } else if (path.length == 7 && path[6].equals("desc") && findService(device, path) != null) {
            writeXml(resp, HttpServletResponse.SC_OK, describe(device, findService(device, path)));
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = splitPath(req);
        LocalDevice device = path.length == 7 && path[6].equals("action") ? mRegistry.getLocalDevice(path[2]) : null;
        LocalService<?> service = device == null ? null : findService(device, path);
        if (service == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ActionInvocation invocation = new ActionInvocation(service, new RemoteClientInfo(
                InetAddress.getByName(req.getRemoteAddr()), InetAddress.getByName(req.getLocalAddr())));
        try {
            // The action is chosen from the local name of the first element in the SOAP body, and
            // the SOAPACTION request header is never read. Cling's stream server takes the action
            // named in that header.
            mProcessor.readBody(new ActionRequestMessage(readText(req)), invocation);
        } catch (UnsupportedDataException e) {
            log.log(Level.WARNING, "Unreadable action request", e);
            invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Unreadable SOAP request"));
        }
        if (invocation.getFailure() == null) {
            service.execute(invocation);
        }
        ActionResponseMessage response = new ActionResponseMessage(null);
        try {
            mProcessor.writeBody(response, invocation);
        } catch (UnsupportedDataException e) {
            log.log(Level.SEVERE, "Could not write the action response", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        writeXml(resp, invocation.getFailure() == null ? HttpServletResponse.SC_OK
                : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response.getBodyString());
    }

    private static String[] splitPath(HttpServletRequest req) {
        return req.getPathInfo() == null ? new String[0] : req.getPathInfo().split("/");
    }

    private static Icon findIcon(LocalDevice device, String name) {
        for (Icon icon : device.getIcons()) {
            if (icon.getUri().toString().equals(name)) {
                return icon;
            }
        }
        return null;
    }

    /** path: "", "dev", UDN, "svc", NAMESPACE, ID, ... */
    private static LocalService<?> findService(LocalDevice device, String[] path) {
        if (path[3].equals("svc")) {
            for (LocalService<?> service : device.getServices()) {
                if (service.getServiceIdNamespace().equals(path[4]) && service.getServiceId().equals(path[5])) {
                    return service;
                }
            }
        }
        return null;
    }

    private static String describe(LocalDevice device, LocalService<?> service) throws IOException {
        try {
            return service == null ? DescriptorWriter.writeDevice(device) : DescriptorWriter.writeService(service);
        } catch (Exception e) {
            throw new IOException("Could not write the description", e);
        }
    }

    private static String readText(HttpServletRequest req) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = req.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "UTF-8");
    }

    private static void writeXml(HttpServletResponse resp, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes("UTF-8");
        resp.setStatus(status);
        resp.setContentType(XML_CONTENT_TYPE);
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }
}
