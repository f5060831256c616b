package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Rooms on conference.openfire.chat.example (XEP-0045, as this product uses them). A room's members
// are the users with an affiliation (owner, admin or member); they stay members, online or not,
// until they leave with presence unavailable or lose their affiliation. Room messages go to every
// member but the sender, stored while a member is offline. A member's nick is always the username.
final class Rooms {

	static final String NS_MUC = "http://jabber.org/protocol/muc";
	static final String NS_MUC_USER = NS_MUC + "#user";
	static final String NS_MUC_OWNER = NS_MUC + "#owner";
	static final String NS_MUC_ADMIN = NS_MUC + "#admin";
	static final String NS_DATA = "jabber:x:data";
	static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";

	private static final class Room {
		final String name;
		// muc#roomconfig_* fields as the owner last set them.
		final Map<String, String> config = new LinkedHashMap<>();
		// username -> affiliation, in the order they became members.
		final Map<String, String> members = new LinkedHashMap<>();

		Room(String name) {
			this.name = name;
		}

		String jid() {
			return name + "@" + ChatServer.CONFERENCE_DOMAIN;
		}

		boolean membersOnly() {
			String value = config.get("muc#roomconfig_membersonly");
			return "1".equals(value) || "true".equals(value);
		}

		boolean nonanonymous() {
			return "anyone".equals(config.get("muc#roomconfig_whois"));
		}
	}

	private final Dispatcher dispatcher;
	private final Map<String, Room> rooms = new HashMap<>();

