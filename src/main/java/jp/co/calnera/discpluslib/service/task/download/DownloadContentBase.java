/*
 * Empty base for the content downloaders; holds only a log tag.
 */
package jp.co.calnera.discpluslib.service.task.download;

public class DownloadContentBase {
	private static final String TAG = "DownloadContentBase";
}
