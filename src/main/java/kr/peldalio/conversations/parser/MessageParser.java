package kr.peldalio.conversations.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.generator.MessageGenerator;
import kr.peldalio.conversations.generator.MucGenerator;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.FileTransfer;
import kr.peldalio.conversations.services.VoteService;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xml.Element;
import kr.peldalio.conversations.xmpp.jid.Jid;

// The <message> stanzas the server delivers: chat and room messages with their extra fields,
// room invitations, read counts (<read before after/>), the error for a message this app sent,
// and the deletion of a vote. A message stored by the server while the user was offline carries
// a <delay> stamp, which becomes its time.
public class MessageParser {

	private static final String NS_CHAT = MessageGenerator.NS_CHAT;

	private final XmppConnectionService mXmppConnectionService;

	public MessageParser(final XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	public void onMessagePacketReceived(final Account account, final Element packet) {
		onMessagePacketReceived(account, packet, null);
	}

	// A photo or video is fetched first (FileTransfer); the message is then stored with the path
	// of its file ("" when it could not be had).
	private void onMessagePacketReceived(final Account account, final Element packet, final String path) {
		final XmppConnectionService service = mXmppConnectionService;
		if ("error".equals(packet.getAttribute("type"))) {
			// The server could not deliver the message with this id (its uuid).
			service.markMessage(account, packet.getAttribute("id"), Message.STATUS_SEND_FAILED);
			return;
		}
		if (VoteService.onMessagePacketReceived(service, packet)) {
			service.updateConversationUi();
			return;
		}
		final Jid from = Jid.fromStringOrNull(packet.getAttribute("from"));
		if (from == null || from.getLocalpart().isEmpty()) {
			return;
		}
		final boolean room = from.getDomainpart().startsWith("conference.");
		final Element x = packet.findChild("x", MucGenerator.NS_MUC_USER);
		if (room && x != null && x.findChild("invite") != null) {
			// An invitation: the room joins the talks, and joining brings its member list.
			service.joinMuc(service.findOrCreateConversation(account, from.toBareJid(), true));
			return;
		}
		final Element read = packet.findChild("read", NS_CHAT);
		if (read != null) {
			final Conversation conversation = service.findConversation(account, from.toBareJid());
			if (conversation != null) {
				final long before = number(read.getAttribute("before"));
				final long after = number(read.getAttribute("after"));
				service.databaseBackend.updateMessageReadNum(conversation.getUuid(), before, after);
				if (!room) {
					// The partner has read our messages in this range: the chat's status row
					// follows the newest of them.
					final List<Message> messages = new ArrayList<>();
					conversation.populateWithMessages(messages);
					for (final Message sent : messages) {
						if (sent.getStatus() == Message.STATUS_SEND && sent.getSeq() > before
								&& sent.getSeq() <= after) {
							sent.setStatus(Message.STATUS_SEND_DISPLAYED);
							service.databaseBackend.updateMessage(sent);
						}
					}
				}
				service.updateConversationUi();
			}
			return;
		}
		final Element body = packet.findChild("body");
		final Element extra = packet.findChild("extra", NS_CHAT);
		if (body == null && extra == null) {
			return;
		}
		final Conversation conversation = service.findOrCreateConversation(account, from.toBareJid(), room);
		if (path == null && FileTransfer.isFile(field(extra, "fileId"), field(extra, "fileType"))) {
			FileTransfer.download(account, field(extra, "fileId"), conversation.getUuid(), new FileTransfer.OnFileSaved() {
				@Override
				public void onFileSaved(final String saved) {
					onMessagePacketReceived(account, packet, saved);
				}
			});
			return;
		}
		final Message message = new Message(conversation, packet.findChildContent("body"),
				field(extra, "emoji"), field(extra, "gps"), field(extra, "noti"), field(extra, "fileId"), path,
				field(extra, "fileType"), field(extra, "voteSeq"), 0, 0, Message.ENCRYPTION_NONE);
		message.setSeq(field(extra, "seq"));
		message.setStatus(Message.STATUS_RECEIVED);
		message.setCounterpart(from);
		if (room) {
			// The nick is always the member's username.
			message.setTrueCounterpart(Jid.fromStringOrNull(from.getResourcepart() + "@" + account.getServer()));
			if ("chat".equals(packet.getAttribute("type"))) {
				message.setType(Message.TYPE_PRIVATE);
			}
		}
		message.setRemoteMsgId(packet.getAttribute("id"));
		final Element delay = packet.findChild("delay", "urn:xmpp:delay");
		if (delay != null) {
			message.setTimeSent(stamp(delay.getAttribute("stamp"), message.getTimeSent()));
		}
		service.databaseBackend.createMessage(message);
		conversation.add(message);
		if (!field(extra, "noti").isEmpty()) {
			// The pinned notice of the conversation (MessageActivity.reloadNoti shows it).
			AmData.getInstance(service.getApplicationContext())
					.setNotiConversation(conversation.getUuid(), message.getUuid());
		}
		service.getNotificationService().push(message);
		service.updateConversationUi();
	}

	// A field of <extra>, "" when it is missing.
	private static String field(final Element extra, final String name) {
		return extra == null ? "" : extra.findChildContent(name);
	}

	private static long number(final String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (final NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	// XEP-0082 time in UTC, with or without milliseconds, e.g. 2025-01-31T09:15:02.123Z.
	private static long stamp(final String stamp, final long fallback) {
		if (stamp != null) {
			for (final String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'" }) {
				final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					return format.parse(stamp).getTime();
				} catch (final ParseException e) {
					// try the next pattern
				}
			}
		}
		return fallback;
	}

}
