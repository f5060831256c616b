package kr.peldalio.conversations.persistance;

import android.net.Uri;

import java.io.File;

import kr.peldalio.conversations.entities.DownloadableFile;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.Common;

// The files of messages on the device. A message keeps the absolute path of its file in
// relativeFilePath.
public class FileBackend {

	public FileBackend(final XmppConnectionService service) {
		// The callers pass the service; nothing of it is needed.
	}

	public DownloadableFile getFile(final Message message) {
		final String path = message.getRelativeFilePath();
		return new DownloadableFile(path == null ? "" : path);
	}

	public Uri getJingleFileUri(final Message message) {
		return Uri.fromFile(getFile(message));
	}

	// Where the camera saves a new photo.
	public Uri getTakePhotoUri() {
		final File folder = new File(Common.ex_storage);
		folder.mkdirs();
		return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
	}
}
