/*
 * Binds conversations to talk_list_row views using names and pictures from the local database's
 * contacts rather than the live roster. The constructor, and every call to list(), reload the
 * contacts and the user's own bare JID. getView and getConversationName look names and avatars up
 * there, and room members come from the activity's bound XmppConnectionService. getCount and
 * getItem read mConversations, so a list swapped in by list() is what the rows show. Unread counts
 * compare the database's latest message number with the last seen number that AmData keeps.
 * Several static helpers are shared with MessageAdapter.
 */
package kr.peldalio.conversations.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.XmppActivity;

/**
 * Conversation rows (layout talk_list_row): picture, name, member count of a room, last message,
 * its time and the number of unread messages. The talk list and the talk search use it too.
 */
public class ConversationAdapter extends ArrayAdapter<Conversation> {

	protected XmppActivity mContext;
	protected LayoutInflater mInflater;
	protected List<Conversation> mConversations;
	protected DatabaseBackend databaseBackend;
	protected AmData mAmData;
	protected List<Contact> contacts = new ArrayList<>();
	protected String myJid = "";
	protected XmppConnectionService xmppConnectionService;
	/**
	 * Name of the conversation last picked through setMessageinitialization.
	 */
	public String titleName = "";

	public ConversationAdapter(XmppActivity context, List<Conversation> conversations) {
		super(context, 0, conversations);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mConversations = conversations;
		databaseBackend = DatabaseBackend.getInstance(context.getApplicationContext());
		mAmData = AmData.getInstance(context.getApplicationContext());
		// Must run after databaseBackend is set, because it reads contacts and accounts through
		// it.
		loadContacts();
	}

	// 이름과 사진은 로컬 디비의 주소록에서 찾는다
	protected void loadContacts() {
		// myJid is taken from the first stored account only. With no account, it stays "" and no
		// room member is skipped.
		contacts = databaseBackend.getContacts();
		List<Account> accounts = databaseBackend.getAccounts();
		if (accounts.size() > 0 && accounts.get(0).getJid() != null) {
			myJid = accounts.get(0).getJid().toBareJid().toString();
		}
	}

	/**
	 * Shows this list from now on; the contacts used for names and pictures are read again.
	 */
	public void list(List<Conversation> conversations, XmppConnectionService xmppConnectionService) {
		// Only the adapter's reference is swapped, and nothing is notified, so the rows change on
		// the next notifyDataSetChanged. A null service keeps the one set earlier.
		this.mConversations = conversations;
		if (xmppConnectionService != null) {
			this.xmppConnectionService = xmppConnectionService;
		}
		loadContacts();
	}

	/**
	 * Picks the row's conversation to open: titleName becomes its name.
	 */
	public Conversation setMessageinitialization(int position) {
		// Out of range returns null and leaves titleName as it was.
		if (position < 0 || position >= getCount()) {
			return null;
		}
		Conversation conversation = getItem(position);
		titleName = getConversationName(conversation);
		return conversation;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list view shows no rows instead of failing.
		return mConversations == null ? 0 : mConversations.size();
	}

	@Override
	public Conversation getItem(int position) {
		return mConversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.talk_list_row, parent, false);
			holder = new ViewHolder();
			holder.delete = (ImageView) view.findViewById(R.id.talk_row_delete);
			holder.picture = (ImageView) view.findViewById(R.id.talk_row_picture);
			holder.name = (TextView) view.findViewById(R.id.talk_row_name);
			holder.peopleNum = (TextView) view.findViewById(R.id.talk_row_people_num);
			holder.message = (TextView) view.findViewById(R.id.talk_row_message);
			holder.time = (TextView) view.findViewById(R.id.talk_row_time);
			holder.unread = (TextView) view.findViewById(R.id.talk_row_unread);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Conversation conversation = getItem(position);
		// The mark is always hidden here; TalkListAdapter shows it again after this call when
		// editing.
		holder.delete.setVisibility(View.GONE);
		holder.name.setText(getConversationName(conversation));

		if (conversation.getMode() == Conversation.MODE_SINGLE) {
			holder.peopleNum.setVisibility(View.GONE);
			// A 1:1 row uses the partner's stored avatar; room rows always get the blank picture.
			Contact contact = findContact(contacts, conversation.getJid() == null ? "" : conversation.getJid().toBareJid().toString());
			setAvatar(holder.picture, contact == null ? null : contact.getAvatar());
		} else {
			holder.peopleNum.setVisibility(View.VISIBLE);
			// The count comes from the service's member list, which is empty until the activity is
			// bound, and then shows "0".
			holder.peopleNum.setText(getMembers(conversation).size() + "");
			setAvatar(holder.picture, null);
		}

		Message message = conversation.getLatestMessage();
		holder.message.setText(getMessagePreview(message));
		holder.time.setText(getTimeText(message.getTimeSent()));

