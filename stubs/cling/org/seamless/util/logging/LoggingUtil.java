// Stand-in for the seamless utility library (org.seamless) used by Cling, written for this project.
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    /** Replaces the root logger's handlers with the given ones. */
    public static void resetRootHandler(Handler... handlers) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            root.addHandler(handler);
        }
    }
}