	Rooms(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	// Presence to room@conference/nick: join (the room is created when it does not exist), or
	// leave with type unavailable.
	synchronized void presence(Session s, Node presence) {
		String to = presence.attr("to");
		String name = to.substring(0, to.indexOf('@'));
		Room room = rooms.get(name);
		String me = s.user.username;
		if ("unavailable".equals(presence.attr("type"))) {
			if (room != null && room.members.containsKey(me)) {
				setAffiliation(room, me, "none");
			}
			return;
		}
		if (presence.attr("type") != null) {
			return;
		}
		boolean created = false;
		if (room == null) {
			room = new Room(name);
			rooms.put(name, room);
			room.members.put(me, "owner");
			created = true;
		} else if (!room.members.containsKey(me)) {
			if (room.membersOnly()) {
				Node error = new Node("presence").attr("type", "error").attr("from", room.jid() + "/" + me);
				error.child("x", NS_MUC);
				error.child("error").attr("code", "407").attr("type", "auth")
						.child("registration-required", Dispatcher.NS_STANZAS);
				s.send(error);
				return;
			}
			setAffiliation(room, me, "member");
		}
		// The member list: every other member, then the joiner's own presence.
		for (String member : room.members.keySet()) {
			if (!member.equals(me)) {
				s.send(memberPresence(room, member, false).attr("to", s.fullJid()));
			}
		}
		Node own = memberPresence(room, me, true).attr("to", s.fullJid());
		if (created) {
			own.find("x").child("status").attr("code", "201");
		}
		s.send(own);
	}

	// A message to a room: invitations (muc#user invite), room messages (type groupchat) and
	// private messages to room@conference/nick (type chat). Only members may send them.
	synchronized void message(Session s, Node message) {
		String to = message.attr("to");
		int slash = to.indexOf('/');
		Room room = rooms.get(to.substring(0, to.indexOf('@')));
		String me = s.user.username;
		if (room == null) {
			s.send(Dispatcher.messageError(message, "cancel", "item-not-found"));
			return;
		}
		if (!room.members.containsKey(me)) {
			s.send(Dispatcher.messageError(message, "modify", "not-acceptable"));
			return;
		}
		Node x = message.find("x");
		if (x != null && NS_MUC_USER.equals(x.xmlns()) && x.find("invite") != null) {
			invite(s, room, x);
			return;
		}
		message.attr("from", room.jid() + "/" + me);
		if (slash < 0 && "groupchat".equals(message.attr("type"))) {
			for (String member : room.members.keySet()) {
				User user = dispatcher.user(member);
				if (!member.equals(me) && user != null) {
					dispatcher.deliver(user, message);
				}
			}
		} else if (slash > 0 && room.members.containsKey(to.substring(slash + 1))) {
			dispatcher.deliver(dispatcher.user(to.substring(slash + 1)), message);
		} else {
			s.send(Dispatcher.messageError(message, "cancel", "item-not-found"));
		}
	}

	// Mediated invitations: each invitee who is not a member yet becomes one (the members are
	// told), and gets the invitation from the room, stored while offline.
	private void invite(Session s, Room room, Node x) {
		for (Node invite : x.children) {
			User invitee = invite.name.equals("invite") && invite.attr("to") != null
					? dispatcher.userOf(invite.attr("to")) : null;
			if (invitee == null) {
				continue;
			}
			if (!room.members.containsKey(invitee.username)) {
				setAffiliation(room, invitee.username, "member");
			}
			Node message = new Node("message").attr("from", room.jid());
			Node forwarded = message.child("x", NS_MUC_USER).child("invite").attr("from", s.user.jid());
			forwarded.child("reason").text(invite.findText("reason"));
			dispatcher.deliver(invitee, message);
		}
	}

	// muc#owner: an owner submits the room configuration (a jabber:x:data form).
	synchronized void configure(Session s, Node iq, Node query) {
		Room room = roomOf(s, iq, "owner");
		if (room == null) {
			return;
		}
		Node form = query.find("x");
		if (!"set".equals(iq.attr("type")) || form == null) {
			s.send(Dispatcher.error(iq, null, "cancel", "feature-not-implemented"));
			return;
		}
		for (Node field : form.children) {
			String var = field.attr("var");
			if (field.name.equals("field") && var != null && !var.equals("FORM_TYPE")) {
				room.config.put(var, field.findText("value") == null ? "" : field.findText("value"));
			}
		}
		s.send(Dispatcher.result(iq).attr("from", room.jid()));
	}

	// disco#info on a room, for anyone: its configuration as the features muc_membersonly or
	// muc_open and muc_nonanonymous or muc_semianonymous.
	synchronized void info(Session s, Node iq) {
		Room room = roomOf(s, iq);
		if (room == null) {
			return;
		}
		Node result = Dispatcher.result(iq).attr("from", room.jid());
		Node query = result.child("query", NS_DISCO_INFO);
		query.child("feature").attr("var", NS_MUC);
		query.child("feature").attr("var", room.membersOnly() ? "muc_membersonly" : "muc_open");
		query.child("feature").attr("var", room.nonanonymous() ? "muc_nonanonymous" : "muc_semianonymous");
		s.send(result);
	}

	// muc#admin: set changes affiliations (owner, admin, member, none) of the items' JIDs, get lists
	// the members with the affiliation of its item.
	synchronized void admin(Session s, Node iq, Node query) {
		boolean set = "set".equals(iq.attr("type"));
		Room room = roomOf(s, iq, set ? "admin" : null);
		if (room == null) {
			return;
		}
		if (!set) {
			Node item = query.find("item");
			String affiliation = item == null ? null : item.attr("affiliation");
			Node result = Dispatcher.result(iq).attr("from", room.jid());
			Node list = result.child("query", NS_MUC_ADMIN);
			for (Map.Entry<String, String> member : room.members.entrySet()) {
				if (affiliation == null || affiliation.equals(member.getValue())) {
					list.child("item").attr("affiliation", member.getValue())
							.attr("jid", member.getKey() + "@" + ChatServer.DOMAIN).attr("nick", member.getKey());
				}
			}
			s.send(result);
			return;
		}
		List<String[]> changes = new ArrayList<>();
		for (Node item : query.children) {
			String affiliation = item.attr("affiliation");
			User user = item.attr("jid") == null ? null : dispatcher.userOf(item.attr("jid"));
			if (affiliation == null || !List.of("owner", "admin", "member", "none").contains(affiliation)) {
				s.send(Dispatcher.error(iq, null, "modify", "bad-request"));
				return;
			}
			if (user == null) {
				s.send(Dispatcher.error(iq, null, "cancel", "item-not-found"));
				return;
			}
			changes.add(new String[] { user.username, affiliation });
		}
		s.send(Dispatcher.result(iq).attr("from", room.jid()));
		for (String[] change : changes) {
			setAffiliation(room, change[0], change[1]);
		}
	}

	// The room of an iq's 'to', answering an error and returning null when there is none or the
	// sender lacks the rank (owner; admin means owner or admin; null: any member).
	private Room roomOf(Session s, Node iq, String rank) {
		Room room = roomOf(s, iq);
		if (room == null) {
			return null;
		}
		String mine = room.members.get(s.user.username);
		boolean allowed = rank == null ? mine != null
				: "owner".equals(mine) || (rank.equals("admin") && "admin".equals(mine));
		if (!allowed) {
			s.send(Dispatcher.error(iq, null, "auth", "forbidden"));
			return null;
		}
		return room;
	}

	// The room of an iq's 'to', answering an error and returning null when there is none.
	private Room roomOf(Session s, Node iq) {
		String to = iq.attr("to");
		Room room = to == null || !Dispatcher.isRoom(to) ? null : rooms.get(to.substring(0, to.indexOf('@')));
		if (room == null) {
			s.send(Dispatcher.error(iq, null, "cancel", "item-not-found"));
		}
		return room;
	}

	// Gives a user an affiliation ("none" removes the member) and tells the members as they were
	// before (the one removed included; a new member learns the list when it joins). A room left
	// without members is gone.
	private void setAffiliation(Room room, String username, String affiliation) {
		if (affiliation.equals(room.members.getOrDefault(username, "none"))) {
			return;
		}
		List<String> told = new ArrayList<>(room.members.keySet());
		if (affiliation.equals("none")) {
			room.members.remove(username);
		} else {
			room.members.put(username, affiliation);
		}
		for (String member : told) {
			User user = dispatcher.user(member);
			if (user != null) {
				dispatcher.sendToAvailable(user, memberPresence(room, username, member.equals(username)));
			}
		}
		if (room.members.isEmpty()) {
			rooms.remove(room.name);
		}
	}

	// <presence from='room@conference/nick'><x muc#user><item affiliation role jid/></x></presence>,
	// type unavailable for a user who is no member; self adds <status code='110'/> (sent to that user).
	private static Node memberPresence(Room room, String username, boolean self) {
		String affiliation = room.members.getOrDefault(username, "none");
		String role = affiliation.equals("none") ? "none"
				: affiliation.equals("member") ? "participant" : "moderator";
		Node presence = new Node("presence").attr("from", room.jid() + "/" + username);
		if (affiliation.equals("none")) {
			presence.attr("type", "unavailable");
		}
		Node x = presence.child("x", NS_MUC_USER);
		x.child("item").attr("affiliation", affiliation).attr("role", role)
				.attr("jid", username + "@" + ChatServer.DOMAIN);
		if (self) {
			x.child("status").attr("code", "110");
		}
		return presence;
	}
}
