package kr.peldalio.conversations.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kr.peldalio.conversations.crypto.PgpEngine;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Blockable;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.entities.MucOptions;
import kr.peldalio.conversations.entities.Roster;
import kr.peldalio.conversations.generator.MessageGenerator;
import kr.peldalio.conversations.generator.MucGenerator;
import kr.peldalio.conversations.generator.PresenceGenerator;
import kr.peldalio.conversations.parser.MessageParser;
import kr.peldalio.conversations.parser.PresenceParser;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.persistance.FileBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.ui.UiCallback;
import kr.peldalio.conversations.xml.Element;
import kr.peldalio.conversations.xmpp.OnIqPacketReceived;
import kr.peldalio.conversations.xmpp.OnUpdateBlocklist;
import kr.peldalio.conversations.xmpp.XmppConnection;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

// The app's link to the chat server. It holds the accounts, each with its own XmppConnection
// running on its own thread, and tells the screens registered with registerListener about
// changes. The callbacks come on the connection's thread.
public class XmppConnectionService extends Service {

	private static final String TAG = "XmppConnectionService";

	// The OpenPGP provider app; without it there is no PGP engine.
	private static final String OPENPGP_PROVIDER = "org.sufficientlysecure.keychain";

	private static final String NS_VCARD = "vcard-temp";

	// How many of its newest messages a conversation holds in memory when it is loaded; older
	// ones come with loadMoreMessages.
	private static final int MESSAGES_IN_MEMORY = 50;

	// Set when the server accepts a password change (read by SettingPwChagneActivity).
	public static volatile boolean success = false;

	public DatabaseBackend databaseBackend;

	// The room a member has just left, while the screens update their member lists.
	public Conversation leaveConvesation = null;

	private final IBinder mBinder = new LocalBinder();
	private final List<Account> accounts = new CopyOnWriteArrayList<>();
	private final List<Conversation> conversations = new CopyOnWriteArrayList<>();

	// Login and registration runs waiting for their result, by account.
	private final HashMap<Account, UiCallback<Account>> pendingLogins = new HashMap<>();
	private final HashMap<Account, UiCallback<Account>> pendingRegistrations = new HashMap<>();

	private final List<OnAccountUpdate> mOnAccountUpdates = new CopyOnWriteArrayList<>();
	private final List<OnConversationUpdate> mOnConversationUpdates = new CopyOnWriteArrayList<>();
	private final List<OnRosterUpdate> mOnRosterUpdates = new CopyOnWriteArrayList<>();
	private final List<OnUpdateBlocklist> mOnUpdateBlocklists = new CopyOnWriteArrayList<>();

	private final NotificationService mNotificationService = new NotificationService(this);
	private final AvatarService mAvatarService = new AvatarService(this);
	private final FileBackend fileBackend = new FileBackend(this);
	private final HttpConnectionManager mHttpConnectionManager = new HttpConnectionManager(this);
	private final PresenceGenerator mPresenceGenerator = new PresenceGenerator();
	private final MessageGenerator mMessageGenerator = new MessageGenerator();
	private final MessageParser mMessageParser = new MessageParser(this);
	private final MucGenerator mMucGenerator = new MucGenerator();
	private final PresenceParser mPresenceParser = new PresenceParser(this);
	// Hands work from the connections' threads to the main thread, where the screens run.
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PgpEngine mPgpEngine = null;

	public interface OnAccountUpdate {
		void onAccountUpdate();
	}

	public interface OnConversationUpdate {
		void onConversationUpdate();
	}

	public interface OnRosterUpdate {
		void onRosterUpdate();
	}

	public interface OnConferenceOptionsPushed {
		void onPushSucceeded();

		void onPushFailed();
	}

	public interface OnMoreMessagesLoaded {
		void onMoreMessagesLoaded(int count, Conversation conversation);

		void informUser(int resId);
	}

	public class LocalBinder extends Binder {
		public XmppConnectionService getService() {
			return XmppConnectionService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		accounts.addAll(databaseBackend.getAccounts());
		// The talks tab: the stored conversations with their account and newest messages.
		for (final Conversation conversation : databaseBackend.getConversations(Conversation.STATUS_AVAILABLE)) {
			for (final Account account : accounts) {
				if (account.getUuid().equals(conversation.getAccountUuid())) {
					conversation.setAccount(account);
					conversation.addAll(0, databaseBackend.getMessages(conversation, MESSAGES_IN_MEMORY));
					conversations.add(conversation);
					break;
				}
			}
		}
		// Connected once their conversations are loaded, so that the rooms are joined again.
		for (final Account account : accounts) {
			if (account.getStatus() != Account.State.DISABLED) {
				connect(account);
			}
		}
	}

