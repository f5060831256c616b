/*
 * Binds chat messages to three row layouts: sent, received, and a bare status row.
 * notifyDataSetChanged reloads the stored contacts and works out how many people should read each
 * message, based on the first message's conversation. getView then fills sender, content, time and
 * read count. showContent resets the recycled row's views before it picks a kind, in order:
 * notice, photo or video, emoji, place, vote. Taps go to the album (AlbumViewPager), a geo: map
 * intent or VoteActivity, so the adapter depends on its MessageActivity for starting screens and
 * for the service.
 */
package kr.peldalio.conversations.ui.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.gallery.AlbumViewPager;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.ui.Common;
import kr.peldalio.conversations.ui.MessageActivity;
import kr.peldalio.conversations.ui.VoteActivity;

/**
 * Rows of the chat: sent messages on the right, received ones on the left with the sender's
 * picture (and name in a room), the time and how many have not read the message yet. Photos and
 * videos show a picture that opens the album; an emoji shows its picture; a place opens the map
 * app at it; a vote message opens the votes of the chat.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

	private static final int SENT = 0;
	private static final int RECEIVED = 1;
	private static final int STATUS = 2;

	private MessageActivity activity;
	private LayoutInflater mInflater;
	private DatabaseBackend databaseBackend;
	private List<Contact> contacts = new ArrayList<>();
	// 메시지를 읽을 사람 수 (1:1은 1, 방은 나를 뺀 멤버 수)
	private int readers = 1;

	public MessageAdapter(MessageActivity activity, List<Message> messages) {
		super(activity, 0, messages);
		this.activity = activity;
		this.mInflater = LayoutInflater.from(activity);
		this.databaseBackend = DatabaseBackend.getInstance(activity.getApplicationContext());
		this.contacts = databaseBackend.getContacts();
	}

	@Override
	public void notifyDataSetChanged() {
		// Contacts are reloaded on every change so that new names and avatars appear without a new
		// adapter.
		contacts = databaseBackend.getContacts();
		readers = 1;
		if (getCount() > 0) {
			Conversation conversation = getItem(0).getConversation();
			if (conversation != null && conversation.getMode() == Conversation.MODE_MULTI && conversation.getJid() != null
					&& activity.xmppConnectionService != null) {
				// One member is taken off for the user and at least 1 is kept: 5 members give 4
				// readers, and a lone member gives 1.
				readers = Math.max(1, activity.xmppConnectionService.getRoomMembers(conversation).size() - 1);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct types from getItemViewType (SENT, RECEIVED, STATUS) so
		// a recycled view always comes from the layout of its row type.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Message message = getItem(position);
		if (message.getType() == Message.TYPE_STATUS) {
			return STATUS;
		} else if (message.getStatus() == Message.STATUS_RECEIVED) {
			return RECEIVED;
		}
		return SENT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message message = getItem(position);
		int type = getItemViewType(position);
		if (type == STATUS) {
			// Status rows are returned bare, with no holder and no text set from the message.
			return convertView != null ? convertView : mInflater.inflate(R.layout.message_row_status, parent, false);
		}

		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(type == SENT ? R.layout.message_row_sent : R.layout.message_row_received, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.message_image);
			holder.body = (TextView) view.findViewById(R.id.message_body);
			holder.extra = (TextView) view.findViewById(R.id.message_extra);
			holder.time = (TextView) view.findViewById(R.id.message_time);
			holder.readNum = (TextView) view.findViewById(R.id.message_read_num);
			holder.picture = (ImageView) view.findViewById(R.id.message_row_picture);
			holder.name = (TextView) view.findViewById(R.id.message_row_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (type == RECEIVED) {
			// Only received rows have the picture and name views filled.
			showSender(holder, message);
		}
		showContent(holder, message);
		// Each row shows only the clock time, whatever day it was sent.
		holder.time.setText(new SimpleDateFormat("a h:mm", Locale.KOREA).format(new Date(message.getTimeSent())));
		showReadNum(holder.readNum, message);
		return view;
	}

	private void showSender(ViewHolder holder, Message message) {
		Contact sender = message.getContact();
		// The stored contact is preferred over the message's own contact for name and avatar, and
		// the latter is used only when none is stored.
		Contact stored = sender == null || sender.getJid() == null ? null : ConversationAdapter.findContact(contacts, sender.getJid().toBareJid().toString());
		String name = stored != null ? stored.getDisplayName() : sender != null ? sender.getDisplayName() : "";
		ConversationAdapter.setAvatar(holder.picture, stored != null ? stored.getAvatar() : sender != null ? sender.getAvatar() : null);
		Conversation conversation = message.getConversation();
		// A conversation that is not 1:1, or a missing conversation, shows the sender's name.
		if (conversation != null && conversation.getMode() == Conversation.MODE_SINGLE) {
			holder.name.setVisibility(View.GONE);
		} else {
			holder.name.setVisibility(View.VISIBLE);
			holder.name.setText(name);
		}
	}

	private void showContent(ViewHolder holder, final Message message) {
		String body = message.getBody() == null ? "" : message.getBody();
		String fileType = message.getFileType();
		// Every view is reset first because rows are recycled; otherwise a listener or visibility
		// from another message would carry over.
		holder.image.setVisibility(View.GONE);
		holder.image.setOnClickListener(null);
		holder.extra.setVisibility(View.GONE);
		holder.extra.setOnClickListener(null);
		holder.body.setVisibility(View.VISIBLE);
		holder.body.setText(body);

		// 공지 등록 메시지 (본문 "noti", 공지 내용은 noti)
		if (ConversationAdapter.isNotice(message)) {
			holder.body.setText("공지 등록: " + message.getNoti());
		} else if (fileType.equals("image") || fileType.equals("video")) {
			// Null when the file is missing or cannot be decoded; then the row falls back to a
			// text link below.
			Bitmap bitmap = thumbnail(message);
			if (bitmap != null) {
				holder.image.setImageBitmap(bitmap);
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startDownloadable(message);
					}
				});
				// 길게 누르면 목록의 메시지 메뉴가 열린다
				holder.image.setLongClickable(true);
			}
			holder.body.setText(fileType.equals("image") ? "사진" : "동영상");
			// A photo with a thumbnail hides its label, but a video keeps it under the frame.
			holder.body.setVisibility(bitmap == null || fileType.equals("video") ? View.VISIBLE : View.GONE);
			if (bitmap == null) {
				// The link opens the file only when it exists; otherwise it just says the file is
				// missing and has no listener.
				holder.extra.setText(fileExists(message) ? "열기" : "파일이 없습니다.");
				holder.extra.setVisibility(View.VISIBLE);
				if (fileExists(message)) {
					holder.extra.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownloadable(message);
						}
					});
					holder.extra.setLongClickable(true);
				}
			}
		} else if (fileType.equals("emoji")) {
			// 받은 쪽도 같은 이름의 파일을 자기 이모티콘 폴더에서 찾는다 (이름만 온다)
			File emoji = emojiFile(message.getEmoji());
			// Only the file name travels with the message, so a receiver without that set shows
			// the text label instead.
			Bitmap bitmap = emoji == null ? null : BitmapFactory.decodeFile(emoji.getPath());
			if (bitmap != null) {
				holder.image.setImageBitmap(bitmap);
				holder.image.setVisibility(View.VISIBLE);
				holder.body.setVisibility(body.trim().equals("") ? View.GONE : View.VISIBLE);
			} else {
				holder.body.setText(body.trim().equals("") ? "(이모티콘)" : body + "\n(이모티콘)");
			}
		} else if (message.getGps() != null && message.getGps().contains(",")) {
			// 위치: 본문은 장소 이름, 누르면 지도 앱이 그 자리를 연다
			holder.extra.setText("지도에서 보기");
			holder.extra.setVisibility(View.VISIBLE);
			holder.extra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPlace(message);
				}
			});
			holder.extra.setLongClickable(true);
		} else if (fileType.equals("vote")) {
			holder.extra.setText("투표 보기");
			holder.extra.setVisibility(View.VISIBLE);
			holder.extra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openVote(message);
				}
			});
			holder.extra.setLongClickable(true);
		}
	}

	// 안 읽은 사람 수. 보내는 중이거나 실패한 메시지는 그 상태를 쓴다
	private void showReadNum(TextView readNum, Message message) {
		// Failed and in-progress states replace the count, so a pending message shows no reader
		// number.
		if (message.getStatus() == Message.STATUS_SEND_FAILED) {
			readNum.setText("전송 실패");
			return;
		}
		if (message.getStatus() == Message.STATUS_WAITING || message.getStatus() == Message.STATUS_OFFERED) {
			readNum.setText("전송 중");
			return;
		}
		// E.g. 4 readers and 1 recorded read show 3; zero or fewer show nothing.
		int unread = readers - databaseBackend.getMessageReadNum(message.getUuid());
		readNum.setText(unread > 0 ? unread + "" : "");
	}

	private boolean fileExists(Message message) {
		return message.getRelativeFilePath() != null && new File(message.getRelativeFilePath()).exists();
	}

	// 이모티콘 폴더(세트마다 한 폴더)에서 이름이 같은 파일
	private File emojiFile(String name) {
		// listFiles returns null when the folder is missing or unreadable, and that case returns
		// null.
		File[] sets = new File(Common.LocalDataFolder).listFiles();
		if (name == null || name.equals("") || sets == null) {
			return null;
		}
		for (File set : sets) {
			// Set folders are searched in listFiles order, and the first set holding a file of
			// that name wins.
			if (new File(set, name).isFile()) {
				return new File(set, name);
			}
		}
		return null;
	}

	private void openPlace(Message message) {
		// Spaces are removed so "37.5, 127.0" becomes "37.5,127.0", giving
		// "geo:37.5,127.0?q=37.5,127.0(name)" with the body as the encoded label.
		String gps = message.getGps().replace(" ", "");
		Uri uri = Uri.parse("geo:" + gps + "?q=" + gps + "(" + Uri.encode(message.getBody()) + ")");
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "지도 앱이 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	// 사진은 줄여서 읽고, 동영상은 첫 화면을 쓴다
	private Bitmap thumbnail(Message message) {
		if (!fileExists(message)) {
			return null;
		}
		String path = message.getRelativeFilePath();
		if (message.getFileType().equals("video")) {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image's size, without loading its pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample size doubles while halving again would stay at 400 pixels or more. A
		// 3000x2000 photo stops at 4, giving 750x500; an unreadable size of -1 leaves it at 1.
		while (options.outWidth / (sample * 2) >= 400 || options.outHeight / (sample * 2) >= 400) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		// A fresh Options object is used so that inJustDecodeBounds is no longer set and real
		// pixels are decoded.
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Opens the message's photo or video in the album of its conversation.
	 */
	public void startDownloadable(Message message) {
		Conversation conversation = message.getConversation();
		if (conversation == null || !fileExists(message)) {
			return;
		}
		String name = new File(message.getRelativeFilePath()).getName();
		int dot = name.lastIndexOf('.');
		Intent intent = new Intent(activity, AlbumViewPager.class);
		intent.putExtra("Uuid", conversation.getUuid());
		// The album identifies the file by its name without the extension: "photo.jpg" gives
		// "photo". A leading-dot name like ".hidden" is kept whole.
		intent.putExtra("FileId", dot > 0 ? name.substring(0, dot) : name);
		activity.startActivity(intent);
	}

	// 이 대화방의 투표 목록. 이 메시지의 투표가 목록에 없으면 VoteActivity가 서버에 묻는다
	private void openVote(Message message) {
		Intent intent = new Intent(activity, VoteActivity.class);
		// The conversation's place in the ordered list, which is 0 when it is not found, tells
		// VoteActivity which chat to use.
		intent.putExtra("Parcelable", activity.orderedPosition(message.getConversation()));
		intent.putExtra("voteseq", message.getVoteSeq());
		activity.startActivity(intent);
	}

	static class ViewHolder {
		ImageView image;
		TextView body;
		TextView extra;
		TextView time;
		TextView readNum;
		ImageView picture;
		TextView name;
	}
}
