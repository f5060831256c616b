package kr.peldalio.conversations.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.generator.MessageGenerator;
import kr.peldalio.conversations.ui.Common;
import kr.peldalio.conversations.xml.Element;
import kr.peldalio.conversations.xmpp.OnIqPacketReceived;
import kr.peldalio.conversations.xmpp.XmppConnection;

// Photos and videos of XmppConnectionService.sendImage (not an Android service). The whole file
// goes to the server as Base64 in <iq type="set"><file xmlns="urn:peldalio:chat" name=".."
// extension=".." size=".." type="image">BASE64</file></iq>, which answers its id; the message
// then carries fileId and fileType. The receiver gets the file back with <iq type="get"><file
// xmlns="urn:peldalio:chat" id="f1"/></iq>. A conversation's files are kept in
// Common.ex_storage + its uuid + "/" + the file name, where the album reads them.
public final class FileTransfer {

	private static final String TAG = "FileTransfer";

	public interface OnFileSaved {
		// path is where the file was saved, or "" when it could not be had.
		void onFileSaved(String path);
	}

	private FileTransfer() {
	}

	// 사진, 동영상만 파일을 받는다 (이모티콘과 투표는 파일이 없다)
	public static boolean isFile(final String fileId, final String fileType) {
		return !fileId.isEmpty() && (fileType.equals("image") || fileType.equals("video"));
	}

	static void upload(final XmppConnectionService service, final Account account,
			final String fileName, final String extension, final long size, final String data,
			final Context context, final String savePath, final String type,
			final String conversationUuid) {
		final XmppConnection connection = account == null ? null : account.getXmppConnection();
		if (connection == null || !account.isOnlineAndConnected()) {
			failed(context);
			return;
		}
		final Element iq = new Element("iq").setAttribute("type", "set");
		iq.addChild("file", MessageGenerator.NS_CHAT).setAttribute("name", fileName)
				.setAttribute("extension", extension).setAttribute("size", Long.toString(size))
				.setAttribute("type", type).setContent(data);
		connection.sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				final Element file = packet.findChild("file", MessageGenerator.NS_CHAT);
				final Conversation conversation = service.findConversationByUuid(conversationUuid);
				if (!"result".equals(packet.getAttribute("type")) || file == null || conversation == null
						|| !write(savePath, data)) {
					failed(context);
					return;
				}
				final Message message = new Message(conversation, type.equals("video") ? "동영상" : "사진",
						"", "", "", file.getAttribute("id"), savePath, type, "", 0, 0,
						Message.ENCRYPTION_NONE);
				service.databaseBackend.updateMessageCounting(message, conversationUuid);
				service.sendMessage(message);
			}
		});
	}

	// Fetches the file of a received message into its conversation's folder.
	public static void download(final Account account, final String fileId,
			final String conversationUuid, final OnFileSaved callback) {
		final XmppConnection connection = account.getXmppConnection();
		if (connection == null) {
			callback.onFileSaved("");
			return;
		}
		final Element iq = new Element("iq").setAttribute("type", "get");
		iq.addChild("file", MessageGenerator.NS_CHAT).setAttribute("id", fileId);
		connection.sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				final Element file = packet.findChild("file", MessageGenerator.NS_CHAT);
				final String name = file == null ? null : new File(String.valueOf(file.getAttribute("name"))).getName();
				final String path = Common.ex_storage + conversationUuid + "/" + name;
				callback.onFileSaved("result".equals(packet.getAttribute("type")) && name != null
						&& file.getContent() != null && write(path, file.getContent()) ? path : "");
			}
		});
	}

	// 폴더가 없으면 만들고 Base64를 풀어 쓴다
	private static boolean write(final String path, final String data) {
		final File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			final FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(Base64.decode(data, Base64.DEFAULT));
			} finally {
				out.close();
			}
			return true;
		} catch (final IOException | IllegalArgumentException e) {
			Log.d(TAG, "write " + path + ": " + e);
			return false;
		}
	}

	private static void failed(final Context context) {
		if (context == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "파일을 보내지 못했습니다.", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
