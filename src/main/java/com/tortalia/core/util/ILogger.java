/*
 * Logging contract with plain print, keyed messages, keyed formatted messages and a keep-quiet
 * flag.
 */
package com.tortalia.core.util;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface ILogger extends IVanilaObject {
	void print(String msg);

	void log(String key, String msg);

	void logf(String key, String format, Object... args);
	
	void setKeepQuiet(boolean value);
	
}
