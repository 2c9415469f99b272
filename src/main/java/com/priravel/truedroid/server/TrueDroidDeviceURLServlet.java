package com.priravel.truedroid.server;

import android.content.Context;

import com.priravel.truedroid.app.TrueDroidAppConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the device description URL on the address the request came in, the URL LinkActivity
 * sends after a QR link.
 */
public class TrueDroidDeviceURLServlet extends TrueDroidServlet {
    private static final long serialVersionUID = 3794431305822216911L;

    public TrueDroidDeviceURLServlet(Context context) {
        super(context);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = "http://" + request.getLocalAddr() + ":" + TrueDroidAppConfig.UPNP_HTTP_SERVER_DEFAULT_PORT + "/upnp/dev/"
                + mApplication.getConfiguration().getServerUDN() + "/desc";
        response.setContentType("text/plain; charset=utf-8");
        // Written as UTF-8 bytes to match the charset declared above.
        response.getOutputStream().write(uri.getBytes("UTF-8"));
        response.getOutputStream().flush();
    }
}
