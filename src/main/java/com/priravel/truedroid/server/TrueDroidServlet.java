/*
 * Abstract Jetty DefaultServlet base that keeps the application object for its subclasses.
 */
package com.priravel.truedroid.server;

import android.content.Context;

import com.priravel.truedroid.app.TrueDroidAppImpl;

import org.eclipse.jetty.servlet.DefaultServlet;

public abstract class TrueDroidServlet extends DefaultServlet {
	private static final long serialVersionUID = 5502641559139311321L;

	protected final TrueDroidAppImpl mApplication;

	public TrueDroidServlet(Context context) {
		super();
		// The application context must be a TrueDroidAppImpl, or this cast throws.
		mApplication = (TrueDroidAppImpl)context.getApplicationContext();
	}
}
