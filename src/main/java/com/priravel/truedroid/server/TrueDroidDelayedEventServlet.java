/*
 * Returns the pending event text to a GET client and clears it, so each recorded event is
 * delivered once.
 */
package com.priravel.truedroid.server;

import android.content.Context;

import com.priravel.truedroid.cache.TrueDroidEventManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrueDroidDelayedEventServlet extends TrueDroidServlet {
	private static final long serialVersionUID = -1209183423536485788L;

	public TrueDroidDelayedEventServlet(Context context) {
		super(context);
	}
	
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// read and reset as one step, so that no event recorded in between is lost
		synchronized (TrueDroidEventManager.getInstance()) {
			response.getOutputStream().write(TrueDroidEventManager.getInstance().getEvent().getBytes());
			TrueDroidEventManager.getInstance().resetEvent();
		}
		// The flush happens outside the lock, so a slow client does not block others from
		// recording events.
		response.getOutputStream().flush();
	}
}
