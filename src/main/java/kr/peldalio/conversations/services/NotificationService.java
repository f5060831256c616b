package kr.peldalio.conversations.services;

import kr.peldalio.conversations.entities.Conversation;

// New-message notifications. It knows whether a screen of the app is in front and which
// conversation is open there, so that a message read on screen raises no notification. The
// notifications themselves come with job 10 (issue of the new-message notification).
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

	public void setIsInForeground(final boolean foreground) {
		this.mIsInForeground = foreground;
	}
}
