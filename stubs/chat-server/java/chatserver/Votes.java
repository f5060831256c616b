package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

// Votes: <vote xmlns='urn:peldalio:chat' action='create|get|detail|choice|delete'> in an iq. Each
// vote has a seq (1001, 1002, ...: four digits, so that the app's "voteseq LIKE %seq%" finds only
// that vote), its owner, title, times, flags, choices and every user's picks.
final class Votes {

	private static final class Vote {
		final String seq;
		final String owner;
		final String title;
		final String startTime;
		final String endTime;
		final String multi;
		final String add;
		final List<String> choices;
		// username -> the choice numbers (1-based) the user picked
		final Map<String, Set<Integer>> picks = new LinkedHashMap<>();
		// users who have fetched the vote or picked: told when it is deleted
		final Set<String> known = new LinkedHashSet<>();

		Vote(String seq, String owner, String title, String startTime, String endTime, String multi,
				String add, List<String> choices) {
			this.seq = seq;
			this.owner = owner;
			this.title = title;
			this.startTime = startTime;
			this.endTime = endTime;
			this.multi = multi;
			this.add = add;
			this.choices = choices;
		}

		int count(int choice) {
			int count = 0;
			for (Set<Integer> picked : picks.values()) {
				if (picked.contains(choice)) {
					count++;
				}
			}
			return count;
		}
	}

	private final Dispatcher dispatcher;
	private final Map<String, Vote> votes = new HashMap<>();
	private int nextSeq = 1001;

	Votes(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	synchronized void vote(Session s, Node iq, Node vote) {
		String action = vote.attr("action") == null ? "" : vote.attr("action");
		if (action.equals("create")) {
			create(s, iq, vote);
			return;
		}
		Vote found = vote.attr("seq") == null ? null : votes.get(vote.attr("seq"));
		if (found == null) {
			s.send(Dispatcher.error(iq, null, "cancel", "item-not-found"));
			return;
		}
		switch (action) {
		case "get": get(s, iq, found); break;
		case "detail": detail(s, iq, found); break;
		case "choice": choice(s, iq, vote, found); break;
		case "delete": delete(s, iq, found); break;
		default: s.send(Dispatcher.error(iq, null, "modify", "bad-request"));
		}
	}

	// A new vote: a title, an end after the start, 2 to 10 choices (<select><choiceTitle>), flags Y/N.
	private void create(Session s, Node iq, Node vote) {
		String title = vote.findText("title");
		String start = vote.findText("startTime");
		String end = vote.findText("endTime");
		String multi = vote.findText("multi") == null ? "N" : vote.findText("multi");
		String add = vote.findText("add") == null ? "N" : vote.findText("add");
		List<String> choices = new ArrayList<>();
		for (Node select : vote.children) {
			if (select.name.equals("select")) {
				String choice = select.findText("choiceTitle");
				choices.add(choice == null ? "" : choice.trim());
			}
		}
		boolean valid = title != null && !title.isBlank() && choices.size() >= 2 && choices.size() <= 10
				&& !choices.contains("") && (multi.equals("Y") || multi.equals("N"))
				&& (add.equals("Y") || add.equals("N"));
		try {
			valid = valid && Long.parseLong(end) > (start == null ? 0 : Long.parseLong(start));
		} catch (NumberFormatException e) {
			valid = false;
		}
		if (!valid) {
			s.send(Dispatcher.error(iq, null, "modify", "bad-request"));
			return;
		}
		Vote created = new Vote(String.valueOf(nextSeq++), s.user.username, title, start == null ? "" : start,
				end, multi, add, choices);
		created.known.add(s.user.username);
		votes.put(created.seq, created);
		Node result = Dispatcher.result(iq);
		result.child("vote", Dispatcher.NS_CHAT).attr("seq", created.seq);
		s.send(result);
	}

	// What VoteActivity.creatVote takes: end time, title, multi, add, count (of users who voted).
	private void get(Session s, Node iq, Vote vote) {
		vote.known.add(s.user.username);
		Node result = Dispatcher.result(iq);
		Node answer = result.child("vote", Dispatcher.NS_CHAT).attr("seq", vote.seq);
		answer.child("title").text(vote.title);
		answer.child("startTime").text(vote.startTime);
		answer.child("endTime").text(vote.endTime);
		answer.child("multi").text(vote.multi);
		answer.child("add").text(vote.add);
		answer.child("count").text(String.valueOf(vote.picks.size()));
		answer.child("owner").text(vote.owner + "@" + ChatServer.DOMAIN);
		s.send(result);
	}

	// What VoteActivity.DetailVote takes: one <select no='N'><choiceTitle/><choiceNum>COUNT</choiceNum>
	// per choice, LAST CHOICE FIRST (VoteAdapter reverses the list, so its row N is choice N), and
	// choiceNum holds the choice's count (VoteAdapter shows it in the count column).
	private void detail(Session s, Node iq, Vote vote) {
		vote.known.add(s.user.username);
		Node result = Dispatcher.result(iq);
		Node answer = result.child("vote", Dispatcher.NS_CHAT).attr("seq", vote.seq);
		for (int choice = vote.choices.size(); choice >= 1; choice--) {
			Node select = answer.child("select").attr("no", String.valueOf(choice));
			select.child("choiceTitle").text(vote.choices.get(choice - 1));
			select.child("choiceNum").text(String.valueOf(vote.count(choice)));
		}
		s.send(result);
	}

	// The user's picks (<select><choiceNum>N</choiceNum></select>, 1-based, repeats count once),
	// replacing earlier ones: one for a single-choice vote, and only before the end time.
	private void choice(Session s, Node iq, Node request, Vote vote) {
		if (System.currentTimeMillis() > Long.parseLong(vote.endTime)) {
			s.send(Dispatcher.error(iq, null, "cancel", "not-allowed"));
			return;
		}
		TreeSet<Integer> picked = new TreeSet<>();
		for (Node select : request.children) {
			try {
				picked.add(Integer.parseInt(select.findText("choiceNum").trim()));
			} catch (RuntimeException e) {
				picked.add(0); // no number: refused below
			}
		}
		if (picked.isEmpty() || picked.first() < 1 || picked.last() > vote.choices.size()
				|| (vote.multi.equals("N") && picked.size() > 1)) {
			s.send(Dispatcher.error(iq, null, "modify", "bad-request"));
			return;
		}
		vote.picks.put(s.user.username, picked);
		vote.known.add(s.user.username);
		s.send(Dispatcher.result(iq));
	}

	// The owner deletes the vote; every other user who knew it gets
	// <message from='openfire.chat.example'><vote xmlns='urn:peldalio:chat' action='deleted' seq='..'/></message>.
	private void delete(Session s, Node iq, Vote vote) {
		if (!vote.owner.equals(s.user.username)) {
			s.send(Dispatcher.error(iq, null, "auth", "forbidden"));
			return;
		}
		votes.remove(vote.seq);
		s.send(Dispatcher.result(iq));
		for (String username : vote.known) {
			User user = dispatcher.user(username);
			if (!username.equals(vote.owner) && user != null) {
				Node message = new Node("message").attr("from", ChatServer.DOMAIN);
				message.child("vote", Dispatcher.NS_CHAT).attr("action", "deleted").attr("seq", vote.seq);
				dispatcher.deliver(user, message);
			}
		}
	}
}
