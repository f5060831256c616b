/*
 * Keeps the service reference for subclasses and reads the auto-accept file size limit from
 * preferences, using 524288 when the stored text is not a whole number.
 */
package kr.peldalio.conversations.services;

public class AbstractConnectionManager {
	protected XmppConnectionService mXmppConnectionService;
	
	public AbstractConnectionManager(XmppConnectionService service) {
		mXmppConnectionService = service;
	}
	
	public XmppConnectionService getXmppConnectionService() {
		return mXmppConnectionService;
	}
	
	public long getAutoAcceptFileSize() {
		String config = mXmppConnectionService.getPreferences().getString(
				"auto_accept_file_size", "524288");
		long size;
		try {
			// Any text that Long.parseLong rejects falls back to the same default as a missing
			// key.
			size = Long.parseLong(config);
		} catch (NumberFormatException e) {
			size = 524288;
		}
		return size;
	}
}