	@Override
	public void onDestroy() {
		for (final Account account : accounts) {
			disconnect(account);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	// Screens register for each of OnAccountUpdate, OnConversationUpdate, OnRosterUpdate and
	// OnUpdateBlocklist that they implement.
	public void registerListener(final Object listener) {
		if (listener instanceof OnAccountUpdate) {
			mOnAccountUpdates.add((OnAccountUpdate) listener);
		}
		if (listener instanceof OnConversationUpdate) {
			mOnConversationUpdates.add((OnConversationUpdate) listener);
		}
		if (listener instanceof OnRosterUpdate) {
			mOnRosterUpdates.add((OnRosterUpdate) listener);
		}
		if (listener instanceof OnUpdateBlocklist) {
			mOnUpdateBlocklists.add((OnUpdateBlocklist) listener);
		}
	}

	public void unregisterListener(final Object listener) {
		mOnAccountUpdates.remove(listener);
		mOnConversationUpdates.remove(listener);
		mOnRosterUpdates.remove(listener);
		mOnUpdateBlocklists.remove(listener);
	}

	public void updateAccountUi() {
		for (final OnAccountUpdate listener : mOnAccountUpdates) {
			listener.onAccountUpdate();
		}
	}

	public void updateConversationUi() {
		for (final OnConversationUpdate listener : mOnConversationUpdates) {
			listener.onConversationUpdate();
		}
	}

	public void updateRosterUi() {
		for (final OnRosterUpdate listener : mOnRosterUpdates) {
			listener.onRosterUpdate();
		}
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public Account findAccountByJid(final Jid accountJid) {
		for (final Account account : accounts) {
			if (account.getJid() != null
					&& account.getJid().toBareJid().equals(accountJid.toBareJid())) {
				return account;
			}
		}
		return null;
	}

	// Stores the account and connects or disconnects it by its disabled option.
	public void updateAccount(final Account account) {
		databaseBackend.updateAccount(account);
		if (account.getStatus() == Account.State.DISABLED) {
			disconnect(account);
		} else if (!account.isOnlineAndConnected()) {
			disconnect(account);
			connect(account);
		}
		updateAccountUi();
	}

	public XmppConnection createConnection(final Account account) {
		final XmppConnection connection = new XmppConnection(account, this);
		account.setXmppConnection(connection);
		return connection;
	}

	private void connect(final Account account) {
		new Thread(createConnection(account)).start();
	}

	private void disconnect(final Account account) {
		if (account.getXmppConnection() != null) {
			account.getXmppConnection().disconnect();
			account.setXmppConnection(null);
		}
		account.setStatus(Account.State.OFFLINE);
	}

	// Logs in with a new account: success once it is online (the account then belongs to
	// getAccounts()), error 0 for a refused password, error 1 when there is no server.
	public void login(final Account account, final UiCallback<Account> callback) {
		synchronized (pendingLogins) {
			pendingLogins.put(account, callback);
		}
		connect(account);
	}

	// Registers a new account on the server with the profile (keys "name", "group", "team",
	// "position", "phone", "tel", "email"): success, error 0 for a taken ID, error 1 otherwise.
	public void register(final Account account, final HashMap<String, String> profile,
			final UiCallback<Account> callback) {
		synchronized (pendingRegistrations) {
			pendingRegistrations.put(account, callback);
		}
		final XmppConnection connection = new XmppConnection(account, this);
		connection.setRegistration(profile);
		new Thread(connection).start();
	}

	// Called by the connection after each status change.
	public void onAccountStatusChanged(final Account account) {
		final Account.State status = account.getStatus();
		Log.d(TAG, account.getJid() + ": " + status);
		UiCallback<Account> login;
		synchronized (pendingLogins) {
			login = pendingLogins.get(account);
			if (login != null && status != Account.State.CONNECTING) {
				pendingLogins.remove(account);
			}
		}
		if (login != null) {
			if (status == Account.State.ONLINE) {
				// A login again keeps the uuid of the stored account with the address, to which its
				// contacts and conversations refer (loginActivity stores the account once more).
				for (final Account stored : databaseBackend.getAccounts()) {
					if (stored.getJid() != null && stored.getJid().toBareJid().equals(account.getJid().toBareJid())) {
						account.setUuid(stored.getUuid());
					}
				}
				final Account old = findAccountByJid(account.getJid());
				if (old != null) {
					disconnect(old);
					accounts.remove(old);
					for (final Conversation conversation : conversations) {
						if (conversation.getAccount() == old) {
							conversation.setAccount(account);
						}
					}
				}
				accounts.add(account);
				// Stored before the roster arrives, so that its contacts rows can refer to it.
				if (databaseBackend.getAccounts().isEmpty()) {
					databaseBackend.createAccount(account);
				}
				login.success(account);
			} else if (status == Account.State.UNAUTHORIZED) {
				login.error(0, account);
			} else if (status != Account.State.CONNECTING) {
				login.error(1, account);
			}
		}
		UiCallback<Account> registration;
		synchronized (pendingRegistrations) {
			registration = pendingRegistrations.get(account);
			if (registration != null && status != Account.State.CONNECTING) {
				pendingRegistrations.remove(account);
			}
		}
		if (registration != null) {
			if (status == Account.State.REGISTRATION_SUCCESSFUL) {
				registration.success(account);
			} else if (status == Account.State.REGISTRATION_CONFLICT) {
				registration.error(0, account);
			} else if (status != Account.State.CONNECTING) {
				registration.error(1, account);
			}
		}
		if (status == Account.State.ONLINE) {
			// The rooms are joined again: their members may have changed while this user was
			// offline (the server keeps the members, but tells only the ones online).
			for (final Conversation conversation : conversations) {
				if (conversation.getAccount() == account && conversation.getMode() == Conversation.MODE_MULTI) {
					joinMuc(conversation);
				}
			}
		}
		if (status == Account.State.OFFLINE || status == Account.State.SERVER_NOT_FOUND) {
			// Messages whose stanza was never written: "send again" offers to resend them.
			for (final Conversation conversation : conversations) {
				if (conversation.getAccount() == account) {
					final List<Message> messages = new ArrayList<>();
					conversation.populateWithMessages(messages);
					for (final Message message : messages) {
						if (message.getStatus() == Message.STATUS_WAITING) {
							markMessage(message, Message.STATUS_SEND_FAILED);
						}
					}
				}
			}
		}
		updateAccountUi();
	}

	public void onRosterReceived(final Account account, final Element query) {
		onRosterReceived(account, query, null);
	}

	// The roster result or a roster push: one contact per item, with the name and the group
	// (the department). An item with subscription "remove" leaves the roster. The roster is
	// stored in the contacts table, then the vCards of its items and the own one are asked for;
	// done (may be null) runs once all of them are answered and stored.
	public void onRosterReceived(final Account account, final Element query, final Runnable done) {
		final List<Jid> vcards = new ArrayList<>();
		final Roster roster = account.getRoster();
		if (query.getAttribute("ver") != null) {
			roster.setVersion(query.getAttribute("ver"));
			account.setRosterVersion(query.getAttribute("ver"));
		}
		for (final Element item : query.getChildren()) {
			if (!item.getName().equals("item") || item.getAttribute("jid") == null) {
				continue;
			}
			final Jid jid;
			try {
				jid = Jid.fromString(item.getAttribute("jid"));
			} catch (final InvalidJidException e) {
				continue;
			}
			final Contact contact = roster.getContact(jid);
			if ("remove".equals(item.getAttribute("subscription"))) {
				contact.resetOption(Contact.OPTION_IN_ROSTER);
				continue;
			}
			contact.setOption(Contact.OPTION_IN_ROSTER);
			if (item.getAttribute("name") != null) {
				contact.setName(item.getAttribute("name"));
			}
			final Element group = item.findChild("group");
			if (group != null) {
				contact.setGroup(group.getContent());
			}
			vcards.add(contact.getJid());
		}
		databaseBackend.writeRoster(roster);
		updateRosterUi();
		vcards.add(account.getJid().toBareJid());
		fetchVcards(account, vcards, done);
	}

	// Asks for the vCards (the own one without 'to'); each answer is stored as it comes, and the
	// roster listeners hear once when the last one is in.
	private void fetchVcards(final Account account, final List<Jid> jids, final Runnable done) {
		final XmppConnection connection = account.getXmppConnection();
		if (connection == null) {
			if (done != null) {
				done.run();
			}
			return;
		}
		final AtomicInteger waiting = new AtomicInteger(jids.size());
		for (final Jid jid : jids) {
			final Element iq = new Element("iq").setAttribute("type", "get");
			if (!jid.equals(account.getJid().toBareJid())) {
				iq.setAttribute("to", jid.toString());
			}
			iq.addChild("vCard", NS_VCARD);
			connection.sendIqPacket(iq, new OnIqPacketReceived() {
				@Override
				public void onIqPacketReceived(final Account account, final Element packet) {
					final Element vcard = packet.findChild("vCard", NS_VCARD);
					if ("result".equals(packet.getAttribute("type")) && vcard != null) {
						onVcardReceived(account, jid, vcard);
					}
					if (waiting.decrementAndGet() == 0) {
						updateRosterUi();
						if (done != null) {
							done.run();
						}
					}
				}
			});
		}
	}

	// The vCard's fields under the keys of DatabaseBackend.updateContactInfo. The server sends
	// empty elements for unset fields: they are kept as "", except the status and the colour,
	// which become "0", as ProfileActivity writes them when none is chosen. A phone number
	// "010-1234-5678" is kept as "01012345678", as MessangerMainActivity stores it.
	private void onVcardReceived(final Account account, final Jid jid, final Element vcard) {
		final HashMap<String, String> info = new HashMap<>();
		info.put("JID", jid.toString());
		info.put("NAME", vcardText(vcard, "FN", null));
		info.put("GROUP", vcardText(vcard, "ORG", "ORGNAME"));
		info.put("TEAM", vcardText(vcard, "ORG", "ORGUNIT"));
		info.put("POSITION", vcardText(vcard, "TITLE", null));
		info.put("PHONE", "");
		info.put("TEL", "");
		for (final Element tel : vcard.getChildren()) {
			if (tel.getName().equals("TEL")) {
				final String number = vcardText(tel, "NUMBER", null);
				if (tel.findChild("WORK") != null) {
					info.put("TEL", number);
				} else {
					info.put("PHONE", number.split("-").length == 3 ? number.replace("-", "") : number);
				}
			}
		}
		info.put("EMAIL", vcardText(vcard, "EMAIL", "USERID"));
		info.put("USERSTATUS", vcardText(vcard, "USERSTATUS", null));
		info.put("BGCOLOR", vcardText(vcard, "BGCOLOR", null));
		info.put("DESCRIPTION", vcardText(vcard, "DESCRIPTION", null));
		info.put("TYPE", vcardText(vcard, "PHOTO", "TYPE"));
		info.put("BINVAL", vcardText(vcard, "PHOTO", "BINVAL"));
		if (info.get("USERSTATUS").isEmpty()) {
			info.put("USERSTATUS", "0");
		}
		if (info.get("BGCOLOR").isEmpty()) {
			info.put("BGCOLOR", "0");
		}
		if (jid.equals(account.getJid().toBareJid())) {
			account.getSelfContact().setProfile(info);
			account.setProfile(info);
			databaseBackend.createContact(account.getSelfContact());
			databaseBackend.updateAccount(account);
		} else {
			account.getRoster().getContact(jid).setProfile(info);
			final List<HashMap<String, String>> list = new ArrayList<>();
			list.add(info);
			databaseBackend.updateContactInfo(list);
		}
	}

	// The text of the child (or of its child), "" when it is missing or empty.
	private static String vcardText(final Element vcard, final String name, final String child) {
		final Element element = child == null ? vcard : vcard.findChild(name);
		return element == null ? "" : element.findChildContent(child == null ? name : child);
	}

	public void onMessagePacketReceived(final Account account, final Element packet) {
		mMessageParser.onMessagePacketReceived(account, packet);
	}

	// On the main thread, where the screens write the room members too: a join's answer must not
	// overwrite the invitees that the screen stores for the room it has just created.
	public void onPresencePacketReceived(final Account account, final Element packet) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				mPresenceParser.parseConferencePresence(account, packet);
			}
		});
	}

