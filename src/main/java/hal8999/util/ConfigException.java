package hal8999.util;

import java.io.File;

/**
 * A configuration file that could not be read; the message names the file and the line.
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigException(Throwable cause, String message, File file) {
		super(file + " : " + message, cause);
	}
}
