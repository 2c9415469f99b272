// Stand-in for the seamless utility library (org.seamless) used by Cling, written for this project.
package org.seamless.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/** Writes java.util.logging records to android.util.Log under the logger's short name. */
public class FixedAndroidLogHandler extends Handler {

    private static final int MAX_TAG_LENGTH = 23;

    public FixedAndroidLogHandler() {
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        String tag = name.substring(name.lastIndexOf('.') + 1);
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        String message = getFormatter().formatMessage(record);
        if (record.getThrown() != null) {
            message += "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(toPriority(record.getLevel()), tag, message);
    }

    private static int toPriority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
