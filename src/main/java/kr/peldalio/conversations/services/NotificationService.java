package kr.peldalio.conversations.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.ui.Common;
import kr.peldalio.conversations.ui.NotiCheckActivity;
import kr.peldalio.conversations.ui.adapter.ConversationAdapter;

import me.leolin.shortcutbadger.ShortcutBadger;

// New-message notifications. It knows whether a screen of the app is in front and which
// conversation is open there: a message arriving while no screen is in front, or while another
// conversation is open, counts on the launcher badge (AmData noti_num; MessangerMainActivity
// clears it) and raises the notification Common.noti_num, as the AmData settings MainNoti,
// NotiSound and NotiVibration allow. Its tap runs NotiCheckActivity, which starts indexActivity
// on the way to the newest conversation.
public class NotificationService {

	private final XmppConnectionService mXmppConnectionService;
	private Conversation mOpenConversation = null;
	private boolean mIsInForeground = false;

	public NotificationService(final XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	public void setOpenConversation(final Conversation conversation) {
		this.mOpenConversation = conversation;
	}

	// A screen that goes to the background leaves no conversation open.
	public void setIsInForeground(final boolean foreground) {
		this.mIsInForeground = foreground;
		if (!foreground) {
			this.mOpenConversation = null;
		}
	}

	public void push(final Message message) {
		final Conversation conversation = message.getConversation();
		if (mIsInForeground && (mOpenConversation == null || mOpenConversation == conversation)) {
			return;
		}
		final Context context = mXmppConnectionService.getApplicationContext();
		final AmData amData = AmData.getInstance(context);
		final int count = amData.getNotiNum() + 1;
		amData.setNotiNum(count);
		ShortcutBadger.with(context).count(count);
		if (!amData.getMainNoti()) {
			return;
		}
		final boolean sound = amData.getNotiSound();
		final boolean vibration = amData.getNotiVibration();
		final NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, channel(manager, sound, vibration));
		} else {
			builder = new Notification.Builder(context);
			builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0)
					| (vibration ? Notification.DEFAULT_VIBRATE : 0));
		}
		final Contact sender = message.getContact();
		final Intent intent = new Intent(context, NotiCheckActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.drawable.blank_profile)
				.setContentTitle(sender != null && conversation.getMode() == Conversation.MODE_SINGLE
						? sender.getDisplayName() : conversation.getName())
				.setContentText(ConversationAdapter.getMessagePreview(message))
				.setNumber(count)
				.setWhen(message.getTimeSent())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(Common.noti_num, builder.build());
	}

	// One channel per sound and vibration setting, since a channel's own can't change later.
	private static String channel(final NotificationManager manager, final boolean sound,
			final boolean vibration) {
		final String id = "message" + (sound ? "_sound" : "") + (vibration ? "_vibration" : "");
		if (manager.getNotificationChannel(id) == null) {
			final NotificationChannel channel = new NotificationChannel(id, "새 메시지",
					sound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
			if (!sound) {
				channel.setSound(null, null);
			}
			channel.enableVibration(vibration);
			manager.createNotificationChannel(channel);
		}
		return id;
	}
}
