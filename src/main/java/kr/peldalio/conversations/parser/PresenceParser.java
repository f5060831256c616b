package kr.peldalio.conversations.parser;

import android.util.Log;

import java.util.List;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.MucOptions;
import kr.peldalio.conversations.generator.MucGenerator;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xml.Element;
import kr.peldalio.conversations.xmpp.jid.Jid;

// The presences of the rooms (XEP-0045 as the company's server sends them), which keep each open
// room's member list: after a join one per other member, then the own one (status 110; 201 when
// the join created the room), which ends the list; later one for each user who becomes a member
// or changes affiliation, and type unavailable for one who leaves. The presences of users are
// not used: no screen shows them.
public class PresenceParser {

	private static final String TAG = "PresenceParser";

	private final XmppConnectionService mXmppConnectionService;

	public PresenceParser(final XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	public void parseConferencePresence(final Account account, final Element packet) {
		final XmppConnectionService service = mXmppConnectionService;
		final Jid from = Jid.fromStringOrNull(packet.getAttribute("from"));
		if (from == null || !from.getDomainpart().startsWith("conference.")) {
			return;
		}
		final Conversation conversation = service.findConversation(account, from.toBareJid());
		if (conversation == null || !service.getConversations().contains(conversation)) {
			return;
		}
		final MucOptions options = conversation.getMucOptions();
		if ("error".equals(packet.getAttribute("type"))) {
			// e.g. registration-required: no member of a members-only room
			Log.d(TAG, account.getJid() + ": room refused " + packet);
			options.endJoin();
			return;
		}
		final Element x = packet.findChild("x", MucGenerator.NS_MUC_USER);
		final Element item = x == null ? null : x.findChild("item");
		Jid member = item == null ? null : Jid.fromStringOrNull(item.getAttribute("jid"));
		if (member == null) {
			// The nick is the member's username.
			member = Jid.fromStringOrNull(from.getResourcepart() + "@" + account.getServer());
		}
		if (member == null) {
			return;
		}
		final String jid = member.toBareJid().toString();
		final boolean self = hasStatus(x, "110");
		final List<String> members = service.getRoomMembers(conversation);
		final List<Jid> joinList = options.getJoinList();
		if ("unavailable".equals(packet.getAttribute("type"))) {
			if (!members.remove(jid)) {
				return;
			}
			if (!self) {
				service.leaveConvesation = conversation;
			}
		} else if (joinList != null && !self) {
			joinList.add(member.toBareJid());
			return;
		} else if (joinList != null) {
			// A room this join created keeps the members stored for it (the invitees, who are no
			// members yet); otherwise the server's list replaces the stored one.
			if (!hasStatus(x, "201")) {
				members.clear();
			}
			joinList.add(member.toBareJid());
			for (final Jid joined : joinList) {
				if (!members.contains(joined.toString())) {
					members.add(joined.toString());
				}
			}
			options.endJoin();
		} else if (!members.contains(jid)) {
			members.add(jid);
		} else {
			return;
		}
		service.setRoomMembers(conversation, members);
		service.updateConversationUi();
	}

	private static boolean hasStatus(final Element x, final String code) {
		if (x != null) {
			for (final Element status : x.getChildren()) {
				if (status.getName().equals("status") && code.equals(status.getAttribute("code"))) {
					return true;
				}
			}
		}
		return false;
	}
}