		long unread = getUnreadCount(conversation);
		if (unread > 0) {
			holder.unread.setVisibility(View.VISIBLE);
			// Counts above 999 are capped, so 1500 shows "999+".
			holder.unread.setText(unread > 999 ? "999+" : unread + "");
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * The name shown for the conversation: its custom name, else the partner's name (1:1) or the
	 * members' names (room).
	 */
	public String getConversationName(Conversation conversation) {
		// A custom name saved for the conversation's UUID wins over every other source.
		String customName = databaseBackend.getCustomName(conversation.getUuid());
		if (isSet(customName)) {
			return customName;
		}
		if (conversation.getMode() == Conversation.MODE_SINGLE) {
			Contact contact = findContact(contacts, conversation.getJid() == null ? "" : conversation.getJid().toBareJid().toString());
			if (contact != null && isSet(contact.getName())) {
				return contact.getName();
			}
			if (isSet(conversation.getName())) {
				return conversation.getName();
			}
			// Last resort for 1:1: the local part of the JID, e.g. "lee" for lee@host.
			return conversation.getJid() == null ? "" : conversation.getJid().getLocalpart();
		}
		String names = "";
		// For a room, names are joined with ", " while skipping the user. With members kim@h and
		// lee@h, myJid kim@h, and lee not stored, the result is "lee".
		for (String jid : getMembers(conversation)) {
			if (jid.equals(myJid)) {
				continue;
			}
			Contact contact = findContact(contacts, jid);
			String name = contact != null && isSet(contact.getName()) ? contact.getName() : jid.split("@")[0];
			names = names.equals("") ? name : names + ", " + name;
		}
		if (!names.equals("")) {
			return names;
		}
		if (isSet(conversation.getName())) {
			return conversation.getName();
		}
		// With no other member and no conversation name, the generic group_name string is used.
		return mContext.getResources().getString(R.string.group_name);
	}

	// 방 멤버 (디비의 "a|b|c"). 빈 칸은 뺀다
	protected List<String> getMembers(Conversation conversation) {
		XmppConnectionService service = mContext.xmppConnectionService;
		// Uses the activity's service rather than this adapter's field, so it needs no prior
		// list() call; it is empty until the activity binds.
		return conversation.getJid() == null || service == null ? new ArrayList<String>() : service.getRoomMembers(conversation);
	}

	public static Contact findContact(List<Contact> contacts, String jid) {
		for (Contact contact : contacts) {
			// Bare JID strings are compared, so resources never affect the match. The first
			// matching contact wins, and null means none.
			if (contact.getJid() != null && contact.getJid().toBareJid().toString().equals(jid)) {
				return contact;
			}
		}
		return null;
	}

	// 마지막으로 본 메시지 번호(AmData) 뒤에 들어온 메시지 수
	public long getUnreadCount(Conversation conversation) {
		// E.g. database counter 12 and seen counter 9 give 3 unread; a negative difference is
		// clamped to 0.
		long unread = databaseBackend.getLastCounting(conversation.getUuid()) - mAmData.getCounting(conversation.getUuid());
		return unread > 0 ? unread : 0;
	}

	public static String getMessagePreview(Message message) {
		String body = message.getBody() == null ? "" : message.getBody();
		String fileType = message.getFileType();
		// Notices are checked first, so a notice carrying a file type still previews as a notice.
		if (isNotice(message)) {
			return "공지: " + message.getNoti();
		} else if (fileType.equals("image")) {
			return "사진";
		} else if (fileType.equals("video")) {
			return "동영상";
		} else if (fileType.equals("emoji") && body.trim().equals("")) {
			return "이모티콘";
		}
		return body;
	}

	/**
	 * A pinned notice (MessageActivity's top_notice): body "noti", the notice in noti.
	 */
	public static boolean isNotice(Message message) {
		// Needs both the marker body "noti" and a notice text that isSet accepts.
		return "noti".equals(message.getBody()) && isSet(message.getNoti());
	}

	// 오늘이면 시각, 올해면 월일, 아니면 연월일
	public static String getTimeText(long time) {
		// A time of zero or less means no time and shows nothing.
		if (time <= 0) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String pattern;
		// Same year and day of year gives only the clock time, same year gives month and day, and
		// anything older gives year.month.day, all in the Korean locale.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "a h:mm";
		} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			pattern = "M월 d일";
		} else {
			pattern = "yyyy.M.d";
		}
		return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date(time));
	}

	/**
	 * Shows a Base64 avatar; null, "" or "null" (or bytes that are no image) show blank_profile.
	 */
	public static void setAvatar(ImageView view, String avatar) {
		if (isSet(avatar)) {
			try {
				// Base64.decode throws IllegalArgumentException on bad input, which the catch
				// below turns into the blank picture.
				byte[] imageAsBytes = Base64.decode(avatar, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
				// decodeByteArray returns null for bytes that are no image, which also falls
				// through to the blank picture.
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
					return;
				}
			} catch (IllegalArgumentException e) {
				// not Base64: fall through to the blank picture
			}
		}
		view.setImageResource(R.drawable.blank_profile);
	}

	public static boolean isSet(String value) {
		// The literal string "null" counts as unset, like null and "".
		return value != null && !value.equals("") && !value.equals("null");
	}

	/**
	 * Caches the row's child views in the view's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView delete;
		ImageView picture;
		TextView name;
		TextView peopleNum;
		TextView message;
		TextView time;
		TextView unread;
	}
}
