// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.transport.impl.jetty;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.Servlet;

/**
 * The one Jetty server of the process. Each start makes a fresh server with no servlets, so
 * servlets are registered again after every start; registering also works while it runs.
 */
public class JettyServletContainer {

    public static final JettyServletContainer INSTANCE = new JettyServletContainer();

    private Server mServer;
    private ServletContextHandler mContext;

    private JettyServletContainer() {
    }

    /** Starts a fresh server; one still running from an earlier start is stopped first. */
    public synchronized void start(int port) throws Exception {
        stop();
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("0.0.0.0");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        mServer = server;
        mContext = context;
    }

    public synchronized void stop() throws Exception {
        if (mServer != null) {
            try {
                mServer.stop();
            } finally {
                mServer = null;
                mContext = null;
            }
        }
    }

    public synchronized void registerServlet(String pathSpec, Servlet servlet) {
        if (mContext == null) {
            throw new IllegalStateException("Jetty is not running; cannot register " + pathSpec);
        }
        mContext.addServlet(new ServletHolder(servlet), pathSpec);
    }
}
