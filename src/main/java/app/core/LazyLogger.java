/*
 * Creates the java.util.logging Logger for a class name on first use, using double-checked locking
 * on a volatile field.
 */
package app.core;

import java.util.logging.Logger;

public final class LazyLogger {
	public final String name;
	public volatile Logger logger;
	public final Object lock = new Object();

	public LazyLogger(Class clazz) {
		this.name = clazz.getName();
	}

	public final Logger getLogger() {
		Logger logger = this.logger;
		if (logger != null) {
			return logger;
		}
		// The second check under the lock stops two racing threads from both creating a logger.
		synchronized (this.lock) {
			Logger current = this.logger;
			if (current != null) {
				return current;
			}
			Logger created = Logger.getLogger(this.name);
			this.logger = created;
			return created;
		}
	}
}
