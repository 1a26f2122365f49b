/*
 * Keeps a quiet flag set through setKeepQuiet; log, logf and print check it first and return at
 * once while it is true, and getClassName and stringify report the runtime class name and
 * toString.
 */
package com.tortalia.droid.logger;

import com.tortalia.core.util.ILogger;

public class Logger implements ILogger {

    private boolean quiet;

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String stringify() {
        return toString();
    }

    @Override
    public void setKeepQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    @Override
    public void log(String key, String message) {
        if (quiet) {
            return;
        }
    }

    @Override
    public void logf(String key, String message, Object...args) {
        if (quiet) {
            return;
        }
        // String.format throws IllegalFormatException when the arguments do not fit the format's
        // specifiers; in quiet mode the method returns before formatting, so this cannot happen
        // then.
        message = String.format(message, args);
    }

    @Override
    public void print(String message) {
        if (quiet) {
            return;
        }
    }

}
