package kr.peldalio.conversations.generator;

import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.xml.Element;

// Builds the message stanzas of a chat, e.g.
// <message type="chat" id="(the message's uuid)" to="lee@openfire.chat.example"><body>안녕</body>
// <extra xmlns="urn:peldalio:chat"><emoji>e01.png</emoji><fileType>emoji</fileType><seq>3</seq></extra></message>.
// In <extra> each field is written only when it is set, seq always. A room's message is of type
// groupchat to the room; a private one in a room is of type chat to the member (room/nick).
public class MessageGenerator {

	// The product's own extensions: the message's extra fields, read counts, files and votes.
	public static final String NS_CHAT = "urn:peldalio:chat";

	public Element generateChat(final Message message) {
		final Conversation conversation = message.getConversation();
		final boolean room = conversation.getMode() == Conversation.MODE_MULTI
				&& message.getType() != Message.TYPE_PRIVATE;
		final Element packet = new Element("message")
				.setAttribute("type", room ? "groupchat" : "chat")
				.setAttribute("id", message.getUuid())
				.setAttribute("to", room || message.getCounterpart() == null
						? conversation.getJid().toBareJid().toString()
						: message.getCounterpart().toString());
		packet.addChild("body").setContent(message.getBody() == null ? "" : message.getBody());
		final Element extra = packet.addChild("extra", NS_CHAT);
		addField(extra, "emoji", message.getEmoji());
		addField(extra, "gps", message.getGps());
		addField(extra, "noti", message.getNoti());
		addField(extra, "fileId", message.getFileId());
		addField(extra, "fileType", message.getFileType());
		addField(extra, "voteSeq", message.getVoteSeq());
		extra.addChild("seq").setContent(Long.toString(message.getSeq()));
		return packet;
	}

	// The others have read the messages with before < seq <= after.
	public Element generateReadTime(final Conversation conversation, final String before,
			final String after) {
		final Element packet = new Element("message")
				.setAttribute("type", conversation.getMode() == Conversation.MODE_MULTI ? "groupchat" : "chat")
				.setAttribute("to", conversation.getJid().toBareJid().toString());
		packet.addChild("read", NS_CHAT).setAttribute("before", before).setAttribute("after", after);
		return packet;
	}

	private static void addField(final Element extra, final String name, final String value) {
		if (value != null && !value.isEmpty()) {
			extra.addChild(name).setContent(value);
		}
	}
}
