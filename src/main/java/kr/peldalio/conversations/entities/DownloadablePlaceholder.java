package kr.peldalio.conversations.entities;

// Stands for a transfer that cannot run any more, e.g. STATUS_DELETED for a file removed from
// the device.
public class DownloadablePlaceholder implements Downloadable {

	private final int status;

	public DownloadablePlaceholder(final int status) {
		this.status = status;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void cancel() {
	}
}