	public NotificationService getNotificationService() {
		return mNotificationService;
	}

	public AvatarService getAvatarService() {
		return mAvatarService;
	}

	public FileBackend getFileBackend() {
		return fileBackend;
	}

	public HttpConnectionManager getHttpConnectionManager() {
		return mHttpConnectionManager;
	}

	public PresenceGenerator getPresenceGenerator() {
		return mPresenceGenerator;
	}

	public PgpEngine getPgpEngine() {
		try {
			getPackageManager().getPackageInfo(OPENPGP_PROVIDER, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			return null;
		}
		if (mPgpEngine == null) {
			mPgpEngine = new PgpEngine();
		}
		return mPgpEngine;
	}

	public void sendPresencePacket(final Account account, final Element packet) {
		if (account.getXmppConnection() != null) {
			account.getXmppConnection().sendPacket(packet);
		}
	}

	// The servers of the accounts, and their room services.
	public List<String> getKnownHosts() {
		final List<String> hosts = new ArrayList<>();
		for (final Account account : accounts) {
			if (!hosts.contains(account.getServer())) {
				hosts.add(account.getServer());
			}
		}
		return hosts;
	}

	public List<String> getKnownConferenceHosts() {
		final List<String> hosts = new ArrayList<>();
		for (final String host : getKnownHosts()) {
			hosts.add("conference." + host);
		}
		return hosts;
	}

	public List<Conversation> getConversations() {
		return conversations;
	}

	// Newest activity first: the latest message's time, else when the conversation was created.
	public void populateWithOrderedConversations(final List<Conversation> list) {
		final List<Conversation> ordered = new ArrayList<>(conversations);
		Collections.sort(ordered, new Comparator<Conversation>() {
			@Override
			public int compare(final Conversation lhs, final Conversation rhs) {
				return Long.compare(rhs.getLatestMessage().getTimeSent(),
						lhs.getLatestMessage().getTimeSent());
			}
		});
		list.clear();
		list.addAll(ordered);
	}

	// The open conversation with the address, else the stored one (an archived one becomes
	// available again, with its messages), else a new one.
	public Conversation findOrCreateConversation(final Account account, final Jid jid,
			final boolean muc) {
		synchronized (conversations) {
			Conversation conversation = findConversation(account, jid);
			if (conversation != null && conversations.contains(conversation)) {
				return conversation;
			}
			if (conversation != null) {
				conversation.setAccount(account);
				if (conversation.getStatus() != Conversation.STATUS_AVAILABLE) {
					conversation.setStatus(Conversation.STATUS_AVAILABLE);
					databaseBackend.updateConversation(conversation);
				}
				conversation.addAll(0, databaseBackend.getMessages(conversation, MESSAGES_IN_MEMORY));
			} else {
				final String name = muc ? jid.getLocalpart()
						: account.getRoster().getContact(jid).getDisplayName();
				conversation = new Conversation(name, account, jid.toBareJid(),
						muc ? Conversation.MODE_MULTI : Conversation.MODE_SINGLE);
				databaseBackend.createConversation(conversation);
			}
			conversations.add(conversation);
			updateConversationUi();
			return conversation;
		}
	}

	// The open conversation with the address, else the stored one (not opened), else null.
	public Conversation findConversation(final Account account, final Jid jid) {
		for (final Conversation conversation : conversations) {
			if (conversation.getAccount() == account
					&& conversation.getJid().toBareJid().equals(jid.toBareJid())) {
				return conversation;
			}
		}
		return databaseBackend.findConversation(account, jid);
	}

	// The open conversation with the uuid, else the stored one, else null.
	public Conversation findConversationByUuid(final String uuid) {
		for (final Conversation conversation : conversations) {
			if (conversation.getUuid().equals(uuid)) {
				return conversation;
			}
		}
		return databaseBackend.findConversationByUuid(uuid);
	}

	// Leaves the conversation: it is archived (kept in the database with its messages) and no
	// longer listed; a message from the partner brings it back. A room is also left on the server.
	public void archiveConversation(final Conversation conversation) {
		if (conversation.getMode() == Conversation.MODE_MULTI) {
			final Account account = conversation.getAccount();
			if (account != null && account.getXmppConnection() != null) {
				account.getXmppConnection().sendPacket(mMucGenerator.leave(conversation, account));
			}
		}
		conversation.setStatus(Conversation.STATUS_ARCHIVED);
		databaseBackend.updateConversation(conversation);
		conversations.remove(conversation);
		conversation.clearMessages();
		updateConversationUi();
	}

	public void updateMessage(final Message message) {
		databaseBackend.updateMessage(message);
		updateConversationUi();
	}

	// Older messages from the database, before the timestamp (the oldest one shown), added at the
	// top of the conversation; the callback gets how many there were.
	public void loadMoreMessages(final Conversation conversation, final long timestamp,
			final OnMoreMessagesLoaded callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Message> messages = databaseBackend.getMessages(conversation,
						MESSAGES_IN_MEMORY, timestamp);
				conversation.addAll(0, messages);
				callback.onMoreMessagesLoaded(messages.size(), conversation);
			}
		}).start();
	}

	// Stores the message and sends it (its seq is already set, see
	// DatabaseBackend.updateMessageCounting). It is STATUS_SEND once written to the server, and
	// STATUS_SEND_FAILED without a connection or when the server answers an error. A pinned
	// notice (noti set) becomes the conversation's notice here, as it does for the receiver.
	public void sendMessage(final Message message) {
		final Conversation conversation = message.getConversation();
		message.setStatus(Message.STATUS_WAITING);
		databaseBackend.createMessage(message);
		conversation.add(message);
		if (message.getNoti() != null && !message.getNoti().isEmpty()) {
			AmData.getInstance(getApplicationContext())
					.setNotiConversation(conversation.getUuid(), message.getUuid());
		}
		sendMessagePacket(message);
		updateConversationUi();
	}

	private void sendMessagePacket(final Message message) {
		final Account account = message.getConversation().getAccount();
		final XmppConnection connection = account == null ? null : account.getXmppConnection();
		if (connection == null || !account.isOnlineAndConnected()) {
			markMessage(message, Message.STATUS_SEND_FAILED);
			return;
		}
		connection.sendPacket(mMessageGenerator.generateChat(message), new Runnable() {
			@Override
			public void run() {
				// An error answer may have come first.
				synchronized (message) {
					if (message.getStatus() != Message.STATUS_WAITING) {
						return;
					}
					message.setStatus(Message.STATUS_SEND);
				}
				updateMessage(message);
			}
		});
	}

	// "Send again" of a failed message: the same message (same id and seq) once more.
	public void resendFailedMessages(final Message message) {
		markMessage(message, Message.STATUS_WAITING);
		sendMessagePacket(message);
	}

	public void markMessage(final Message message, final int status) {
		synchronized (message) {
			message.setStatus(status);
		}
		updateMessage(message);
	}

	// The sent message with the uuid (the id of its stanza), held in memory or stored.
	public void markMessage(final Account account, final String uuid, final int status) {
		if (uuid == null) {
			return;
		}
		for (final Conversation conversation : conversations) {
			final Message message = conversation.getAccount() == account ? conversation.findMessage(uuid) : null;
			if (message != null) {
				markMessage(message, status);
				return;
			}
		}
		final Message stored = databaseBackend.findMessageByUuid(uuid);
		if (stored != null) {
			markMessage(stored, status);
		}
	}

	// The server keeps no read markers: reading the conversation is marking it read here.
	public void sendReadMarker(final Conversation conversation) {
		markRead(conversation);
	}

	// The received messages count as read from now (Conversation.isRead, the talks tab's marks).
	public void markRead(final Conversation conversation) {
		final List<Message> read = conversation.markRead();
		for (final Message message : read) {
			databaseBackend.updateMessage(message);
		}
		if (!read.isEmpty()) {
			updateConversationUi();
		}
	}

	// Tells the others that this user has read the messages with before < seq <= after (decimal
	// seqs); an empty range is not sent.
	public void sendReadTime(final Account account, final Conversation conversation,
			final String before, final String after) {
		try {
			if (Long.parseLong(before) >= Long.parseLong(after)) {
				return;
			}
		} catch (final NumberFormatException e) {
			return;
		}
		if (account != null && account.getXmppConnection() != null) {
			account.getXmppConnection().sendPacket(
					mMessageGenerator.generateReadTime(conversation, before, after));
		}
	}

	public void attachImageToConversation(final Conversation conversation, final Uri uri,
			final UiCallback<Message> callback) {
		// Only a pending URI reaches this, and nothing sets one (selectPresenceToAttachFile is
		// never called): photos and videos go through sendImage.
	}

	public void attachFileToConversation(final Conversation conversation, final Uri uri,
			final UiCallback<Message> callback) {
		// As attachImageToConversation.
	}

	// A photo or video: uploaded, saved at savePath, then sent as a message with its fileId.
	public void sendImage(final Account account, final String fileName, final String extension,
			final long size, final String data, final Context context, final String savePath,
			final String type, final String conversationUuid) {
		FileTransfer.upload(this, account, fileName, extension, size, data, context, savePath, type,
				conversationUuid);
	}

	public void joinMuc(final Conversation conversation) {
		joinMuc(conversation, false);
	}

	// Joins the room (any join of a missing room creates it, so create sends the same); the
	// server answers with the member list (PresenceParser). Then the room's features tell
	// whether it is members-only and non-anonymous.
	public void joinMuc(final Conversation conversation, final boolean create) {
		final Account account = conversation.getAccount();
		if (account == null || account.getXmppConnection() == null) {
			return;
		}
		conversation.getMucOptions().startJoin();
		account.getXmppConnection().sendPacket(mMucGenerator.join(conversation, account));
		account.getXmppConnection().sendIqPacket(mMucGenerator.requestInfo(conversation),
				new OnIqPacketReceived() {
					@Override
					public void onIqPacketReceived(final Account account, final Element packet) {
						final Element query = packet.findChild("query", MucGenerator.NS_DISCO_INFO);
						if (!"result".equals(packet.getAttribute("type")) || query == null) {
							return;
						}
						final List<String> features = new ArrayList<>();
						for (final Element feature : query.getChildren()) {
							features.add(feature.getAttribute("var"));
						}
						conversation.getMucOptions().setConfiguration(features.contains("muc_membersonly"),
								features.contains("muc_nonanonymous"));
					}
				});
	}

	// Rooms have no password on this server; the join with it does no harm.
	public void providePasswordForMuc(final Conversation conversation, final String password) {
		conversation.getMucOptions().setPassword(password);
		joinMuc(conversation);
	}

	// The room configuration (owners only); the callback hears on the main thread.
	public void pushConferenceConfiguration(final Conversation conversation, final Bundle options,
			final OnConferenceOptionsPushed callback) {
		final Account account = conversation.getAccount();
		if (account == null || account.getXmppConnection() == null) {
			return;
		}
		account.getXmppConnection().sendIqPacket(mMucGenerator.configure(conversation, options),
				new OnIqPacketReceived() {
					@Override
					public void onIqPacketReceived(final Account account, final Element packet) {
						final boolean pushed = "result".equals(packet.getAttribute("type"));
						if (callback != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (pushed) {
										callback.onPushSucceeded();
									} else {
										callback.onPushFailed();
									}
								}
							});
						}
					}
				});
	}

	// Invites the contacts to the room: the server makes them members and tells the members.
	public void invite(final Conversation conversation, final List<Contact> contacts) {
		final Account account = conversation.getAccount();
		if (account != null && account.getXmppConnection() != null && !contacts.isEmpty()) {
			account.getXmppConnection().sendPacket(mMucGenerator.invite(conversation, contacts));
		}
	}

	// Gives the contacts the affiliation after (before is what they had; the server needs only
	// the new one). The members hear each change as a presence.
	public void changeAffiliationsInConference(final Conversation conversation,
			final MucOptions.Affiliation before, final MucOptions.Affiliation after,
			final List<Contact> contacts) {
		final Account account = conversation.getAccount();
		if (account == null || account.getXmppConnection() == null || contacts == null || contacts.isEmpty()) {
			return;
		}
		account.getXmppConnection().sendIqPacket(mMucGenerator.changeAffiliation(conversation,
				after.toString().toLowerCase(Locale.US), contacts), null);
	}

	// The room's owners, added to its member list when missing.
	public void getGroupListOwner(final Conversation conversation) {
		final Account account = conversation.getAccount();
		if (account == null || account.getXmppConnection() == null) {
			return;
		}
		account.getXmppConnection().sendIqPacket(mMucGenerator.requestAffiliation(conversation, "owner"),
				new OnIqPacketReceived() {
					@Override
					public void onIqPacketReceived(final Account account, final Element packet) {
						final Element query = packet.findChild("query", MucGenerator.NS_MUC_ADMIN);
						if (!"result".equals(packet.getAttribute("type")) || query == null) {
							return;
						}
						final List<String> members = getRoomMembers(conversation);
						final int known = members.size();
						for (final Element item : query.getChildren()) {
							final String jid = item.getAttribute("jid");
							if (jid != null && !members.contains(jid)) {
								members.add(jid);
							}
						}
						if (members.size() > known) {
							setRoomMembers(conversation, members);
							updateConversationUi();
						}
					}
				});
	}

	// The room's members as stored ("a@h|b@h"), without blanks and repeats.
	public List<String> getRoomMembers(final Conversation conversation) {
		final List<String> members = new ArrayList<>();
		for (final String jid : databaseBackend.getRoomMembers(conversation.getJid().toString()).split("[|]")) {
			if (!jid.trim().isEmpty() && !members.contains(jid.trim())) {
				members.add(jid.trim());
			}
		}
		return members;
	}

	// Stores the room's members: the row's member string, the conversation's copy of it and the
	// room's MucOptions.
	public void setRoomMembers(final Conversation conversation, final List<String> members) {
		final List<Jid> users = new ArrayList<>();
		for (final String member : members) {
			try {
				users.add(Jid.fromString(member));
			} catch (final InvalidJidException e) {
				// not a member address
			}
		}
		final String joined = TextUtils.join("|", members);
		databaseBackend.updateMember(joined, conversation.getJid().toString());
		conversation.setContactUuid(joined);
		conversation.getMucOptions().setUsers(users);
	}

	// After a member left a room (leaveConvesation): the contacts still members of the
	// conversation's room; a one-to-one chat's contacts as they are.
	public List<Contact> updateLeaveUserConversation(final List<Contact> contacts,
			final Conversation conversation) {
		if (contacts == null || conversation == null || conversation.getMode() != Conversation.MODE_MULTI) {
			return contacts;
		}
		final List<String> members = getRoomMembers(conversation);
		final List<Contact> staying = new ArrayList<>();
		for (final Contact contact : contacts) {
			if (members.contains(contact.getJid().toBareJid().toString())) {
				staying.add(contact);
			}
		}
		return staying;
	}

	public void sendUnblockRequest(final Blockable blockable) {
		// No screen blocks anybody: nothing to unblock.
	}

	public void deleteContactOnServer(final Contact contact) {
		// Only ProfileActivity's removeFromRoster listener calls this, and nothing attaches it:
		// the company roster holds every registered user.
	}

	// Publishes the own status ("0", "1", "2"), colour ("1".."8", "0" for none), photo (type and
	// Base64) and description; the server keeps the fields left out (null). Once it has them,
	// the own vCard is read back into the contacts table.
	public void sendVcard(final Account account, final String status, final String color,
			final String photoType, final String avatar, final String description) {
		final XmppConnection connection = account.getXmppConnection();
		if (connection == null) {
			return;
		}
		final Element iq = new Element("iq").setAttribute("type", "set");
		final Element vcard = iq.addChild("vCard", NS_VCARD);
		if (status != null) {
			vcard.addChild("USERSTATUS").setContent(status);
		}
		if (color != null) {
			vcard.addChild("BGCOLOR").setContent(color);
		}
		if (description != null) {
			vcard.addChild("DESCRIPTION").setContent(description);
		}
		if (avatar != null) {
			final Element photo = vcard.addChild("PHOTO");
			photo.addChild("TYPE").setContent(photoType);
			photo.addChild("BINVAL").setContent(avatar);
		}
		connection.sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				if ("result".equals(packet.getAttribute("type"))) {
					final List<Jid> own = new ArrayList<>();
					own.add(account.getJid().toBareJid());
					fetchVcards(account, own, null);
				}
			}
		});
	}

	public void sendPasswordChange(final Account account, final String username,
			final String password) {
		// SettingPwChagneActivity passes its database copy of the account: the request goes out
		// on the logged-in one, which keeps the new password for later logins, as the table does.
		success = false;
		final Account live = account.getJid() == null ? null : findAccountByJid(account.getJid());
		if (live == null || live.getXmppConnection() == null) {
			return;
		}
		final Element iq = new Element("iq").setAttribute("type", "set");
		final Element query = iq.addChild("query", "jabber:iq:register");
		query.addChild("username").setContent(username);
		query.addChild("password").setContent(password);
		live.getXmppConnection().sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(final Account account, final Element packet) {
				if ("result".equals(packet.getAttribute("type"))) {
					live.setPassword(password);
					databaseBackend.updateAccount(live);
					success = true;
				}
			}
		});
	}

	public void getVote(final Account account, final String voteSeq, final Context context) {
		VoteService.get(account, voteSeq, context);
	}

	public void sendVoteCreate(final Account account, final String title, final String startTime,
			final String endTime, final String multi, final String add, final List<Element> choices,
			final Context context) {
		VoteService.create(account, title, startTime, endTime, multi, add, choices, context);
	}

	public void getVoteDetail(final Account account, final String voteSeq, final Context context) {
		VoteService.detail(account, voteSeq, context);
	}

	public void deleteVote(final Account account, final String voteSeq, final Context context) {
		VoteService.delete(account, voteSeq, context);
	}

	public void choiceVote(final Account account, final String voteSeq,
			final List<Element> choices) {
		VoteService.choice(account, voteSeq, choices);
	}
}
