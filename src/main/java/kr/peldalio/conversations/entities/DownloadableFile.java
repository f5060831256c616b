package kr.peldalio.conversations.entities;

// The local file of a message's attachment.
public class DownloadableFile extends java.io.File {

	public DownloadableFile(final String path) {
		super(path);
	}
}
