/*
 * Callback contract through which a listener is told of a DownloadersEvent counter change.
 */
package bririrel.blogspot.com.tv;

public interface DownloadersListener {
	public void downloadcounterchange(DownloadersEvent e);
}
