package kr.peldalio.conversations.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Vote;
import kr.peldalio.conversations.generator.MessageGenerator;
import kr.peldalio.conversations.ui.VoteActivity;
import kr.peldalio.conversations.ui.VoteCreateActivity;
import kr.peldalio.conversations.xml.Element;
import kr.peldalio.conversations.xmpp.OnIqPacketReceived;
import kr.peldalio.conversations.xmpp.XmppConnection;

// The vote stanzas of XmppConnectionService (not an Android service), e.g.
// <iq type="get"><vote xmlns="urn:peldalio:chat" action="detail" seq="1001"/></iq>, and the
// screens' callbacks on the answers: VoteCreateActivity.getvoteSeqNum after create,
// VoteActivity.creatVote after get, DetailVote after detail, deleteVote after delete. The
// callbacks run on the main thread, as the screens change their lists there.
public final class VoteService {

	private static final String TAG = "VoteService";

	private static final String NS_CHAT = MessageGenerator.NS_CHAT;

	// The vote screen that asked last: told when the server reports a vote deleted.
	private static WeakReference<VoteActivity> screen = new WeakReference<>(null);

	private VoteService() {
	}

	private interface OnVote {
		void onVote(Element vote);
	}

	// <iq type=".."><vote xmlns="urn:peldalio:chat" action=".." seq=".."/></iq>, seq may be null.
	public static Element iq(final String type, final String action, final String seq) {
		final Element iq = new Element("iq").setAttribute("type", type);
		iq.addChild("vote", NS_CHAT).setAttribute("action", action).setAttribute("seq", seq);
		return iq;
	}

	static void create(final Account account, final String title, final String startTime,
			final String endTime, final String multi, final String add, final List<Element> choices,
			final Context context) {
		final Element iq = iq("set", "create", null);
		final Element vote = iq.findChild("vote");
		vote.addChild("title").setContent(title);
		vote.addChild("startTime").setContent(startTime);
		vote.addChild("endTime").setContent(endTime);
		vote.addChild("multi").setContent(multi);
		vote.addChild("add").setContent(add);
		for (final Element choice : choices) {
			vote.addChild(choice);
		}
		send(account, iq, context, new OnVote() {
			@Override
			public void onVote(final Element vote) {
				((VoteCreateActivity) context).getvoteSeqNum(vote.getAttribute("seq"));
			}
		});
	}

	static void get(final Account account, final String seq, final Context context) {
		send(account, iq("get", "get", seq), context, new OnVote() {
			@Override
			public void onVote(final Element vote) {
				((VoteActivity) context).creatVote(vote.findChildContent("endTime"),
						vote.findChildContent("title"), vote.findChildContent("multi"),
						vote.findChildContent("add"), vote.findChildContent("count"));
			}
		});
	}

	// The choices come last first, each <select no="N"> with its count in choiceNum, as
	// VoteAdapter shows them (it reverses the list).
	static void detail(final Account account, final String seq, final Context context) {
		send(account, iq("get", "detail", seq), context, new OnVote() {
			@Override
			public void onVote(final Element vote) {
				final List<Element> selects = new ArrayList<>();
				for (final Element child : vote.getChildren()) {
					if (child.getName().equals("select")) {
						selects.add(child);
					}
				}
				if (!selects.isEmpty()) {
					((VoteActivity) context).DetailVote(selects, seq);
				}
			}
		});
	}

	// One <select><choiceNum>N</choiceNum></select> per pick; nothing on screen waits for it.
	static void choice(final Account account, final String seq, final List<Element> choices) {
		final Element iq = iq("set", "choice", seq);
		for (final Element choice : choices) {
			iq.findChild("vote").addChild(choice);
		}
		send(account, iq, null, null);
	}

	static void delete(final Account account, final String seq, final Context context) {
		send(account, iq("set", "delete", seq), context, new OnVote() {
			@Override
			public void onVote(final Element vote) {
				((VoteActivity) context).deleteVote(seq);
			}
		});
	}

	// <message from="openfire.chat.example"><vote xmlns="urn:peldalio:chat" action="deleted"
	// seq="1001"/></message>: the owner deleted a vote this user knew. False for other messages.
	public static boolean onMessagePacketReceived(final XmppConnectionService service,
			final Element packet) {
		final Element vote = packet.findChild("vote", NS_CHAT);
		if (vote == null || !"deleted".equals(vote.getAttribute("action"))) {
			return false;
		}
		final String seq = vote.getAttribute("seq");
		final VoteActivity open = screen.get();
		if (open != null && !open.isFinishing()) {
			answer(new Runnable() {
				@Override
				public void run() {
					open.deleteVote(seq);
				}
			});
		} else {
			service.databaseBackend.deleteVote(new Vote(seq));
		}
		return true;
	}

	private static void send(final Account account, final Element iq, final Context context,
			final OnVote callback) {
		if (context instanceof VoteActivity) {
			screen = new WeakReference<>((VoteActivity) context);
		}
		final XmppConnection connection = account.getXmppConnection();
		if (connection == null) {
			Log.d(TAG, account.getJid() + ": not connected, vote not sent");
			return;
		}
		connection.sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				final Element vote = packet.findChild("vote", NS_CHAT);
				if (!"result".equals(packet.getAttribute("type"))) {
					Log.d(TAG, account.getJid() + ": vote refused " + packet);
				} else if (callback != null) {
					answer(new Runnable() {
						@Override
						public void run() {
							callback.onVote(vote == null ? new Element("vote") : vote);
						}
					});
				}
			}
		});
	}

	private static void answer(final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
