package bririrel.blogspot.com.tv;

import java.util.EventObject;

/**
 * A download progress event: its source and the status message shown to the user.
 */
public class DownloadersEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private String message;

	public DownloadersEvent(Object source, String message) {
		super(source);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
