/*
 * Runs the chat screen for one XMPP conversation: a message list, a compose bar with attachment
 * and emoji panels, a right-side drawer with notice, favorite, alarm, vote and settings actions,
 * and the member list. onCreate builds the views, the drawer and the emoji assets, while
 * onBackendConnected (reached from onStart once the service is bound) picks the conversation,
 * fills the member list and calls reInit, which loads messages through updateMessages. Typed text,
 * emoji, locations and contacts go through sendMessage, which routes each message to the OTR, PGP
 * or plain path by the conversation's next encryption; messageSent then clears the input. The
 * handlers share conversation, messageList (locked on itself), and the mEncryptedMessages queue,
 * which decryptNext works through one message at a time. onActivityResult turns picked images,
 * videos, camera shots, contacts and map points into sendImage or sendMessage calls.
 */
package kr.peldalio.conversations.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.crypto.PgpEngine;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Blockable;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Downloadable;
import kr.peldalio.conversations.entities.DownloadableFile;
import kr.peldalio.conversations.entities.DownloadablePlaceholder;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.entities.MucOptions;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.adapter.ContactsAdapter;
import kr.peldalio.conversations.ui.adapter.ConversationAdapter;
import kr.peldalio.conversations.ui.adapter.MessageAdapter;
import kr.peldalio.conversations.utils.Decompress;
import kr.peldalio.conversations.xmpp.OnUpdateBlocklist;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

import net.java.otr4j.session.SessionStatus;
import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class MessageActivity extends XmppActivity implements
        XmppConnectionService.OnAccountUpdate, XmppConnectionService.OnConversationUpdate, XmppConnectionService.OnRosterUpdate,
        OnUpdateBlocklist, XmppConnectionService.OnConferenceOptionsPushed, View.OnClickListener {
    /**
     * Intent type that onBackendConnected and onNewIntent compare with getType() before passing an
     * intent to handleViewConversationIntent.
     */
    public static final String VIEW_CONVERSATION = "viewConversation";
    /**
     * Extra keys read by handleViewConversationIntent: the conversation uuid to select, text to
     * append to the draft, a nick to highlight, and the uuid of a message whose file download
     * should start.
     */
    public static final String CONVERSATION = "conversationUuid";
    public static final String TEXT = "text";
    public static final String NICK = "nick";
    public static final String MESSAGE = "messageUuid";
    /**
     * Request code used when clickToDecryptListener launches the PGP passphrase intent; an OK
     * result with this code makes onActivityResult call updateMessages so decrypted bodies show.
     */
    public static final int REQUEST_DECRYPT_PGP = 0x0202;
    /**
     * The attachment choice constants double as request codes in selectPresenceToAttachFile, and
     * onActivityResult routes results by them; they must stay distinct from the PICK_* codes near
     * the end of the class.
     */
    private static final int ATTACHMENT_CHOICE_CHOOSE_IMAGE = 0x0301;
    private static final int ATTACHMENT_CHOICE_TAKE_PHOTO = 0x0302;
    private static final int ATTACHMENT_CHOICE_CHOOSE_FILE = 0x0303;
    private static final int ATTACHMENT_CHOICE_RECORD_VOICE = 0x0304;
    /**
     * onSaveInstanceState stores the selected conversation's uuid under STATE_OPEN_CONVERSATION
     * and the pending camera image uri under STATE_PENDING_URI.
     */
    private static final String STATE_OPEN_CONVERSATION = "state_open_conversation";
    private static final String STATE_PANEL_OPEN = "state_panel_open";
    private static final String STATE_PENDING_URI = "state_pending_uri";
    private final String TAG = getClass().getSimpleName();
    private List<ListItem> contacts = new ArrayList<>();
    /**
     * Root folder of the unpacked emoji sets on external storage; each subfolder is one set with a
     * "thumnail" subfolder, and getTitleList resolves the names it is given relative to this path.
     */
    private  String LocalDataFolder=Environment.getExternalStorageDirectory()+"/AM"+"/emoji"+"/";
    /**
     * Assigned to this in reInit; sendMessage, toasts and adapters read it, so they rely on reInit
     * having run at least once.
     */
    private MessageActivity activity;
    /**
     * Filled from the service in onBackendConnected together with mKnownConferenceHosts.
     */
    private List<String> mKnownHosts;
    public List<String> mKnownConferenceHosts;
    /**
     * The conversation shown on screen; reInit and showJoinConferenceDialog replace it, and most
     * click handlers and lifecycle methods dereference it directly.
     */
    protected Conversation conversation;
    protected Contact contact;
    private EditMessage mEditMessage;
    protected ListView messagesView;
    private ArrayAdapter<Contact> contactAdapter;
    private ArrayAdapter<Conversation> listAdapter;
    protected MessageAdapter messageListAdapter;
    private Toast messageLoaderToast;
    /**
     * Archives the current conversation through endConversation.
     */
    private View.OnClickListener leaveMuc = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            endConversation(conversation);

        }
    };
    private Conversation mSelectedConversation = null;
    /**
     * Asks the service to join the current group room.
     */
    private View.OnClickListener joinMuc = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            xmppConnectionService.joinMuc(conversation);
        }
    };
    /**
     * Prefills the password dialog with the room's current password, or an empty field when none
     * is stored, and hands the edited value to the service for this room.
     */
    private View.OnClickListener enterPassword = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MucOptions muc = conversation.getMucOptions();
            String password = muc.getPassword();
            if (password == null) {
                password = "";
            }
            quickPasswordEdit(password, new OnValueEdited() {

                @Override
                public void onValueEdited(String value) {
                    xmppConnectionService.providePasswordForMuc(conversation, value);
                }
            });
        }
    };
    /**
     * Backing list of messageListAdapter; conversation.populateWithMessages refills it in place,
     * and every reader and writer here locks on the list itself because load callbacks and UI code
     * touch it.
     */
    protected final List<Message> messageList = new ArrayList<>();
    private AmData mAmData;
    private DatabaseBackend databaseBackend;
    /**
     * Gate that keeps a single loadMoreMessages request in flight: it is cleared before a request
     * and set back to true when a nonzero batch arrives or when reInit runs.
     */
    private boolean messagesLoaded = true;
    private RelativeLayout snackbar;
    private TextView snackbarMessage;
    private TextView snackbarAction;
    public List<String> mActivatedAccounts = new ArrayList<>();
    private List<Message> showMessageList = new ArrayList<Message>();
    /**
     * True while the last row of the message list is on screen, computed in onScroll.
     */
    private Boolean lastItemFlag = false;
    /**
     * Index of the first visible row, written by onScroll and read by onScrollStateChanged to
     * decide whether to page in older messages.
     */
    private int firstItem = 0;
    /**
     * Pages older history in when scrolling stops near the top of the list, and keeps the row the
     * user was looking at in place after the insert.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (view.isShown()) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    synchronized (MessageActivity.this.messageList) {
                        // Loads only when one of the first five rows is visible, no load is
                        // pending and the list is not empty, since the anchor is taken from
                        // element 0; firstItem 3 triggers a load, firstItem 5 does not.
                        if (firstItem < 5 && messagesLoaded
                                && MessageActivity.this.messageList.size() > 0) {

                            // The send time of element 0 is passed as the bound before which the
                            // service loads more messages.
                            long timestamp = MessageActivity.this.messageList
                                    .get(0).getTimeSent();
                            messagesLoaded = false;
                            xmppConnectionService.loadMoreMessages(
                                    conversation, timestamp,
                                    new XmppConnectionService.OnMoreMessagesLoaded() {

                                        @Override
                                        public void onMoreMessagesLoaded(
                                                final int c,
                                                Conversation conversation) {
                                            // A batch arriving after the user switched
                                            // conversations is dropped so it cannot overwrite the
                                            // new list.
                                            if (MessageActivity.this.conversation != conversation) {
                                                return;
                                            }
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // The first visible position and its top pixel
                                                    // offset are captured before repopulating, because
                                                    // the insert shifts every index.
                                                    int pxOffset = 0;
                                                    int oldPosition = MessageActivity.this.messagesView
                                                            .getFirstVisiblePosition();
                                                    View v = MessageActivity.this.messagesView
                                                            .getChildAt(0);
                                                    if (v != null) {
                                                        pxOffset = v.getTop();
                                                    }
                                                    // Refills the shared list from the conversation,
                                                    // re-adds the status row and redraws before the
                                                    // scroll position is restored.
                                                    MessageActivity.this.conversation.populateWithMessages(MessageActivity.this.messageList);
                                                    updateStatusMessages();
                                                    MessageActivity.this.messageListAdapter
                                                            .notifyDataSetChanged();
                                                    // c is the number of rows added above, so the old
                                                    // row now sits at oldPosition + c; for example
                                                    // oldPosition 2 and c 20 give 22.
                                                    if (c != 0) {
                                                        int newPosition = oldPosition
                                                                + c;
                                                        // Messages merged into the previous one share its
                                                        // row, so each merged message walked back over
                                                        // lowers the target by one; two merged messages turn
                                                        // 22 into 20.
                                                        int mergeAddition = 0;
                                                        try {
                                                            Message tmpMessage = MessageActivity.this.messageList
                                                                    .get(newPosition);
                                                            while (tmpMessage
                                                                    .wasMergedIntoPrevious()) {
                                                                mergeAddition += 1;
                                                                tmpMessage = tmpMessage
                                                                        .prev();
                                                            }
                                                        } catch (IndexOutOfBoundsException e) {
                                                            // don't correct if the
                                                            // resulting position
                                                            // is out of range
                                                        }
                                                        MessageActivity.this.messagesView
                                                                .setSelectionFromTop(
                                                                        newPosition
                                                                                - mergeAddition,
                                                                        pxOffset);
                                                        // Only a nonzero batch re-enables paging; after an
                                                        // empty batch messagesLoaded stays false until
                                                        // reInit sets it again, and the loading toast is
                                                        // cancelled here too.
                                                        messagesLoaded = true;
                                                        if (messageLoaderToast != null) {
                                                            messageLoaderToast
                                                                    .cancel();
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void informUser(final int resId) {

                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (messageLoaderToast != null) {
                                                        messageLoaderToast
                                                                .cancel();
                                                    }
                                                    if (MessageActivity.this.conversation != MessageActivity.this.conversation) {
                                                        return;
                                                    }
                                                    messageLoaderToast = Toast
                                                            .makeText(activity, resId,
                                                                    Toast.LENGTH_LONG);
                                                    messageLoaderToast.show();
                                                }
                                            });
                                        }
                                    });
                        }
                    }

                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // For example firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 gives
            // true; an empty list always gives false.
            lastItemFlag = (totalItemCount > 0)
                    && (firstVisibleItem + visibleItemCount >= totalItemCount);
            firstItem = firstVisibleItem;
        }

    };
    /**
     * Set by decryptNext when the PGP engine needs the user's passphrase; clickToDecryptListener
     * launches it.
     */
    private IntentSender askForPassphraseIntent = null;
    protected View.OnClickListener clickToDecryptListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Does nothing unless PGP is available and a passphrase intent is pending; a failed
            // launch is ignored.
            if (hasPgp() && askForPassphraseIntent != null) {
                try {
                    startIntentSenderForResult(askForPassphraseIntent,
                            REQUEST_DECRYPT_PGP, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException ignored) {

                }
            }
        }
    };
    /**
     * Opens the OTR verification choices for the current conversation, anchored to the tapped
     * view.
     */
    protected View.OnClickListener clickToVerify = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            verifyOtrSessionDialog(conversation, v);
        }
    };
    /**
     * Message under the long-press menu: set in onCreateContextMenu and read by every action in
     * onContextItemSelected.
     */
    private Message selectedMessage;
    /**
     * FIFO of received or sent PGP messages awaiting decryption: updateMessages adds to it,
     * decryptNext works on its head and the callbacks remove that head.
     */
    private ConcurrentLinkedQueue<Message> mEncryptedMessages = new ConcurrentLinkedQueue<>();
    /**
     * Keeps a single decrypt job running at a time; onStop and reInit reset it so a new job can
     * start.
     */
    private boolean mDecryptJobRunning = false;
    /**
     * The keyboard's send action hides the soft keyboard and sends the typed text with every other
     * sendMessage field empty.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEND) {
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                sendMessage(mEditMessage.getText().toString(), "", "", "", "", "", "", "", 0, 0);
                return true;
            } else {
                return false;
            }
        }
    };
    private View.OnClickListener mSendButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A visible emoji preview means an emoji was picked, so its file name is sent with the
            // text and the emoji field's value as the file type, and the preview is then hidden.
            if (emojiPreviewLayer.getVisibility() == View.VISIBLE) {
                sendMessage(mEditMessage.getText().toString() + "", EmojiSendName, "", "", "", "", emoji, "", 0, 0);
                emojiPreviewLayer.setVisibility(View.GONE);
            } else {
                sendMessage(mEditMessage.getText().toString(),"","","","", "", "", "", 0, 0);
            }
        }
    };
    private EditMessage.OnEnterPressed mEnterPressedListener = new EditMessage.OnEnterPressed() {

        @Override
        public boolean onEnterPressed() {
            // Enter sends only when the enter_is_send preference is true; otherwise the listener
            // returns false.
            if (enterIsSend()) {
                sendMessage(mEditMessage.getText().toString(),"","","","", "", "", "", 0, 0);

                return true;
            } else {
                return false;
            }
        }
    };
    InputMethodManager imm;
    Handler handler;
    private LinearLayout footer_for_keyboard;
    private ImageButton mSendButton;
    private ImageButton mSendButtonUp;
    private ImageButton textinputUp;
    View topBar;
    ImageView back_btn;
    TextView txt_num;
    TextView txt_name;
    ImageView menu;
    RelativeLayout message_actionbar;
    LinearLayout side_bg;
    MenuDrawer mDrawer;
    private ImageView emojiPreview;
    LinearLayout chat_sidemenu_invite;
    SlidingDrawer slidingDrawer;
    private LinearLayout subFnView;
    private LinearLayout emojiView;
    private LinearLayout emojiPreviewLayer;
    private ImageButton btnSlideButton;
    private ImageButton btnSlideButtonUp;
    private ImageButton btnWallImojiUp;
    private ImageButton btnWallImoji;
    private ImageButton chat_pad_menu_camera_bottom;
    private ImageButton chat_pad_menu_gps_bottom;
    private ImageButton chat_pad_menu_contact_bottom;
    private ImageButton sidebar_setting;
    private ImageButton sidebar_notice;
    private ImageButton sidebar_nbbang;
    private ImageButton sidebar_vote;
    /**
     * Progress dialog shown while the emoji archive is copied and unpacked; settingEmoji dismisses
     * it.
     */
    Dialog pd;
    /**
     * Static context set in onCreate and used for dialogs and Decompress.
     */
    static Context mContext;
    /**
     * Index into conversationList taken from the "Parcelable" extra; updateConversationList
     * selects it once and then resets it to 0.
     */
    int position=0;
    /**
     * Set while handling an invite result: true schedules room configuration before the invite
     * (settingAndInvite), false invites only.
     */
    Boolean setting = false;
    ActionBar actionBar;
    ImageView message_photo;
    TextView notice_body_text;
    TextView notice_time_text;
    LinearLayout notice_layer;
    LinearLayout notice_btn_layer;
    ImageButton notice_btn;
    LinearLayout notice_delete;
    LinearLayout notice_close;
    LinearLayout notice_body;
    private ImageButton sidebar_alarm;
    TextView sidebar_alarm_text;
    TextView sidebar_favorite_txt;
    private ImageButton sidebar_favorite;
    /**
     * The emoji root folder as a File; both emoji buttons check that it exists before opening the
     * emoji panel.
     */
    File file = null;
    /**
     * File name of the emoji picked in the pager; the send button sends it while the preview layer
     * is visible.
     */
    String EmojiSendName;

    String titleName;
    private List<Contact> contactList = new ArrayList<>();
    private List<Contact> multiContactList = new ArrayList<>();
    String conversationuuid;
    String emojiString = "js";
    LinearLayout touchlinear;
    private ImageButton chat_pad_menu_movie_bottom;
    private ImageButton chat_pad_menu_photo_bottom;
    private ImageButton emoji_name0;
    private ImageButton emoji_name1;
    private ImageButton emoji_name2;
    private ImageButton emoji_name3;
    private ImageButton emoji_name4;
    private ImageButton emoji_name5;
    /**
     * The six set tabs; index j shows the first thumbnail of set mNewList[j], so at most six sets
     * get a tab.
     */
    ImageView[] thumnail;
    String zipFile;
    ViewPager emoji_pager;
    PagerAdapter mPagerAdapter;
    /**
     * Names of the emoji set folders with the "__MACOSX" entry removed; emoji_nameN opens set N.
     */
    ArrayList<String> mNewList;
    /**
     * Current pager page; with eight emoji per page, slot k on this page is list index
     * pagerPosition * 8 + k.
     */
    int pagerPosition;
    /**
     * Set name most recently given to PagerAdapterClass; mPagerListener resolves tapped slots
     * against it.
     */
    String pagerName;
    /**
     * Persisted favorite uuid lists from AmData; favorite_num and favoriteList_num hold this
     * conversation's index in each list, or -1 when absent.
     */
    ArrayList<String> favorite_check;
    ArrayList<String> favoriteList;
    private int favorite_num = -1;
    private int favoriteList_num = -1;
    Uri imgUri;

    /**
     * Dims the button's drawable to alpha 50 while pressed and restores 255 on release; returning
     * false lets the button's click listener still run.
     */
    private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event){
            ImageButton view = (ImageButton) v;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                view.getDrawable().setAlpha(50);

            }else if(event.getAction() == MotionEvent.ACTION_UP){
                view.getDrawable().setAlpha(255);

            }
            return false;
        }
    };
    /**
     * True between onPause and onResume; sendReadMarkerIfNecessary sends nothing while it is set.
     */
    private boolean mActivityPaused = false;
    /**
     * Uuid of a conversation to reopen; onBackendConnected selects it if it matches a listed
     * conversation and then sets it to null.
     */
    private String mOpenConverstaion = null;
    /**
     * Chooses between showConversationsOverview and openConversation when onBackendConnected
     * restores mOpenConverstaion.
     */
    private boolean mPanelOpen = true;
    /**
     * Image or file waiting to be attached until the service is bound; onActivityResult or
     * onBackendConnected attaches it and then sets it to null.
     */
    private Uri mPendingImageUri = null;
    private Uri mPendingFileUri = null;
    /**
     * Ordered conversations from the service; position and endConversation index into it.
     */
    private List<Conversation> conversationList = new ArrayList<>();
    /**
     * Makes updateConversationList do its work a single time per activity instance.
     */
    boolean chatingStart = true;
    private Toast prepareFileToast;

    /**
     * After archiving, the conversation at index 0 of the list as last populated becomes the
     * selection and is reloaded; with an empty list the selection is cleared instead.
     */
    public void endConversation(Conversation conversation) {
        showConversationsOverview();
        xmppConnectionService.archiveConversation(conversation);
        if (conversationList.size() > 0) {
            setSelectedConversation(conversationList.get(0));
            reInit(getSelectedConversation());
        } else {
            setSelectedConversation(null);
        }

    }
    public Conversation getSelectedConversation() {
        return this.mSelectedConversation;
    }

    public void setSelectedConversation(Conversation conversation) {
        mSelectedConversation = conversation;
    }

    public void showConversationsOverview() {
    }

    /**
     * Verification needs an OTR session whose status is ENCRYPTED; otherwise a toast explains the
     * session is not started. A null anchor view returns silently after that check.
     */
    public void verifyOtrSessionDialog(final Conversation conversation, View view) {

        if (!conversation.hasValidOtrSession()
                || conversation.getOtrSession().getSessionStatus() != SessionStatus.ENCRYPTED) {
            Toast.makeText(this, R.string.otr_session_not_started,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (view == null) {
            return;
        }
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.verification_choices);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // VerifyOTRActivity receives bare JIDs for the contact and the account plus a mode
                // chosen from the tapped menu item; an unmatched item id starts it without a mode.
                Intent intent = new Intent(MessageActivity.this,
                        VerifyOTRActivity.class);
                intent.setAction("verify_contact");
                intent.putExtra("contact", conversation.getContact().getJid()
                        .toBareJid().toString());
                intent.putExtra("account", conversation.getAccount().getJid()
                        .toBareJid().toString());

                switch (menuItem.getItemId()) {
                    case R.id.scan_fingerprint:
                        intent.putExtra("mode", VerifyOTRActivity.MODE_SCAN_FINGERPRINT);
                        break;
                    case R.id.ask_question:
                        intent.putExtra("mode", VerifyOTRActivity.MODE_ASK_QUESTION);
                        break;
                    case R.id.manual_verification:
                        intent.putExtra("mode", VerifyOTRActivity.MODE_MANUAL_VERIFICATION);
                        break;
                }
                startActivity(intent);
                return true;
            }
        });
        popup.show();

    }

    /**
     * Reads the force_encryption preference, false when unset; it feeds getNextEncryption when a
     * message is built.
     */
    public boolean forceEncryption() {
        return getPreferences().getBoolean("force_encryption", false);
    }

    /**
     * Builds one outgoing message from the given fields and hands it to the path for the
     * conversation's next encryption; does nothing without a conversation.
     */
    public void sendMessage(String msg, String emoji, String gps, String noti,
                            String fileId, String path, String fileType, String voteSeq, int readNum, long seq) {

        if (conversation == null) {
            return;
        }

        // A message is built when the text has a character or the emoji name is longer than one
        // character; an empty text with emoji "a.gif" (length 5) is still sent.
        if (emoji.length() > 1 || msg.length() >= 1) {
            Message message = new Message(conversation, msg, emoji, gps, noti, fileId, path, fileType, voteSeq, readNum, seq,
                    conversation.getNextEncryption(activity.forceEncryption()));
            // The database counter for this conversation is updated before the message is handed
            // to any send path.
            databaseBackend.updateMessageCounting(message, message.getConversation().getUuid());
            if (conversation.getMode() == Conversation.MODE_MULTI
                    && conversation.getNextCounterpart() != null) {
                // In a group with a chosen private counterpart the message goes only to that
                // member, and the counterpart is used up so the next message goes to the room.
                message.setCounterpart(conversation.getNextCounterpart());
                message.setType(Message.TYPE_PRIVATE);
                conversation.setNextCounterpart(null);
            }
            // getNextEncryption is asked again for each branch: OTR waits for presence selection,
            // PGP may show dialogs, anything else is sent plainly.
            if (conversation.getNextEncryption(forceEncryption()) == Message.ENCRYPTION_OTR) {
                sendOtrMessage(message);
            } else if (conversation.getNextEncryption(forceEncryption()) == Message.ENCRYPTION_PGP) {
                sendPgpMessage(message);
            } else {
                sendPlainTextMessage(message);
            }
        } else if (noti.length() <= 1 && conversation.getMode() == Conversation.MODE_MULTI) {
            conversation.setNextCounterpart(null);
            updateChatMsgHint();
        }
    }
    public void updateChatMsgHint() {

    }
    /**
     * Clears the short-message input variation bit when the enter key is in use and sets it
     * otherwise; the other input type bits are kept by the AND NOT and OR masks.
     */
    private void setupIme() {
        if (usingEnterKey()) {
            mEditMessage.setInputType(mEditMessage.getInputType()
                    & ~InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        } else {
            mEditMessage.setInputType(mEditMessage.getInputType()
                    | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        }
    }

    /**
     * Preference switch, false when unset.
     */
    public boolean indicateReceived() {
        return getPreferences().getBoolean("indicate_received", false);
    }

    public boolean enterIsSend() {
        return getPreferences().getBoolean("enter_is_send", false);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DatabaseBackend and AmData are singletons bound to the application context, so they can
        // outlive this activity.
        databaseBackend = DatabaseBackend
                .getInstance(getApplicationContext());

        mAmData = AmData.getInstance(getApplicationContext());

        mContext = this;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Dismisses the notification with id Common.noti_num once the chat is opened.
        nm.cancel(Common.noti_num);


        // The lock screen opens only when the lock setting is "Y" and the screen was entered from
        // a notification; the flag is cleared right after so a later creation does not lock again
        // unless it is set anew.
        if(mAmData.getLockPass().equals("Y") && mAmData.getNoti()){
            startActivity(new Intent(this, lockScreenActivity.class));
        }


        mAmData.setNoti(false);
        // The action bar, drawer background and custom bar all use the profile color from AmData.
        getActionBar().setBackgroundDrawable(new ColorDrawable(mAmData.getFrofileColor()));

        // The drawer overlays from the right, wraps the conversation layout as content and hosts
        // the sidebar layout as its menu; bezel touch mode and no drop shadow are set on it.
        mDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
        mDrawer.setContentView(R.layout.fragment_conversation);
        mDrawer.setMenuView(R.layout.activity_wall_sidebar);
        mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        mDrawer.setDropShadowEnabled(false);


        // side_bg lives in the sidebar layout that the drawer just attached.
        side_bg = (LinearLayout)findViewById(R.id.side_bg);
        side_bg.setBackgroundColor(mAmData.getFrofileColor());

        Display dis = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dis.getMetrics(metrics);
        // The drawer menu is 240 dp wide: density 1.5 gives 360 px, and 3.0 gives 720 px.
        float density = metrics.density;

        mDrawer.setMenuSize((int) (240 * density));

        setContentView(R.layout.fragment_conversation);


        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // mEditMessage is looked up before setupIme, which reads and rewrites its input type.
        mEditMessage = (EditMessage) findViewById(R.id.textinput);
        setupIme();
        Intent i = getIntent();
        // position defaults to 0 when the "Parcelable" extra is missing; titleName "talklist"
        // later opens the invite flow directly.
        position = i.getIntExtra("Parcelable",0);
        Log.d(TAG, "POSITION = "+ position);
        titleName=i.getStringExtra("titleName");


        // The custom action bar replaces the title and home icon; its views are found in the
        // inflated layout rather than in the activity.
        topBar = getLayoutInflater().inflate(R.layout.message_actionbar, null);

        back_btn = (ImageView)topBar.findViewById(R.id.back_btn);
        txt_name = (TextView)topBar.findViewById(R.id.txt_name);
        txt_num = (TextView)topBar.findViewById(R.id.txt_num);
        menu = (ImageView)topBar.findViewById(R.id.menu);
        message_actionbar = (RelativeLayout)topBar.findViewById(R.id.message_actionbar);

        actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
        actionBar.setCustomView(topBar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        message_actionbar.setBackgroundColor(mAmData.getFrofileColor());

        // Going back starts the main list with "noti" set to true, finishes this screen and plays
        // the reverse slide animation; chat_out, onBackPressed and the home item repeat this
        // pattern.
        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getApplicationContext(), MessangerMainActivity.class);
                intent.putExtra("noti", true);
                startActivity(intent);
                finish();

                overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
            }
        });
        // Opens the sidebar and hides the soft keyboard so the two do not overlap.
        menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDrawer.openMenu();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
            }
        });

        // listAdapter is created before openConversation, which calls notifyDataSetChanged on it.
        listAdapter = new ConversationAdapter(this, this.conversationList);

        // openConversation touches the service only when it is bound, so it can run this early.
        openConversation();
        mEditMessage.setOnEditorActionListener(mEditorActionListener);
        mEditMessage.setOnEnterPressedListener(mEnterPressedListener);

        // Both send buttons share one listener, so they behave the same.
        mSendButton = (ImageButton) findViewById(R.id.textSendButton);
        mSendButtonUp = (ImageButton)findViewById(R.id.textSendButtonUp);

        mSendButton.setOnClickListener(mSendButtonListener);
        mSendButtonUp.setOnClickListener(mSendButtonListener);
        snackbar = (RelativeLayout) findViewById(R.id.snackbar);
        snackbarMessage = (TextView) findViewById(R.id.snackbar_message);
        snackbarAction = (TextView) findViewById(R.id.snackbar_action);

        // The sliding panel holds two views, the attachment buttons (subFnView) and the emoji
        // picker (emojiView); the handlers below show one and hide the other.
        slidingDrawer = (SlidingDrawer)findViewById(R.id.drawer);
        btnSlideButton = (ImageButton)findViewById(R.id.btnSlideButton);
        btnSlideButtonUp = (ImageButton)findViewById((R.id.btnSlideButtonUp));
        textinputUp = (ImageButton)findViewById(R.id.textinputUp);
        footer_for_keyboard = (LinearLayout)findViewById(R.id.footer_for_keyboard);
        subFnView = (LinearLayout)findViewById(R.id.subFnView);
        emojiView = (LinearLayout)findViewById(R.id.emojiView);
        btnWallImojiUp = (ImageButton)findViewById(R.id.btnWallImojiUp);
        btnWallImoji = (ImageButton)findViewById(R.id.btnWallImoji);


        // Opens the panel on the attachment buttons, hides the keyboard and shows
        // footer_for_keyboard below the panel.
        btnSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subFnView.setVisibility(View.VISIBLE);
                emojiView.setVisibility(View.GONE);
                slidingDrawer.animateOpen();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
                footer_for_keyboard.setVisibility(View.VISIBLE);
            }
        });
        btnSlideButtonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the attachment buttons already show, this closes the panel and the footer; if
                // the emoji picker shows, it only switches the panel back to the attachment
                // buttons.
                if(subFnView.getVisibility()==View.VISIBLE){
                    subFnView.setVisibility(View.VISIBLE);
                    emojiView.setVisibility(View.GONE);
                    slidingDrawer.animateClose();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
                    footer_for_keyboard.setVisibility(View.GONE);
                }else{
                    subFnView.setVisibility(View.VISIBLE);
                    emojiView.setVisibility(View.GONE);
                }

            }
        });

        textinputUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel and gives focus and the keyboard to the text input.
                slidingDrawer.animateClose();
                mEditMessage.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditMessage, 0);
                footer_for_keyboard.setVisibility(View.GONE);
            }
        });

        btnWallImoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // file is assigned further down in onCreate, before any click can arrive; without
                // the emoji folder a short toast is all that happens.
                if(!file.exists()){
                    Toast.makeText(getApplicationContext(), "NoEmoji", Toast.LENGTH_SHORT).show();
                }else {
                subFnView.setVisibility(View.GONE);
                emojiView.setVisibility(View.VISIBLE);
                slidingDrawer.animateOpen();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
                footer_for_keyboard.setVisibility(View.VISIBLE);

                // Opening the emoji panel always starts on the first set in mNewList.
                emojiPager(mNewList.get(0));
                }
            }
        });

        btnWallImojiUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!file.exists()){
                    Toast.makeText(getApplicationContext(), "NoEmoji", Toast.LENGTH_SHORT).show();
                }else {
                    // From the attachment buttons this switches to the emoji picker on the first
                    // set; when the emoji picker is already up it closes the panel instead.
                    if(subFnView.getVisibility()==View.VISIBLE){
                        subFnView.setVisibility(View.GONE);
                        emojiView.setVisibility(View.VISIBLE);
                        emojiPager(mNewList.get(0));

                    }else{
                        subFnView.setVisibility(View.GONE);
                        emojiView.setVisibility(View.VISIBLE);
                        slidingDrawer.animateClose();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
                        footer_for_keyboard.setVisibility(View.GONE);
                    }

                }
            }
        });



        chat_pad_menu_gps_bottom = (ImageButton) findViewById(R.id.chat_pad_menu_gps_bottom);
        chat_pad_menu_photo_bottom = (ImageButton) findViewById(R.id.chat_pad_menu_photo_bottom);
        chat_pad_menu_movie_bottom = (ImageButton) findViewById(R.id.chat_pad_menu_movie_bottom);
        chat_pad_menu_contact_bottom = (ImageButton) findViewById(R.id.chat_pad_menu_contact_bottom);
        chat_pad_menu_camera_bottom = (ImageButton) findViewById(R.id.chat_pad_menu_camera_bottom);
        // These five buttons are dispatched by id in this activity's onClick.
        chat_pad_menu_gps_bottom.setOnClickListener(this);
        chat_pad_menu_photo_bottom.setOnClickListener(this);
        chat_pad_menu_movie_bottom.setOnClickListener(this);
        chat_pad_menu_contact_bottom.setOnClickListener(this);
        chat_pad_menu_camera_bottom.setOnClickListener(this);
        messagesView = (ListView) findViewById(R.id.messages_view);
        // The scroll listener drives paging of older messages, and normal transcript mode scrolls
        // to new rows only when the list was already at the bottom.
        messagesView.setOnScrollListener(mOnScrollListener);
        messagesView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        Log.d(TAG, "messagelist : " + messageList.size());
        // The adapter is bound to messageList itself, so refilling that list and calling
        // notifyDataSetChanged is enough to redraw.
        messageListAdapter = new MessageAdapter(this, this.messageList);
        messagesView.setAdapter(messageListAdapter);

        // Long presses on messages reach onCreateContextMenu.
        registerForContextMenu(messagesView);

        // Member list in the sidebar; onBackendConnected and onConversationUpdate set its adapter.
        talklist = (ListView) findViewById(R.id.talklist);
        LinearLayout chat_out = (LinearLayout) findViewById(R.id.chat_out);
        chat_out.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Archives the conversation and returns to the main list.
                xmppConnectionService.archiveConversation(conversation);
                Boolean noti = getIntent().getBooleanExtra("noti", false);
                Intent intent= new Intent(getApplicationContext(), MessangerMainActivity.class);
                intent.putExtra("noti", true);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
            }
        });


        // The invite row is a footer of the member list, so it scrolls with the members.
        View footer = getLayoutInflater().inflate(R.layout.friend_list_footer, null, false);
        talklist.addFooterView(footer);

        chat_sidemenu_invite = (LinearLayout) footer.findViewById(R.id.chat_sidemenu_invite);
        chat_sidemenu_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inviting needs more than two stored contacts; with two or fewer a toast is shown
                // and the drawer closes. A one-to-one chat invites with its contact's JID, a group
                // with its stored member string.
                if(databaseBackend.getContacts().size()>2) {
                    if (conversation.getMode() == Conversation.MODE_SINGLE) {
                        String contactJid = conversation.getContact().getJid().toString();
                        inviteToConversation(conversation, contactJid);
                    } else {
                        String member = databaseBackend.getRoomMembers(conversation.getJid().toString());
                        inviteToConversation(getSelectedConversation(), member, true);

                    }
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noinviteuser), Toast.LENGTH_LONG).show();
                    mDrawer.closeMenu();
                }

            }
        });
        // Screens opened with titleName "talklist" go straight to the invite flow.
        if("talklist".equals(titleName)){
            inviteToConversation();

        }

        sidebar_alarm = (ImageButton) findViewById(R.id.sidebar_alarm);
        sidebar_alarm_text = (TextView)findViewById(R.id.sidebar_alarm_text);
        sidebar_favorite = (ImageButton) findViewById(R.id.sidebar_favorite);
        sidebar_favorite_txt = (TextView)findViewById(R.id.sidebar_favorite_txt);

        sidebar_notice = (ImageButton) findViewById(R.id.sidebar_notice);
        sidebar_nbbang = (ImageButton) findViewById(R.id.sidebar_nbbang);
        sidebar_vote = (ImageButton) findViewById(R.id.sidebar_vote);
        sidebar_setting = (ImageButton) findViewById(R.id.sidebar_setting);

        //사이드 클릭
        sidebar_notice.setOnTouchListener(btnTouchListener);
        sidebar_nbbang.setOnTouchListener(btnTouchListener);
        sidebar_vote.setOnTouchListener(btnTouchListener);
        sidebar_setting.setOnTouchListener(btnTouchListener);


        // The alarm label starts from the stored main notification flag.
        if (mAmData.getMainNoti()) {


            sidebar_alarm_text.setText(getResources().getString(R.string.sideMenu_01));
        } else {

            sidebar_alarm_text.setText(getResources().getString(R.string.sideMenu_01_off));
        }

        sidebar_alarm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The toggle flips the main notification, sound and vibration flags together, then
                // updates the icon and label to match.
                if (mAmData.getMainNoti()) {
                    mAmData.setMainNoti(false);
                    mAmData.setNotiSound(false);
                    mAmData.setNotiVibration(false);
                    sidebar_alarm.setBackground(getResources().getDrawable(R.drawable.chat_sidemenu_alram_off));
                    sidebar_alarm_text.setText(getResources().getString(R.string.sideMenu_01_off));

                } else {
                    mAmData.setMainNoti(true);
                    mAmData.setNotiSound(true);
                    mAmData.setNotiVibration(true);
                    sidebar_alarm.setBackground(getResources().getDrawable(R.drawable.chat_sidemenu_alram_on));
                    sidebar_alarm_text.setText(getResources().getString(R.string.sideMenu_01));

                }

            }
        });

        sidebar_notice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A stored notice id for this conversation selects the pinned message; an empty
                // value hides the notice bar. Unlike reloadNoti, opening it here hides the button
                // row and the reopen button.
                if(!"".equals(mAmData.getNotiConversation(conversation.getUuid()))){
                    List<Message> notiMessage = databaseBackend.getNotiMessages(mAmData.getNotiConversation(conversation.getUuid()));
                    if(notiMessage.size() != 0) {
                        notice_layer.setVisibility(View.VISIBLE);
                        Log.d(TAG, "notiNum = "+ notiMessage.size() + "//////" + notiMessage.get(0).getNoti());
                        notice_body_text.setText(notiMessage.get(0).getNoti());
                        // The time is shown with a 12-hour "hh" field and no AM/PM marker.
                        notice_time_text.setText(getDate(notiMessage.get(0).getTimeSent(), "yyyy/MM/dd hh:mm"));

                        // The message gets the current conversation before getContact is called,
                        // so the contact can be resolved from it.
                        notiMessage.get(0).setConversation(conversation);
                        Contact contact = notiMessage.get(0).getContact();

                        // The literals are compared first, so a null avatar is safe: both equals
                        // calls return false and the null check sends it to the blank profile
                        // branch. A non-empty value is Base64-decoded into the photo.
                        if(!"".equals(contact.getAvatar()) && !"null".equals(contact.getAvatar()) && contact.getAvatar() != null){
                            byte[] imageAsBytes = Base64.decode(contact.getAvatar(),Base64.DEFAULT);
                            message_photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            message_photo.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }

                        notice_layer.setVisibility(View.VISIBLE);
                        notice_btn_layer.setVisibility(View.GONE);
                        notice_btn.setVisibility(View.GONE);
                    } else {
                        Log.d(TAG, "notiNum = " + notiMessage.size());
                        notice_layer.setVisibility(View.GONE);
                    }
                } else {
                    notice_layer.setVisibility(View.GONE);
                    notice_body_text.setText("안나와야 정상");
                }
            }
        });


        sidebar_favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding appends this uuid to both lists and records its index as the last one,
                // for example index 2 after ["a", "b"]; removing deletes by those stored indexes
                // and writes both lists back to AmData.
                if (favorite_num == -1) {
                    favorite_check.add(conversation.getUuid().toString());
                    mAmData.setFavoriteConversation(favorite_check);
                    favorite_num = favorite_check.size()-1;

                    favoriteList.add(conversation.getUuid().toString());
                    mAmData.setFavoriteList(favoriteList);
                    favoriteList_num = favoriteList.size()-1;

                    sidebar_favorite.setImageDrawable(getResources().getDrawable(R.drawable.chat_sidemenu_favorite_on));
                    sidebar_favorite_txt.setText(getResources().getString(R.string.sideMenu_02_on));

                } else {
                    favorite_check.remove(favorite_num);
                    mAmData.setFavoriteConversation(favorite_check);
                    favorite_num = -1;

                    favoriteList.remove(favoriteList_num);
                    mAmData.setFavoriteList(favoriteList);
                    favoriteList_num = -1;

                    sidebar_favorite.setImageDrawable(getResources().getDrawable(R.drawable.chat_sidemenu_favorite_off));
                    sidebar_favorite_txt.setText(getResources().getString(R.string.sideMenu_02));
                }
            }
        });

        sidebar_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The settings screen receives the conversation uuid and the contact's avatar
                // string.
                Intent intent = new Intent(getApplicationContext(), ConversationSettingActivity.class);
                intent.putExtra("uuid", conversation.getUuid());
                intent.putExtra("avarta", conversation.getContact().getAvatar());
                startActivity(intent);
            }
        });


        sidebar_vote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // VoteActivity receives orderedPosition(conversation) under the same "Parcelable"
                // key that onCreate reads back as position.
                Intent intent = new Intent(getApplicationContext(), VoteActivity.class);
                intent.putExtra("Parcelable", orderedPosition(conversation));
                startActivity(intent);
            }
        });

        sidebar_nbbang.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This action only shows the no_action toast.
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_action), Toast.LENGTH_SHORT);
                toast.show();
            }
        });


        emoji_name0 = (ImageButton) findViewById(R.id.emoji_name0);
        emoji_name1 = (ImageButton) findViewById(R.id.emoji_name1);
        emoji_name2 = (ImageButton) findViewById(R.id.emoji_name2);
        emoji_name3 = (ImageButton) findViewById(R.id.emoji_name3);
        emoji_name4 = (ImageButton) findViewById(R.id.emoji_name4);
        emoji_name5 = (ImageButton) findViewById(R.id.emoji_name5);

        // The six set tabs and the preview layer go through this activity's onClick.
        emoji_name0.setOnClickListener(this);
        emoji_name1.setOnClickListener(this);
        emoji_name2.setOnClickListener(this);
        emoji_name3.setOnClickListener(this);
        emoji_name4.setOnClickListener(this);
        emoji_name5.setOnClickListener(this);

        emojiPreviewLayer = (LinearLayout)findViewById(R.id.emojiPreviewLayer);
        emojiPreviewLayer.setOnClickListener(this);
        emojiPreview = (ImageView)findViewById(R.id.emojiPreview);

        // Array order matches emoji_name0 to emoji_name5, so thumbnail j belongs to set
        // mNewList[j].
        thumnail = new ImageView[]{emoji_name0, emoji_name1, emoji_name2, emoji_name3, emoji_name4, emoji_name5};

        file = new File(LocalDataFolder);
        // Without the emoji folder, a cancelable progress dialog is shown and fileCopy copies and
        // unpacks the bundled archive; otherwise the sets are listed now.
        if(!file.exists()){
            Toast.makeText(this, "NoEmoji downloading..", Toast.LENGTH_SHORT).show();
            pd = new Dialog(mContext, R.style.NewDialog);
            pd.addContentView(new ProgressBar(mContext), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pd.setCancelable(true);
            pd.show();
            fileCopy();

        }else {
            // An empty name makes getTitleList list the emoji root, giving the set folder names.
            mNewList = new ArrayList<String>(Arrays.asList(getTitleList("")));

            // Removes the "__MACOSX" folder that can sit inside the archive, so it gets no tab.
            for(int j=0; j<mNewList.size();j++){//not macos
                        if(mNewList.get(j).equals("__MACOSX")){
                            mNewList.remove(j);
                        }
            }

            for(int j=0; j<mNewList.size();j++){
                // Each tab loads, through Ion, the first file of its set's thumnail folder.
                Ion.with(thumnail[j])
                        .load(LocalDataFolder+mNewList.get(j).toString()+"/thumnail/"+getTitleList(mNewList.get(j).toString()+"/thumnail/")[0]);

            }
        }
        // Selects the conversation at position and reinitializes with it, so conversation is set
        // before the favorite lookup and reloadNoti below use it.
        updateConversationList();


        favorite_check = mAmData.getFavoriteConversation();
        favoriteList = mAmData.getFavoriteList();

        if(conversation != null){
            // Finds this conversation's index in each favorite list, for example 1 for uuid "y" in
            // ["x", "y"]; with no match the index stays -1.
            for(int j=0;j<favorite_check.size();j++){

                if(favorite_check.get(j).equals(conversation.getUuid().toString())){
                    Log.d(TAG, "get favorite num : " + j);
                    favorite_num = j;
                    break;
                } else {
                    favorite_num = -1;
                }
            }
            for(int j=0;j<favoriteList.size();j++){

                if(favoriteList.get(j).equals(conversation.getUuid().toString())){
                    Log.d(TAG, "get favorite num : " + j);
                    favoriteList_num = j;
                    break;
                } else {
                    favoriteList_num = -1;
                }
            }
        }

        //즐겨찾기 등록
        if (favoriteList_num != -1) {
            // The star reflects membership in favoriteList, not favorite_check.
            sidebar_favorite.setImageDrawable(getResources().getDrawable(R.drawable.chat_sidemenu_favorite_on));
            sidebar_favorite_txt.setText(getResources().getString(R.string.sideMenu_02_on));
        } else {
            sidebar_favorite.setImageDrawable(getResources().getDrawable(R.drawable.chat_sidemenu_favorite_off));
            sidebar_favorite_txt.setText(getResources().getString(R.string.sideMenu_02));
        }

        // The notice views must be bound before reloadNoti, which fills them and attaches their
        // listeners.
        notice_btn = (ImageButton)findViewById(R.id.notice_btn);
        notice_delete = (LinearLayout)findViewById(R.id.notice_delete);
        notice_close = (LinearLayout)findViewById(R.id.notice_close);
        notice_body = (LinearLayout)findViewById(R.id.notice_body);
        notice_btn_layer = (LinearLayout)findViewById(R.id.notice_btn_layer);
        notice_layer = (LinearLayout)findViewById(R.id.notice_layer);
        notice_body_text = (TextView)findViewById(R.id.notice_body_text);
        notice_time_text = (TextView)findViewById(R.id.notice_time_text);
        message_photo = (ImageView)findViewById(R.id.message_photo);

        reloadNoti();
    }
    /**
     * Formats a millisecond timestamp with the given pattern in the device's default time zone.
     */
    private String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        DateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Shows the pinned notice for the current conversation, if any, and wires the notice bar
     * buttons; it runs at the end of onCreate and after a message is pinned from the context menu.
     */
    public void reloadNoti(){

        Log.d(TAG, "notinoti====\n\n\n"+mAmData.getNotiConversation(conversation.getUuid())+"////"+mAmData.getNotiConversation(conversation.getUuid()));

        // An empty stored id means no notice is pinned, so the bar is hidden.
        if(!"".equals(mAmData.getNotiConversation(conversation.getUuid()))){
            List<Message> notiMessage = new ArrayList<Message>();

            notiMessage = databaseBackend.getNotiMessages(mAmData.getNotiConversation(conversation.getUuid()));
            if(notiMessage.size() != 0) {
                notice_layer.setVisibility(View.VISIBLE);
                Log.d(TAG, "notiNum = "+ notiMessage.size() + "//////" + notiMessage.get(0).getNoti());
                notice_body_text.setText(notiMessage.get(0).getNoti());
                notice_time_text.setText(getDate(notiMessage.get(0).getTimeSent(), "yyyy/MM/dd hh:mm"));

                notiMessage.get(0).setConversation(conversation);
                Contact contact = notiMessage.get(0).getContact();

                if(!"".equals(contact.getAvatar()) && !"null".equals(contact.getAvatar()) && contact.getAvatar() != null){
                    byte[] imageAsBytes = Base64.decode(contact.getAvatar(),Base64.DEFAULT);

                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    message_photo.setImageBitmap(bitmap);


                } else {


                    message_photo.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));

                }

            } else {
                Log.d(TAG, "notiNum = " + notiMessage.size());
                notice_layer.setVisibility(View.GONE);
            }

        } else {
            notice_layer.setVisibility(View.GONE);
            notice_body_text.setText("안나와야 정상");
        }

        notice_delete.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Deleting removes the stored notice message from the database, resets the
                // conversation's notice id to "", hides the bar and reloads the messages.
                databaseBackend.deleteNotiMessage(mAmData.getNotiConversation(conversation.getUuid()));
                mAmData.setNotiConversation(conversation.getUuid(),"");
                notice_layer.setVisibility(View.GONE);
                updateMessages();
            }

        });


        notice_close.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Closing hides the bar and its buttons but shows notice_btn so the notice can be
                // opened again.
                notice_layer.setVisibility(View.GONE);

                notice_btn_layer.setVisibility(View.GONE);
                notice_btn.setVisibility(View.VISIBLE);
            }

        });

        notice_btn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Reopens the bar with its action row collapsed.
                notice_layer.setVisibility(View.VISIBLE);

                notice_btn_layer.setVisibility(View.GONE);
                notice_btn.setVisibility(View.GONE);


            }

        });

        notice_body.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Tapping the notice body toggles the delete and close row.
                if(notice_btn_layer.getVisibility() == View.VISIBLE){
                    notice_btn_layer.setVisibility(View.GONE);
                }else{
                    notice_btn_layer.setVisibility(View.VISIBLE);
                }
            }

        });
    }



    /**
     * Reports how far the user has read: before is the count last stored in AmData, read is the
     * latest count from the database, and both are sent as strings, for example "10" and "14".
     */
    public void sendReading() {

        long before = mAmData.getCounting(conversation.getUuid());
        long read = databaseBackend.getLastCounting(conversation.getUuid());

        // A one-to-one chat stores the new count every time but sends the read time and updates
        // per-message read numbers only when the newest message was received; it reads the last
        // element, so the list must not be empty.
        if (conversation.getMode() == Conversation.MODE_SINGLE) {
            mAmData.setCounting(conversation.getUuid(), read);

            if (messageList.get(messageList.size()-1).getStatus() == Message.STATUS_RECEIVED) {

                xmppConnectionService
                        .sendReadTime(conversation.getAccount(), conversation, Long.toString(before), Long.toString(read));
                databaseBackend.updateMessageReadNum(conversation.getUuid(), before, read);
            }
        } else if (conversation.getMode() == Conversation.MODE_MULTI) {
            // A group sends only when the count moved, for example 10 to 14, and skips an
            // unchanged 14 to 14.
            if (messageList.size() > 0 && (read != before)) {
                mAmData.setCounting(conversation.getUuid(), read);
                xmppConnectionService
                        .sendReadTime(conversation.getAccount(), conversation, Long.toString(before), Long.toString(read));
            }
        }
    }


    /**
     * Builds a fresh adapter for the given set and starts at page 0; the change listener keeps
     * pagerPosition on the selected page for mPagerListener.
     */
    public void emojiPager(String name){

        emoji_pager = (ViewPager) findViewById(R.id.emoji_pager);
        mPagerAdapter = new PagerAdapterClass(this, name);
        pagerPosition = 0;

        emoji_pager.setAdapter(mPagerAdapter);
        emoji_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                pagerPosition = position;
            }
        });
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        synchronized (this.messageList) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The row position indexes messageList directly because the adapter is bound to that
            // list; the lock keeps it from changing in between.
            this.selectedMessage = this.messageList.get(acmi.position);
            populateContextMenu(menu);
        }
    }

    private void populateContextMenu(ContextMenu menu) {
        final Message m = this.selectedMessage;
        // Status rows get no menu at all.
        if (m.getType() == Message.TYPE_STATUS) {
            return;
        }
        getMenuInflater().inflate(R.menu.message_context, menu);
        menu.setHeaderTitle(R.string.message_options);
        MenuItem copyText = menu.findItem(R.id.copy_text);
        MenuItem shareWith = menu.findItem(R.id.share_with);
        MenuItem sendAgain = menu.findItem(R.id.send_again);
        MenuItem copyUrl = menu.findItem(R.id.copy_url);
        MenuItem downloadImage = menu.findItem(R.id.download_image);
        MenuItem cancelTransmission = menu.findItem(R.id.cancel_transmission);
        MenuItem topNotice = menu.findItem(R.id.top_notice);

        // Copy text is offered only for text messages without a downloadable part.
        if (m.getType() != Message.TYPE_TEXT
                || m.getDownloadable() != null) {
            copyText.setVisible(false);
        }
        // Share is made visible for text, private and downloadable messages.
        if (m.getType() == Message.TYPE_TEXT || m.getType() == Message.TYPE_PRIVATE|| m.getDownloadable() != null) {
            shareWith.setVisible(true);
        }
        // Send again shows only for messages whose send failed.
        if (m.getStatus() != Message.STATUS_SEND_FAILED) {
            sendAgain.setVisible(false);
        }
        // Copy URL needs an image or downloadable message that has an image URL.
        if (!(m.getType() == Message.TYPE_IMAGE || m.getDownloadable() != null)
                || m.getImageParams().url == null) {
            copyUrl.setVisible(false);
        }
        // Download shows only for a text message whose body contains a downloadable link that has
        // not been turned into a downloadable yet.
        if (!(m.getType() == Message.TYPE_TEXT
                && m.getDownloadable() == null && m
                .bodyContainsDownloadable())) {
            downloadImage.setVisible(false);
        }
        // Cancel shows for a real downloadable (not a placeholder) or for a file or image that is
        // still waiting or offered.
        if (!((m.getDownloadable() != null && !(m.getDownloadable() instanceof DownloadablePlaceholder)) || (m
                .isFileOrImage() && (m.getStatus() == Message.STATUS_WAITING || m
                .getStatus() == Message.STATUS_OFFERED)))) {
            cancelTransmission.setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy_text:
                copyText(this.selectedMessage);
                return true;
            case R.id.share_with:
                shareWith(this.selectedMessage);
                return true;
            case R.id.copy_url:
                copyUrl(this.selectedMessage);
                return true;
            case R.id.send_again:
                resendMessage(this.selectedMessage);
                return true;
            case R.id.download_image:
                downloadImage(this.selectedMessage);
                return true;
            case R.id.cancel_transmission:
                cancelTransmission(this.selectedMessage);
                return true;

            case R.id.top_notice:
                // Pinning sends a message with body "noti" that carries the selected message's
                // body as its notice, then refreshes the notice bar.
                sendMessage("noti", "","", selectedMessage.getBody(), "", "", "", "", 0, 0);
                reloadNoti();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Shares the message's file with its MIME type guessed from the relative path, for example
     * image/jpeg for "a.jpg", and falls back to image/webp when no path or type is known.
     */
    private void shareWith(Message message) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri fileUri = xmppConnectionService.getFileBackend().getJingleFileUri(
                message);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String relativeFilePath = message.getRelativeFilePath();
        String mimeType = relativeFilePath == null ? null : URLConnection
                .guessContentTypeFromName(relativeFilePath);
        shareIntent.setType(mimeType == null ? "image/webp" : mimeType);
        if (!message.isFileOrImage()) {
            // A message without a file shares its text.
            shareIntent.removeExtra(Intent.EXTRA_STREAM);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.getBody());
            shareIntent.setType("text/plain");
        }
        startActivity(Intent.createChooser(shareIntent,
                getText(R.string.share_with)));
    }

    /**
     * Copies the merged body, which includes messages merged into this one, and confirms with a
     * toast.
     */
    private void copyText(Message message) {
        if (copyTextToClipboard(message.getMergedBody(), R.string.message_text)) {
            Toast.makeText(activity, R.string.message_copied_to_clipboard,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void resendMessage(Message message) {
        // Image and video messages are checked against the local file first; a missing file gets a
        // deleted placeholder and a toast and is not resent.
        if (message.getFileType().equals("image") || message.getFileType().equals("video")) {
            DownloadableFile localFile = xmppConnectionService.getFileBackend().getFile(message);
            if (!localFile.exists()) {
                Toast.makeText(activity, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                message.setDownloadable(new DownloadablePlaceholder(Downloadable.STATUS_DELETED));
                return;

            }
        }

        xmppConnectionService.resendFailedMessages(message);
    }

    /**
     * Copies the image URL of the message; the menu offers it only when that URL is non-null.
     */
    private void copyUrl(Message message) {
        if (copyTextToClipboard(message.getImageParams().url.toString(),
                R.string.image_url)) {
            Toast.makeText(activity, R.string.url_copied_to_clipboard,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadImage(Message message) {
        // Starts an HTTP download for the link in the message body.
        xmppConnectionService.getHttpConnectionManager().createNewConnection(
                message);
    }

    private void cancelTransmission(Message message) {
        Log.d(TAG, "MessageActivity cancelTransmission");
        Downloadable downloadable = message
                .getDownloadable();
        // An active transfer is cancelled through its downloadable; without one the message is
        // only marked as failed.
        if (downloadable != null) {
            downloadable.cancel();
        } else {

            xmppConnectionService.markMessage(message, Message.STATUS_SEND_FAILED);
        }
    }

    /**
     * Clears the draft and makes the next group message a private one to this member, which
     * sendMessage then uses up.
     */
    protected void privateMessageWith(final Jid counterpart) {

        mEditMessage.setText("");

        conversation.setNextCounterpart(counterpart);
        updateChatMsgHint();
    }

    protected void highlightInConference(String nick) {

        String oldString = mEditMessage.getText().toString().trim();

        // An empty draft (after trimming) or a caret at the start gets "nick: " as a prefix;
        // otherwise the nick goes in at the caret with a trailing space and a leading one when the
        // previous character is not a space, so "hello|" becomes "hello bob ".
        if (oldString.isEmpty() || mEditMessage.getSelectionStart() == 0) {
            mEditMessage.getText().insert(0, nick + ": ");
        } else {
            if (mEditMessage.getText().charAt(
                    mEditMessage.getSelectionStart() - 1) != ' ') {
                nick = " " + nick;
            }
            mEditMessage.getText().insert(mEditMessage.getSelectionStart(), nick + " ");
        }

    }
    @Override
    public void onStop() {
        // The decrypt flag is cleared and the draft is saved on the conversation so reInit can
        // restore it later.
        mDecryptJobRunning = false;
        super.onStop();
        if (conversation != null) {
            conversation.setNextMessage(mEditMessage.getText().toString());
        }
    }

    /**
     * Linear search of conversationList by uuid; a null uuid or no match returns false and leaves
     * the selection unchanged.
     */
    private boolean selectConversationByUuid(String uuid) {
        if (uuid == null) {
            return false;
        } else {
            for (Conversation aConversationList : conversationList) {
                if (aConversationList.getUuid().equals(uuid)) {
                    setSelectedConversation(aConversationList);
                    return true;

                }
            }
            return false;
        }
    }

    /**
     * Passes false, so the title text is left as it is.
     */
    private void updateActionBarTitle() {
        updateActionBarTitle(false);
    }

    private void updateActionBarTitle(boolean titleShouldBeName) {
        Conversation conversation = getSelectedConversation();

        // A non-empty custom name from the database wins; a one-to-one chat falls back to the
        // contact name and hides the member count.
        if (titleShouldBeName && conversation != null) {
            if (!(databaseBackend.getCustomName(conversation.getUuid().toString()).equals(""))) {
                txt_name.setText(databaseBackend.getCustomName(conversation.getUuid().toString()));
                txt_num.setVisibility(View.GONE);
            } else if (conversation.getMode() == Conversation.MODE_SINGLE) {
                txt_name.setText(conversation.getContact().getName());
                txt_num.setVisibility(View.GONE);

            } else {
                String titleName = "";
                if (contactAdapter != null) {
                    // Member names are joined with ", " and the last one is followed by a space,
                    // so A, B and C give "A, B, C "; the result is also written to the database as
                    // the group name.
                    for (int i = 0; i < contactAdapter.getCount(); i++) {
                        if (contactAdapter.getCount() - 1 == i) {
                            titleName = titleName + contactAdapter.getItem(i).getName().toString() + " ";
                        } else {
                            titleName = titleName + contactAdapter.getItem(i).getName().toString() + ", ";
                        }
                    }
                }

                databaseBackend.updateGroupName(titleName, conversation.getJid().toString());
                Log.d(TAG, "대화명이 계속 갱신???????");

                txt_name.setText(titleName);
                txt_num.setVisibility(View.VISIBLE);
                if (contactAdapter != null) {
                    // The count comes from the member adapter; an empty adapter still shows one
                    // person.
                    if (contactAdapter.getCount() > 0) {
                        txt_num.setText(getResources().getString(R.string.bracket, contactAdapter.getCount()
                                + getResources().getString(R.string.people_num)));
                    }else{
                        txt_num.setText(getResources().getString(R.string.bracket, "1"
                                + getResources().getString(R.string.people_num)));

                    }
                }


            }
        }

    }

    /**
     * Refreshes the title and options menu and, when the service is bound, tells the notification
     * service which conversation is open and sends a read marker.
     */
    private void openConversation() {
        updateActionBarTitle();
        invalidateOptionsMenu();
        if (xmppConnectionServiceBound) {
            Conversation conversation = getSelectedConversation();
            xmppConnectionService.getNotificationService()
                    .setOpenConversation(conversation);
            sendReadMarkerIfNecessary(conversation);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Sends nothing while paused or without a conversation; an unread conversation gets a read
     * marker sent, a read one is only marked read locally.
     */
    public void sendReadMarkerIfNecessary(final Conversation conversation) {
        if (!mActivityPaused && conversation != null) {
            if (!conversation.isRead()) {
                xmppConnectionService.sendReadMarker(conversation);
            } else {
                xmppConnectionService.markRead(conversation);
            }
        }
    }

    private void handleViewConversationIntent(final Intent intent) {
        // getExtras() must not be null here; MESSAGE is optional and NICK falls back to null, TEXT
        // to "".
        final String uuid = (String) intent.getExtras().get(CONVERSATION);
        final String downloadUuid = (String) intent.getExtras().get(MESSAGE);
        final String text = intent.getExtras().getString(TEXT, "");
        final String nick = intent.getExtras().getString(NICK,null);
        if (selectConversationByUuid(uuid)) {
            reInit(getSelectedConversation());
            // A nick is highlighted as a mention, otherwise the text is appended to the draft;
            // both edit the draft that reInit just restored.
            if (nick != null) {
                highlightInConference(nick);
            } else {
                appendText(text);
            }
            openConversation();
            updateActionBarTitle(true);
            // With a message uuid the download of that message's file starts right away.
            if (downloadUuid != null) {
                final Message message = mSelectedConversation
                        .findMessageWithFileAndUuid(downloadUuid);
                if (message != null) {
                    messageListAdapter.startDownloadable(message);
                }
            }
        }
    }

    /**
     * Cancels the preparing toast on the UI thread, so the service callbacks can call it from any
     * thread.
     */
    private void hidePrepareFileToast() {
        if (prepareFileToast != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    prepareFileToast.cancel();
                }
            });
        }
    }

    private void attachImageToConversation(Conversation conversation, Uri uri) {
        // The image goes to the conversation's contact as a private counterpart; the preparing
        // toast stays until it expires on success, while user input or an error hide it.
        conversation.setNextCounterpart(conversation.getContact().getJid());
        prepareFileToast = Toast.makeText(getApplicationContext(),
                getText(R.string.preparing_image), Toast.LENGTH_LONG);
        prepareFileToast.show();
        xmppConnectionService.attachImageToConversation(conversation, uri,
                new UiCallback<Message>() {

                    @Override
                    public void userInputRequried(PendingIntent pi,
                                                  Message object) {
                        hidePrepareFileToast();

                    }

                    @Override
                    public void success(Message message) {
                        xmppConnectionService.sendMessage(message);
                    }

                    @Override
                    public void error(final int error,
                                      final Message message) {
                        hidePrepareFileToast();
                        displayErrorDialog(error);

                    }
                });
    }

    private void attachFileToConversation(Conversation conversation, Uri uri) {
        prepareFileToast = Toast.makeText(getApplicationContext(),
                getText(R.string.preparing_file), Toast.LENGTH_LONG);
        prepareFileToast.show();
        // On success the toast is hidden and the message sent; an error shows the error dialog
        // while the toast runs out on its own.
        xmppConnectionService.attachFileToConversation(conversation, uri, new UiCallback<Message>() {
            @Override
            public void success(Message message) {
                hidePrepareFileToast();
                xmppConnectionService.sendMessage(message);
            }

            @Override
            public void error(final int errorCode, Message message) {
                displayErrorDialog(errorCode);
            }

            @Override
            public void userInputRequried(PendingIntent pi, Message message) {

            }
        });


    }

    @Override
    void onBackendConnected() {
        // The activated-account list is reset to the bare JID of the first account, so at least
        // one account must exist.
        mActivatedAccounts.clear();
        mActivatedAccounts.add(xmppConnectionService.getAccounts().get(0).getJid().toBareJid().toString());

        xmppConnectionService.getNotificationService().setIsInForeground(true);

        this.updateConversationList();

        mKnownHosts = xmppConnectionService.getKnownHosts();
        mKnownConferenceHosts = xmppConnectionService.getKnownConferenceHosts();

        // With no conversations this goes back to the main list; otherwise a view intent wins,
        // then a saved uuid, then the current selection, and finally the first conversation.
        if (conversationList.size() <= 0) {
            Intent intent = new Intent(this, MessangerMainActivity.class);
            startActivity(intent);
            finish();

            overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
        } else if ((getIntent() != null)
                && (VIEW_CONVERSATION.equals(getIntent().getType()))) {
            handleViewConversationIntent(getIntent());
        } else if (selectConversationByUuid(mOpenConverstaion)) {
            if (this.mPanelOpen) {

                showConversationsOverview();

            } else {
                openConversation();
            }
            reInit(getSelectedConversation());
            mOpenConverstaion = null;
        } else if (getSelectedConversation() != null) {

            updateMessages();
        } else {
            showConversationsOverview();
            this.mPendingImageUri = null;
            this.mPendingFileUri = null;
            setSelectedConversation(conversationList.get(0));
            reInit(getSelectedConversation());

        }
        // The notification service learns the open conversation before pending attachments are
        // sent.
        xmppConnectionService.getNotificationService().setOpenConversation(getSelectedConversation());
        // An attachment picked while the service was unbound is sent now; an image takes
        // precedence over a file and each is cleared once handled.
        if (this.mPendingImageUri != null) {
            attachImageToConversation(getSelectedConversation(),
                    this.mPendingImageUri);
            this.mPendingImageUri = null;
        } else if (this.mPendingFileUri != null) {
            attachFileToConversation(getSelectedConversation(),
                    this.mPendingFileUri);
            this.mPendingFileUri = null;
        }


        // The intent is replaced with an empty one so a later onStart call does not handle the
        // same view request again.
        setIntent(new Intent());
        updateActionBarTitle(true);

        // The member list is rebuilt for the conversation's mode; a group also pushes its room
        // configuration.
        if (conversation.getMode() == Conversation.MODE_SINGLE) {
            ContactsData();
            contactAdapter = new ContactsAdapter(activity, contactList);
            talklist.setAdapter(contactAdapter);

        } else if (conversation.getMode() == Conversation.MODE_MULTI) {
            ContactsData();
            contactAdapter = new ContactsAdapter(activity, contactList);
            if (contactList != null) {
                talklist.setAdapter(contactAdapter);
                updateActionBarTitle(true);
                contactAdapter.notifyDataSetChanged();
            }
            conferenceSetting();
        }
        if (conversationList.size() >= 1) {
            onConversationUpdate();

        }
        Log.d(TAG, "conversation : " + conversation.getName());

    }

    /**
     * Rebuilds contactList for the sidebar by checking every stored contact once per enabled
     * account against the conversation's members.
     */
    protected void ContactsData() {
        contactList.clear();
        for (Account account : xmppConnectionService.getAccounts()) {
            if ((account.getStatus() != Account.State.DISABLED)) {
                for (Contact contact : databaseBackend.getContacts()) {
                    if (conversation.getMode() == Conversation.MODE_SINGLE) {
                        // In a one-to-one chat the contact whose JID equals the conversation
                        // contact's JID is added.
                        if (contact.getJid().equals(conversation.getContact().getJid())) {
                            contactList.add(contact);
                        }
                    } else {
                        contactList = getMucConversationList();
                        conversation.setContactUuid(databaseBackend.getRoomMembers(conversation.getJid().toString()));
                        List<Jid> jidList = new ArrayList<Jid>();
                        // A group's members come from the database as JIDs joined by "|", for
                        // example "a@x|b@x" gives two JIDs; "[|]" is a regex class so the bar is
                        // taken literally. An invalid JID drops the rest of that contact's
                        // matching.
                        String[] memberJids = conversation.getContactUuid().split("[|]");
                        try {
                            for (int i = 0; i < memberJids.length; i = i + 1) {
                                jidList.add(Jid.fromString(memberJids[i]));
                            }
                            for (int j = 0; j < jidList.size(); j++) {
                                if (contact.getJid().equals(jidList.get(j))) {
                                    multiContactList.add(contact);
                                }
                            }
                            contactList = multiContactList;
                        } catch (InvalidJidException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the screen to another conversation; a null argument is ignored.
     */
    public void reInit(Conversation conversation) {
        Log.d(TAG, "reInit");
        if (conversation == null) {
            return;
        }
        if (this.conversation != null) {
            // The old conversation keeps its draft and is trimmed before the new one takes its
            // place.
            this.conversation.setNextMessage(mEditMessage.getText().toString());
            this.conversation.trim();
        }
        this.activity = this;
        this.conversation = conversation;
        // Decrypt state belongs to the old conversation, so the flag and queue are reset.
        this.mDecryptJobRunning = false;
        this.mEncryptedMessages.clear();
        if (this.conversation.getMode() == Conversation.MODE_MULTI) {
            this.conversation.setNextCounterpart(null);
        }
        mEditMessage.setText("");
        // The input is cleared first so the stored draft replaces any text instead of being
        // appended to it.
        mEditMessage.append(this.conversation.getNextMessage());
        messagesView.invalidateViews();

        updateMessages();
        // Paging is re-enabled for the new conversation, and the list jumps to the newest message
        // when there is one.
        messagesLoaded = true;

        int size = messageList.size();
        if (size > 0) {
            messagesView.setSelection(size - 1);
        }

    }

    public void unblockConversation(final Blockable conversation) {

        // Asks the service to lift the block on this contact or conversation.
        xmppConnectionService.sendUnblockRequest(conversation);

    }

    public void unmuteConversation(final Conversation conversation) {
        // A muted-till time of 0 ends the mute; the change is saved before the lists and menu are
        // refreshed.
        conversation.setMutedTill(0);
        xmppConnectionService.databaseBackend.updateConversation(conversation);
        updateConversationList();
        updateMessages();
        invalidateOptionsMenu();
    }

    public void updateConversationList() {
        // Acts once per activity: refills the ordered list and, if needed, selects the
        // conversation at position and reinitializes; position must be within the list size.
        if (chatingStart) {
            xmppConnectionService.populateWithOrderedConversations(conversationList);
            if (getSelectedConversation() != conversationList.get(position)) {
                this.setSelectedConversation(conversationList.get(position));
                xmppConnectionService.getConversations();
                reInit(getSelectedConversation());
                position = 0;
            }
            listAdapter.notifyDataSetChanged();
            chatingStart = false;
        }
    }

    /**
     * Reloads messages under the list lock, queues PGP messages for decryption, reports reading,
     * and redraws.
     */
    public void updateMessages() {
        synchronized (this.messageList) {
            if (conversation == null) {
                return;
            }
            conversation.populateWithMessages(this.messageList);
            for (Message message : this.messageList) {
                // A PGP message is queued when it was received or its status is at least
                // STATUS_SEND, has no downloadable and is not already in the queue.
                if ((message.getEncryption() == Message.ENCRYPTION_PGP)
                        && ((message.getStatus() == Message.STATUS_RECEIVED) || (message
                        .getStatus() >= Message.STATUS_SEND))
                        && (message.getDownloadable() == null)
                        && (!this.mEncryptedMessages.contains(message))) {
                    this.mEncryptedMessages.add(message);
                }
            }
           // sendReading reads the last element, so it is called only for a non-empty list.
           if( messageList.size() > 0){
                sendReading(); //여기서 자신이 읽은만큼 push 해줌.
            }
            decryptNext();
            updateStatusMessages();
            messageListAdapter.notifyDataSetChanged();

             updateChatMsgHint();
            updateSendButton();

        }


    }

    /**
     * Decrypts the head of the queue when the engine exists and no job is running; the next
     * message is handled on a later call.
     */
    private void decryptNext() {
        Message next = this.mEncryptedMessages.peek();
        PgpEngine engine = xmppConnectionService.getPgpEngine();
        if ((next != null) && (engine != null)) {
            if (!this.mDecryptJobRunning) {
                this.mDecryptJobRunning = true;

                engine.decrypt(next, new UiCallback<Message>() {

                    @Override
                    public void userInputRequried(PendingIntent pi,
                                                  Message message) {
                        // When a passphrase is needed the head stays queued and the intent is kept
                        // for clickToDecryptListener, so the same message is tried again after the
                        // user unlocks.
                        mDecryptJobRunning = false;
                        askForPassphraseIntent = pi.getIntentSender();

                    }

                    @Override
                    public void success(final Message message) {
                        mDecryptJobRunning = false;
                        try {
                            // The queue may have been cleared by reInit in the meantime, so an
                            // empty queue is tolerated.
                            mEncryptedMessages.remove();
                        } catch (NoSuchElementException e) {
                        }

                        xmppConnectionService.updateMessage(message);
                    }

                    @Override
                    public void error(final int error, Message message) {

                        // A failed message is marked as such and removed so it does not block the
                        // ones behind it.
                        message.setEncryption(Message.ENCRYPTION_DECRYPTION_FAILED);
                        mDecryptJobRunning = false;
                        try {
                            mEncryptedMessages.remove();
                        } catch (NoSuchElementException e) {

                        }
                        xmppConnectionService.updateConversationUi();
                    }
                });
            }

        }
    }

    /**
     * Scrolls to the last row and clears the input after a send.
     */
    private void messageSent() {
        int size = messageList.size();
        messagesView.setSelection(size - 1);
        mEditMessage.setText("");
        updateChatMsgHint();
    }

    public void updateSendButton() {
        Conversation c = this.conversation;

    }

    /**
     * In a one-to-one chat, adds a status row after the newest displayed message, scanning from
     * the end.
     */
    protected void updateStatusMessages() {
        synchronized (this.messageList) {
            if (conversation.getMode() == Conversation.MODE_SINGLE) {
                for (int i = this.messageList.size() - 1; i >= 0; --i) {
                    // A received message seen first stops the scan; for [sent, displayed, sent]
                    // index 1 matches and the status row goes in at index 2.
                    if (this.messageList.get(i).getStatus() == Message.STATUS_RECEIVED) {
                        return;
                    }
                    if (this.messageList.get(i).getStatus() == Message.STATUS_SEND_DISPLAYED) {
                        Message statusMessage = Message.createStatusMessage(conversation);
                        this.messageList.add(i + 1, statusMessage);
                        return;
                    }
                }
            }
        }
    }

    protected void sendPlainTextMessage(Message message) {
        xmppConnectionService.sendMessage(message);
        // The send runs on the caller's thread; the background thread only posts to
        // messageSentHandler so messageSent runs on the thread that created the handler.
        new Thread() {
            public void run() {
                android.os.Message message = android.os.Message.obtain();
                message.what = 0;
                messageSentHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Created with the activity on the UI thread, so handleMessage runs messageSent there.
     */
    final Handler messageSentHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            messageSent();
        }
    };

    /**
     * Starts a pending intent for a result with the given request code; a failed launch is
     * ignored.
     */
    public void runIntent(PendingIntent pi, int requestCode) {
        try {
            this.startIntentSenderForResult(pi.getIntentSender(), requestCode,

            null, 0, 0, 0);
        } catch (IntentSender.SendIntentException ignored) {
        }
    }

    /**
     * On success the message is marked ENCRYPTION_DECRYPTED before sending; a needed user action
     * is started with request code 513, and errors are dropped.
     */
    public void encryptTextMessage(Message message) {
        xmppConnectionService.getPgpEngine().encrypt(message,
                new UiCallback<Message>() {

                    @Override
                    public void userInputRequried(PendingIntent pi,
                                                  Message message) {
                        runIntent(pi, 513);
                    }

                    @Override
                    public void success(Message message) {
                        message.setEncryption(Message.ENCRYPTION_DECRYPTED);
                        xmppConnectionService.sendMessage(message);
                    }

                    @Override
                    public void error(int error, Message message) {

                    }
                });
    }

    protected void sendPgpMessage(final Message message) {

        final XmppConnectionService xmppService = xmppConnectionService;

        final Contact contact = message.getConversation().getContact();


        // Without PGP support the install dialog replaces the send.
        if (!hasPgp()) {
            showInstallPgpDialog();
            return;
        }
        if (conversation.getMode() == Conversation.MODE_SINGLE) {
            // A contact with a key id is checked with the engine first; messageSent runs before
            // encryption so the input clears right away.
            if (contact.getPgpKeyId() != 0) {
                xmppService.getPgpEngine().hasKey(contact,
                        new UiCallback<Contact>() {

                            @Override
                            public void userInputRequried(PendingIntent pi, Contact contact) {
                                runIntent(pi, 519);
                            }

                            @Override
                            public void success(Contact contact) {
                                messageSent();
                                encryptTextMessage(message);
                            }

                            @Override
                            public void error(int error, Contact contact) {

                            }
                        });
            } else {
                showNoPGPKeyDialog(false,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Sending unencrypted also saves ENCRYPTION_NONE as the
                                // conversation's next encryption, so later messages are plain too.
                                conversation.setNextEncryption(Message.ENCRYPTION_NONE);
                                xmppService.databaseBackend
                                        .updateConversation(conversation);
                                message.setEncryption(Message.ENCRYPTION_NONE);
                                xmppService.sendMessage(message);
                                messageSent();
                            }
                        });
            }
        } else {
            // In a group that uses keys, a missing key only triggers a centered warning; the
            // message is still encrypted for the members who have keys.
            if (conversation.getMucOptions().pgpKeysInUse()) {
                if (!conversation.getMucOptions().everybodyHasKeys()) {
                    Toast warning = Toast
                            .makeText(getApplicationContext(),
                                    R.string.missing_public_keys,
                                    Toast.LENGTH_LONG);
                    warning.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    warning.show();
                }
                encryptTextMessage(message);
                messageSent();
            } else {
                showNoPGPKeyDialog(true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                conversation.setNextEncryption(Message.ENCRYPTION_NONE);
                                message.setEncryption(Message.ENCRYPTION_NONE);
                                xmppService.databaseBackend
                                        .updateConversation(conversation);
                                xmppService.sendMessage(message);
                                messageSent();
                            }
                        });
            }
        }
    }

    /**
     * The plural form is used for groups; the positive button runs the given listener and cancel
     * does nothing.
     */
    public void showNoPGPKeyDialog(boolean plural,
                                   DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        if (plural) {
            builder.setTitle(getString(R.string.no_pgp_keys));
            builder.setMessage(getText(R.string.contacts_have_no_pgp_keys));
        } else {
            builder.setTitle(getString(R.string.no_pgp_key));
            builder.setMessage(getText(R.string.contact_has_no_pgp_key));
        }
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.send_unencrypted), listener);
        builder.create().show();
    }

    protected void sendOtrMessage(final Message message) {
        final XmppConnectionService xmppService = xmppConnectionService;
        // Sending waits until a presence is selected, then targets the conversation's next
        // counterpart.
        selectPresence(message.getConversation(), new OnPresenceSelected() {

            @Override
            public void onPresenceSelected() {
                message.setCounterpart(conversation.getNextCounterpart());
                xmppService.sendMessage(message);
                messageSent();

            }
        });
    }

    public void appendText(String text) {
        String previous = mEditMessage.getText().toString();
        // A space is added only between non-empty text and new text, so "hi" plus "there" gives
        // "hi there".
        if (previous.length() != 0 && !previous.endsWith(" ")) {
            text = " " + text;
        }
        mEditMessage.append(text);
    }

    @Override
    public void onAccountUpdate() {
        // Service callbacks can arrive off the UI thread, so the refresh is posted to it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                updateConversationList();
                updateMessages();
                updateActionBarTitle(true);
            }
        });
    }

    @Override
    public void onConversationUpdate() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // When the service reports a member leaving, the sidebar list is rebuilt without
                // them and both adapters are redrawn.
                if(xmppConnectionService.leaveConvesation != null){
                    contactList = xmppConnectionService.updateLeaveUserConversation(contactList, conversation);
                    multiContactList = contactList;
                    contactAdapter = new ContactsAdapter(activity, contactList);
                    if (contactList != null) {
                        talklist.setAdapter(contactAdapter);
                        updateActionBarTitle(true);
                        contactAdapter.notifyDataSetChanged();
                        messageListAdapter.notifyDataSetChanged();
                    }

                }
                updateConversationList();
                // With no conversations left the screen hands back to the main list and closes.
                if (conversationList.size() == 0) {
                    startActivity(new Intent(getApplicationContext(),
                            MessangerMainActivity.class));

                    finish();
                    overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
                }
                updateMessages();
                updateActionBarTitle(true);
            }
        });
    }

    @Override
    public void onRosterUpdate() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateConversationList();
                updateMessages();
                updateActionBarTitle(true);
            }
        });
    }

    @Override
    public void OnUpdateBlocklist(final Status status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                invalidateOptionsMenu();
                updateMessages();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then the attachment or emoji panel; only when neither is
        // open does it return to the main list.
        if(mDrawer.getDrawerState() == MenuDrawer.STATE_OPEN){
            mDrawer.closeMenu();
        } else if(emojiView.getVisibility() == View.VISIBLE || subFnView.getVisibility() == View.VISIBLE){
            slidingDrawer.animateClose();
            subFnView.setVisibility(View.GONE);
            emojiView.setVisibility(View.GONE);
            emojiPreviewLayer.setVisibility(View.GONE);
            footer_for_keyboard.setVisibility(View.GONE);

        } else {
            super.onBackPressed();
            Intent intent= new Intent(getApplicationContext(), MessangerMainActivity.class);
            intent.putExtra("noti", true);
            startActivity(intent);
            finish();

            overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // With the service bound the view request is handled at once; otherwise it is stored as
        // the activity intent for onBackendConnected.
        if (xmppConnectionServiceBound) {
            if ((intent != null) && (VIEW_CONVERSATION.equals(intent.getType()))) {
                handleViewConversationIntent(intent);
            }
        } else {
            setIntent(intent);
        }
    }




    @Override
    public void onRestart() {
        // The inherited invite flag closes this instance on restart.
        if (chatInvite) {
            chatInvite = false;
            finish();
        }
        onConversationUpdate();
        messageListAdapter.notifyDataSetChanged();
        Log.d("====" + TAG + "====", "=====onRestart======" + messageList.size());
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onBackendConnected runs on every start while the service is bound, which is why it
        // clears the handled intent.
        if (this.xmppConnectionServiceBound) {

            this.onBackendConnected();
        }
        if (conversationList.size() >= 1) {
            onConversationUpdate();
        }
        // 대화창이동 가장 아래로
        messagesView.setSelection(databaseBackend.getConversationSize(conversation.getUuid())-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mActivityPaused = true;

        if (xmppConnectionServiceBound) {
            xmppConnectionService.getNotificationService().setIsInForeground(
                    false);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        int theme = this.findTheme();
        boolean usingEnterKey = usingEnterKey();
        // A changed theme or enter key setting recreates the activity so the new setting applies.
        if (this.mTheme != theme || usingEnterKey != mUsingEnterKey) {
            recreate();
        }
        this.mActivityPaused = false;
        if (xmppConnectionServiceBound) {
            xmppConnectionService.getNotificationService().setIsInForeground(
                    true);
            xmppConnectionService.getNotificationService().setOpenConversation(getSelectedConversation());

        }


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Conversation conversation = getSelectedConversation();
        if (conversation != null) {
            savedInstanceState.putString(STATE_OPEN_CONVERSATION,
                    conversation.getUuid());

        }

        if (mPendingImageUri != null) {
            savedInstanceState.putString(STATE_PENDING_URI,
                    mPendingImageUri.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {

        // After an invite, a fresh room is created and its members stored when the invite check is
        // set; a one-to-one chat also becomes a group first, while an existing group only updates
        // its member list. setting then picks the schedule below.
        if (resultCode == RESULT_OK && requestCode == REQUEST_INVITE_TO_CONVERSATION){

                if(getInviteCheck()) {

                    showJoinConferenceDialog();
                    contactList = getMucConversationList();
                    databaseBackend.updateMembers(getMucConversationList(), conversation.getJid().toString(), conversation.getAccount());
                    setInviteCheck(false);
                    setting = true;


                }else if(conversation.getMode()==Conversation.MODE_SINGLE) {

                    showJoinConferenceDialog();
                    conversation.setMode(Conversation.MODE_MULTI);
                    contactList = getMucConversationList();

                    databaseBackend.updateMembers(getMucConversationList(), conversation.getJid().toString(), conversation.getAccount());

                    setting = true;

                } else if(conversation.getMode() == Conversation.MODE_MULTI){

                    databaseBackend.updateGroupMembers(getMucConversationList(), getSelectedConversation().getJid().toString());
                    setting = false;


                }
        }
            super.onActivityResult(requestCode, resultCode, data);
            mAmData.setActivityName("onActivityResult");

            // Results after the invite block are routed by request code; only the attachment codes
            // depend on RESULT_OK.
            if (resultCode == RESULT_OK) {

                if (requestCode == REQUEST_DECRYPT_PGP) {
                    updateMessages();
                } else if (requestCode == ATTACHMENT_CHOICE_CHOOSE_IMAGE) {
                    // A picked image is attached now if the service is bound, otherwise kept in
                    // mPendingImageUri for onBackendConnected.
                    mPendingImageUri = data.getData();
                    if (xmppConnectionServiceBound) {
                        attachImageToConversation(getSelectedConversation(),
                                mPendingImageUri);
                        mPendingImageUri = null;
                    }
                } else if (requestCode == ATTACHMENT_CHOICE_CHOOSE_FILE
                        || requestCode == ATTACHMENT_CHOICE_RECORD_VOICE) {
                    mPendingFileUri = data.getData();
                    if (xmppConnectionServiceBound) {
                        attachFileToConversation(getSelectedConversation(),
                                mPendingFileUri);
                        mPendingFileUri = null;
                    }


                } else if (requestCode == ATTACHMENT_CHOICE_TAKE_PHOTO) {
                    // The camera writes to mPendingImageUri chosen before launch, so the result
                    // intent carries no data to read.
                    if (mPendingImageUri != null) {
                        if (xmppConnectionServiceBound) {
                            attachImageToConversation(getSelectedConversation(),
                                    mPendingImageUri);
                            mPendingImageUri = null;

                        }

                        Intent intent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(mPendingImageUri);
                        sendBroadcast(intent);

                    }
                }
            } else {
                // A cancelled photo drops the prepared uri.
                if (requestCode == ATTACHMENT_CHOICE_TAKE_PHOTO) {
                    this.mPendingImageUri = null;
                }
            }
        // A successful invite schedules the room work: configure then invite when setting is true,
        // invite only otherwise.
        if (resultCode == RESULT_OK && requestCode == REQUEST_INVITE_TO_CONVERSATION){
            if(setting) {
                settingAndInvite();

            } else {
                onlyInvite();
            }
        }


        if (requestCode==PICK_CONTACT_REQUEST && data!=null){
            String name = null;
            String number = null;
            // Reads the display name and number of the picked phone entry and sends them as one
            // text, for example "Alex\n555-0100".
            Cursor cur = getContentResolver().query(data.getData(),new String[]
                    { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
            cur.moveToFirst();
            name = cur.getString(0);
            number = cur.getString(1);
            cur.close();

            sendMessage(name+"\n"+number,"","","","","","","",0,0);

        }

        if(requestCode ==PICK_MAP_REQUEST){
            if(data!=null){


                // The map result's key becomes the text and "lat,lng" the gps field, for example
                // "37.5,127.0".
                String key = data.getStringExtra("key");
                String lat = data.getStringExtra("lat");
                String lng = data.getStringExtra("lng");

                sendMessage(key,"",lat+","+lng,"","","","","",0,0);
            }
        }


        if(requestCode ==PICK_IMAGE_REQUEST){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;

            if(data != null){
                // Each conversation gets its own folder under Common.ex_storage, created on first
                // use.
                File file_path = new File(Common.ex_storage + conversation.getUuid() + "/");

                if(!file_path.isDirectory()) {
                    file_path.mkdirs();
                }
                String RealPath;
                File f;

                if(DocumentsContract.isDocumentUri(this, data.getData())){
                    // A documents provider has no file path column: its document id leads to MediaStore.
                    RealPath = getImagePath(data.getData());
                    f = new File(RealPath);
                } else if(data.getData().toString().substring(0, 7).equals("content")){
                    f = new File(getRealPathFromUri(MessageActivity.this, data.getData()));
                    RealPath = getRealPathFromUri(MessageActivity.this,data.getData());
                } else {
                    String filePath = Uri.parse(data.getData().toString()).getPath();
                    f = new File(filePath);
                    RealPath = filePath;
                }
                long select_img_size = f.length();
                String select_img_name = f.getName();

                // The whole file is read into memory and Base64-encoded for sendImage.
                byte[] byteArray = convertFileToByteArray(f);
                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                Base64.decode(encoded, Base64.DEFAULT);

                String save_path = Common.ex_storage + conversation.getUuid() + "/" + select_img_name;

                // The extension after the last dot, for example "jpg" from "IMG_1.jpg", is sent
                // with the name, size, data and the per-conversation save path.
                xmppConnectionService.sendImage(xmppConnectionService.getAccounts().get(0), select_img_name, RealPath.substring(RealPath.lastIndexOf(".")+1, RealPath.length()), select_img_size , encoded, MessageActivity.this, save_path, image, conversation.getUuid());

            }
        }
        if (requestCode == PICK_CAMERA_REQUEST) {
            // The capture URI comes from Common.camera_URI, set by showCapture, and is cleared
            // after handling.
            imgUri = Common.camera_URI;
             Bitmap selPhoto = null;

            try {
                AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(imgUri, "r");
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 1;

                String RealPath = imgUri.getPath();

                ExifInterface exif = new ExifInterface(RealPath);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                int exifDegree = exifOrientationToDegrees(exifOrientation);
                Log.d(TAG, exifDegree + "<====ROTATE!!!");

                File f = new File(RealPath);
                long select_img_size = f.length();
                String select_img_name = f.getName();

                // The photo is decoded at full size, turned upright from its EXIF orientation and
                // recompressed as JPEG at quality 100 before encoding.
                selPhoto = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opt);
                afd.close();
                selPhoto = rotate(selPhoto, exifDegree);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                selPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                final byte[] byteArray = baos.toByteArray();
                encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                String save_path = Common.ex_storage + conversation.getUuid() + "/" + select_img_name;
                xmppConnectionService.sendImage(xmppConnectionService.getAccounts().get(0), select_img_name, RealPath.substring(RealPath.lastIndexOf(".") + 1, RealPath.length()), select_img_size, encoded, MessageActivity.this, save_path, image, conversation.getUuid());

                // A downscaled copy is written to the conversation folder; memory and I/O errors
                // are only logged.
                saveBitmap(selPhoto, save_path);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Common.camera_URI = null;
        }

        if(requestCode ==PICK_MOVIE_REQUEST){
            if(data != null){
                File file_path = new File(Common.ex_storage + conversation.getUuid() + "/");

                if(!file_path.isDirectory()) {
                    file_path.mkdirs();
                }
                String RealPath;
                File f;

                if(DocumentsContract.isDocumentUri(this, data.getData())){
                    // As for a picked image: the document id ("video:7") names the MediaStore row.
                    String id = DocumentsContract.getDocumentId(data.getData());
                    // The number after the last colon of the document id selects the row in the
                    // video MediaStore table.
                    RealPath = getRealPathFromUri(MessageActivity.this, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id.substring(id.lastIndexOf(":")+1))));
                    f = new File(RealPath);
                } else if(data.getData().toString().substring(0, 7).equals("content")){
                    f = new File(getRealPathFromUri(MessageActivity.this, data.getData()));
                    RealPath = getRealPathFromUri(MessageActivity.this,data.getData());
                } else {
                    String filePath = Uri.parse(data.getData().toString()).getPath();
                    f = new File(filePath);
                    RealPath = filePath;
                }
                long select_img_size = f.length();
                String select_img_name = f.getName();

                byte[] byteArray = convertFileToByteArray(f);
                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                String save_path = Common.ex_storage + conversation.getUuid() + "/" + select_img_name;

                xmppConnectionService.sendImage(xmppConnectionService.getAccounts().get(0), select_img_name, RealPath.substring(RealPath.lastIndexOf(".")+1, RealPath.length()), select_img_size, encoded, MessageActivity.this, save_path, video, conversation.getUuid());

            }
        }
    }




    /**
     * Maps the three rotation tags to degrees; every other value, including mirrored ones, gives
     * 0.
     */
    public int exifOrientationToDegrees(int exifOrientation)
    {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }
    /**
     * Rotates around the center with filtering; the source is recycled only when a new bitmap was
     * returned.
     */
    public Bitmap rotate(Bitmap bitmap, int degrees)
    {
        if(degrees != 0 && bitmap != null)
        {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try
            {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if(bitmap != converted)
                {
                    bitmap.recycle();
                    bitmap = converted;
                }
            }
            catch(OutOfMemoryError ex)
            {
                // 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환합니다.
            }
        }
        return bitmap;
    }




    public void saveBitmap(Bitmap srcBmp, String path)
    {
        int iWidth;
        int iHeight;
        // A landscape image gets a 540 by 960 box and a portrait one 960 by 540; only width is
        // tested first, and height only when width already fits.
        if(srcBmp.getWidth() > srcBmp.getHeight()) {
            iWidth = 540;
            iHeight = 960;
        } else {
            iWidth = 960;
            iHeight = 540;
        }

        float fWidth = srcBmp.getWidth();
        float fHeight = srcBmp.getHeight();

        if (fWidth > iWidth) {
            // Scales so width equals the limit: 4000x3000 gives mWidth 40, fScale 13.5 and a
            // factor of 0.135, so 540x405; a 3000x4000 portrait becomes 960x1280.
            float mWidth = fWidth / 100;
            float fScale = iWidth / mWidth;
            fWidth *= (fScale / 100);
            fHeight *= (fScale / 100);
        } else if (fHeight > iHeight) {
            float mHeight = fHeight / 100;
            float fScale = iHeight / mHeight;
            fWidth *= (fScale / 100);
            fHeight *= (fScale / 100);
        }
        Bitmap resizedBmp = null;
        try {
            // Saved as JPEG at quality 100; any exception is swallowed.
            resizedBmp = Bitmap.createScaledBitmap(srcBmp, (int)fWidth, (int)fHeight, true);

            FileOutputStream fosObj = new FileOutputStream(path);

            resizedBmp.compress(Bitmap.CompressFormat.JPEG, 100, fosObj);

            fosObj.close();
        } catch (Exception e) {
        }
    }





    /**
     * Reads the whole file in 8 KiB chunks; an I/O error is logged and null is returned.
     */
    public static byte[] convertFileToByteArray(File f) {
        byte[] byteArray = null;
        try {
            InputStream inputStream = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int i = 0;

            while ((i = inputStream.read(b)) != -1)
                bos.write(b, 0, i);
            inputStream.close();

            byteArray = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Resolves a document URI to a file path: the first column of the first row holds the id, the
     * part after the last colon (for example "42" from "image:42") is the image _ID, and its DATA
     * column gives the path.
     */
    public String getImagePath(Uri uri){
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id.lastIndexOf(":")+1);
        cursor.close();

        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return path;
    }
    /**
     * Returns the DATA column of the first row for the URI and closes the cursor even when the
     * lookup throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void showCapture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The capture goes to "tmp_<millis>.jpg" in the external storage root, and the URI is kept
        // in Common.camera_URI for onActivityResult.
        String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
        // 저장할 파일 경로와 파일 명을 정해줍니다.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        Common.camera_URI = mImageCaptureUri;
        startActivityForResult(intent, PICK_CAMERA_REQUEST);
        Log.d(TAG, "URI =-=" + mImageCaptureUri);

    }


    /**
     * Request codes for the camera; PICK_CAMERA_REQUEST routes the photo in onActivityResult.
     */
    static final int PICK_CAMERA_REQUEST = 5;
    static final int PICK_CAMERA_CROP_REQUEST = 6;


    public void showRecord(){
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_VIDEO_QUALITY 1 asks for high-quality video.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, PICK_MOVIE_REQUEST);

    }

    public void onlyInvite(){
        // Runs the invite 1.5 seconds later.
        handler = new Handler();
        handler.postDelayed(irun, 1500);
    }
    public void settingAndInvite(){
        handler = new Handler();
        // Pushes the room configuration after 1 second and invites after 2.5 seconds, so the
        // settings go out before members are added.
        handler.postDelayed(irun2,1000);
        handler.postDelayed(irun,2500);

    }
    Runnable irun = new Runnable() {
        @Override
        public void run() {


            inviteTo();
            handler.removeMessages(0);


        }
    };

    Runnable irun2 = new Runnable() {

        @Override
        public void run() {

            conferenceSetting();
        }
    };

    /**
     * Once the room has a user list, sends the invites, makes contactList owners and asks the
     * service for the owner list.
     */
    public void inviteTo(){
        if(conversation.getMucOptions().getUsers()!=null) {
            Log.d(TAG, "/*/*invites : " + invites);
            inviteUser();
            xmppConnectionService.changeAffiliationsInConference(conversation, MucOptions.Affiliation.NONE, MucOptions.Affiliation.OWNER, contactList);
            xmppConnectionService.getGroupListOwner(conversation);

            handler.removeMessages(0);

        }else{
            inviteTo();
        }
    }

    private void selectPresenceToAttachFile(final int attachmentChoice) {
        selectPresence(getSelectedConversation(), new OnPresenceSelected() {
            @Override
            public void onPresenceSelected() {
                Intent intent = new Intent();
                boolean chooser = false;
                switch (attachmentChoice) {
                    case ATTACHMENT_CHOICE_CHOOSE_IMAGE:
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        chooser = true;
                        
                        break;
                    case ATTACHMENT_CHOICE_TAKE_PHOTO:
                        // The camera target URI is stored before launch because the result carries
                        // no data for it.
                        mPendingImageUri = xmppConnectionService.getFileBackend()
                                .getTakePhotoUri();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPendingImageUri);
                        break;
                    case ATTACHMENT_CHOICE_CHOOSE_FILE:
                        chooser = true;
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        break;
                    case ATTACHMENT_CHOICE_RECORD_VOICE:
                        intent.setAction(
                                MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                        break;
                }
                // Nothing starts when no app can handle the intent; image and file choices go
                // through a chooser.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    if (chooser) {
                        startActivityForResult(
                                Intent.createChooser(intent,
                                        getString(R.string.perform_action_with)),
                                attachmentChoice);
                    } else {
                        startActivityForResult(intent, attachmentChoice);
                    }
                }
            }
        });
    }

    /**
     * Request codes for the contact, map, image and video pickers; they must stay distinct from
     * the camera codes and the attachment constants.
     */
    final static int PICK_CONTACT_REQUEST = 1;
    final static int PICK_MAP_REQUEST = 2;
    static final int PICK_IMAGE_REQUEST = 3;
    static final int PICK_MOVIE_REQUEST = 4;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The home item returns to the main list like the back button; the add item opens the
        // sidebar and hides the keyboard.
        if (item.getItemId() == android.R.id.home) {
        	
        	  Intent intent= new Intent(getApplicationContext(), MessangerMainActivity.class);
              intent.putExtra("noti", true);
              startActivity(intent);
            Log.d(TAG, "start messageactivity**************");
              finish();
              overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
        } else if (item.getItemId() == R.id.action_add) {
            mDrawer.openMenu();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @SuppressLint("InflateParams")
    public void showJoinConferenceDialog() { 
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        String chat_name = "";


        for (int i = 0; i < 8; i++) {
            Random rand = new Random();
            chat_name += Integer.toString(rand.nextInt(10));
        }
        chat_name += Common.pc_group_name;

        final Account account;

        // The room belongs to the current contact's account, or the first stored account when
        // there is no conversation.
        if (conversation != null) {
            account = conversation.getContact().getAccount();
        } else {
            account = databaseBackend.getAccounts().get(0);
        }

        final Jid conferenceJid;
        try {
            Jid.fromString(account.getJid().getLocalpart() + Common.pc_name);
            conferenceJid = Jid.fromString(chat_name);
        } catch (final InvalidJidException e) {
            return;
        }
    
        if (account != null) {

            // A room already bookmarked is left alone; otherwise it is created, joined, switched
            // to and made the current conversation.
            if (!account.hasBookmarkFor(conferenceJid)) {
                final Conversation conversation = xmppConnectionService.findOrCreateConversation(
                        account, conferenceJid, true);
            xmppConnectionService.joinMuc(conversation, true);
            switchToConversation(conversation);
            setConversation(conversation);
            this.conversation = conversation;
            }
        }
    } 

    /**
     * Pushes the room configuration, keeping its current members-only and non-anonymous flags and
     * making it persistent.
     */
    private void conferenceSetting() {

        MucOptions mucOptions = conversation.getMucOptions();
        Log.d(TAG, "selected3 : " + conversation.getJid());
        final String[] options = {getString(R.string.members_only),
                getString(R.string.non_anonymous)};

        final boolean[] values = new boolean[options.length];
        values[0] = mucOptions.membersOnly();
        values[1] = mucOptions.nonanonymous();

        final Bundle option = new Bundle();
        // members-only becomes "1" or "0", and non-anonymous maps to whois "anyone", otherwise
        // "moderators".
        option.putString("muc#roomconfig_membersonly", values[0] ? "1" : "0");
        option.putString("muc#roomconfig_whois",
                values[1] ? "anyone" : "moderators");
        option.putString("muc#roomconfig_persistentroom", "1");

        xmppConnectionService.pushConferenceConfiguration(conversation, option, this);
    }
    
    @Override
    public void onPushSucceeded() {
    }

    @Override
    public void onPushFailed() {
    }

    /**
     * Dispatches clicks from the preview layer, the bottom menu and the six set tabs by view id.
     */
    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            case R.id.emojiPreviewLayer:
                emojiPreviewLayer.setVisibility(View.GONE);
                break;
            case R.id.chat_pad_menu_gps_bottom:
                Intent mapIntent=new Intent(activity, MapActivity.class);
                startActivityForResult(mapIntent,PICK_MAP_REQUEST);

                break;

            case R.id.chat_pad_menu_photo_bottom:
                // Picks an image for PICK_IMAGE_REQUEST and plays the forward slide animation.
                Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                imageIntent.setType("image/*");
                imageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(imageIntent, PICK_IMAGE_REQUEST);
                overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);
                break;

            case R.id.chat_pad_menu_movie_bottom:
                Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                videoIntent.setType("video/*");
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(videoIntent, PICK_MOVIE_REQUEST);
                overridePendingTransition(R.anim.anim_next_in, R.anim.anim_next_out);

                break;

            case R.id.chat_pad_menu_camera_bottom:
                CommonDialog mDialog = null;
                Resources mRes = getResources();

                String[] strings = mRes.getStringArray(R.array.select_picture);

                mDialog = new CommonDialog(mContext);
                String[] items = { strings[0], strings[1] };

                // The list dialog offers two choices: 0 starts photo capture, 1 starts video
                // capture.
                mDialogCallbackListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 = 사진 촬영, 1 = 동영상 촬영
                        if(which==0){

                            showCapture();

                        }else if(which==1){

                            showRecord();

                        }
                    }
                };

                mDialog.showListDialog(null, items, mDialogCallbackListener);
                break;
            case R.id.chat_pad_menu_contact_bottom:
                Intent pickContactIntent= new Intent(Intent.ACTION_PICK);
                pickContactIntent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(pickContactIntent,PICK_CONTACT_REQUEST);
                break;
            // Tab N opens set mNewList[N], so it needs at least N + 1 sets.
            case R.id.emoji_name0:
                emojiPager(mNewList.get(0));
                break;
            case R.id.emoji_name1:
                emojiPager(mNewList.get(1));
                break;
            case R.id.emoji_name2:
                emojiPager(mNewList.get(2));
                break;
            case R.id.emoji_name3:
                emojiPager(mNewList.get(3));
                break;
            case R.id.emoji_name4:
                emojiPager(mNewList.get(4));

                break;
            case R.id.emoji_name5:
                emojiPager(mNewList.get(5));
                break;

        }
    }
    /**
     * Base64 of the last camera photo, written in onActivityResult.
     */
    String encoded;

    private DialogInterface.OnClickListener mDialogCallbackListener;

    /**
     * Unpacks emoji.zip from the external storage root into LocalDataFolder, creating the folder
     * first.
     */
    public void fileUnzip(){

        zipFile = Environment.getExternalStorageDirectory()+"/emoji.zip";

        //Create target location folder if not exist
        File dir = new File(LocalDataFolder);
        if(!dir.exists())
        {
            dir.mkdirs();
            Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
        }

        Decompress d = new Decompress(zipFile, LocalDataFolder, mContext);
        d.unziping();
    }
    /**
     * Builds the tabs as onCreate does after the emoji sets exist, then dismisses the progress
     * dialog from onCreate and deletes the archive.
     */
    public void settingEmoji(){

        mNewList = new ArrayList<String>(Arrays.asList(getTitleList("")));
        for(int j=0; j<mNewList.size();j++){
                    if(mNewList.get(j).equals("__MACOSX")){
                        mNewList.remove(j);
                    }
        }



        for(int j=0; j<mNewList.size();j++){
            Log.d(TAG, mNewList.get(j));
            Ion.with(thumnail[j])
                    .load(LocalDataFolder+mNewList.get(j).toString()+"/thumnail/"+getTitleList(mNewList.get(j).toString()+"/thumnail/")[0]);
        }
        pd.dismiss();
        File file = new File(zipFile);
        file.delete();
        Log.d(TAG, "\n\ndelete??");

    }

    // Copies the bundled emoji.zip from the assets to external storage and unpacks it
    public void fileCopy(){
        // The buffer is sized by available(); the loop writes each read until -1 and then unpacks
        // the copied file.
        AssetManager assetManager = getAssets();
        InputStream is = null;
        File outDir = new File(""+Environment.getExternalStorageDirectory());

        outDir.mkdirs();

        try {
            is = assetManager.open("emoji.zip");
            int size = is.available();

            byte[] buffer = new byte[size];
            File outfile = new File(outDir+"/emoji.zip");
            FileOutputStream fos = new FileOutputStream(outfile);
            for (int c = is.read(buffer); c != -1; c = is.read(buffer))
            {
                fos.write(buffer, 0, c);
            }
            is.close();
            fos.close();

            fileUnzip();
        }catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Prefers gif files, then png files, then any file in the folder
    private String[] getTitleList(String name){
        // Any exception gives null, for example a missing folder, whose listFiles returns null;
        // names follow listFiles order, which the file system decides.
        String[] fileNames = null;

        try{
            FilenameFilter fileFilterGif = new FilenameFilter() {
                public boolean accept(File file, String s) {
                    return s.endsWith("gif");
                }
            }; //gif


            FilenameFilter fileFilterPng = new FilenameFilter() {
                public boolean accept(File file, String s) {
                    return s.endsWith("png");
                }
            }; //png

            File file = new File(LocalDataFolder+name);
            File pngFiles[] = file.listFiles(fileFilterPng);
            File gifFiles[] = file.listFiles(fileFilterGif);

            // The png list is taken only when no gif exists, and all entries only when neither
            // exists.
            if(gifFiles.length == 0){

                if(pngFiles.length == 0){
                    File[] files = file.listFiles();
                    fileNames = new String[files.length];
                    for (int i=0;i<files.length; i++) {
                        fileNames[i] = files[i].getName();
                    }
                }else{
                    File[] files = file.listFiles(fileFilterPng);
                    fileNames = new String[files.length];
                    for (int i=0;i<files.length; i++) {
                        fileNames[i] = files[i].getName();
                    }
                }

            }else{

                File[] files = file.listFiles(fileFilterGif);
                fileNames = new String[files.length];
                for (int i=0;i<files.length; i++) {
                    fileNames[i] = files[i].getName();
                }
            }


        }catch(Exception e){
            fileNames=null;
        }


        return fileNames;
    }





    /**
     * Serves one emoji set with eight emoji per page, and sets pagerName for mPagerListener.
     */
    private class PagerAdapterClass extends PagerAdapter{

        Context mContext = null;
        private LayoutInflater mInflater = null;
        String name = null;
        int count=0;

        public PagerAdapterClass(Context context, String emojiSetName){
            super();
            mContext = context;
            name = emojiSetName;
            pagerName = emojiSetName;

            // 1 to 8 files give 1 page, 9 to 16 give 2, and 17 to 24 give 3; for example 12 files
            // give 2. Any other count leaves count at 0.
            if(getTitleList(name).length<9){
                count = 1;
            } else if(getTitleList(name).length<17 && getTitleList(name).length>8){
                count = 2;
            } else if(getTitleList(name).length<25 && getTitleList(name).length>16){
                count = 3;
            }
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public void finishUpdate(View container) {

        }

        /**
         * Page p shows files 8p to 8p + 7; a short last page fills only the first slots, so 12
         * files put files 8 to 11 into the first four slots of page 1.
         */
        @Override
        public Object instantiateItem(View pager, int position) {
            View v = null;
            v = mInflater.inflate(R.layout.pager_emoji, null);

            v.findViewById(R.id.emoji_01).setOnClickListener(mPagerListener);
            v.findViewById(R.id.emoji_02).setOnClickListener(mPagerListener);
            v.findViewById(R.id.emoji_03).setOnClickListener(mPagerListener);
            v.findViewById(R.id.emoji_04).setOnClickListener(mPagerListener);
            v.findViewById(R.id.emoji_05).setOnClickListener(mPagerListener);
            v.findViewById(R.id.emoji_06).setOnClickListener(mPagerListener);
            v.findViewById(R.id.emoji_07).setOnClickListener(mPagerListener);
            v.findViewById(R.id.emoji_08).setOnClickListener(mPagerListener);
            ImageView emoji_01 = (ImageView)v.findViewById(R.id.emoji_01);
            ImageView emoji_02 = (ImageView)v.findViewById(R.id.emoji_02);
            ImageView emoji_03 = (ImageView)v.findViewById(R.id.emoji_03);
            ImageView emoji_04 = (ImageView)v.findViewById(R.id.emoji_04);
            ImageView emoji_05 = (ImageView)v.findViewById(R.id.emoji_05);
            ImageView emoji_06 = (ImageView)v.findViewById(R.id.emoji_06);
            ImageView emoji_07 = (ImageView)v.findViewById(R.id.emoji_07);
            ImageView emoji_08 = (ImageView)v.findViewById(R.id.emoji_08);


            ImageView[] iv = new ImageView[]{emoji_01, emoji_02, emoji_03, emoji_04, emoji_05, emoji_06, emoji_07, emoji_08,};

            if(position == 0){

                if(getTitleList(name).length>=8){
                    for(int i=0; i < 8; i++){
                        Ion.with(iv[i])
                                .load(LocalDataFolder+name+"/"+getTitleList(name)[i]);
                    }

                }else{

                    for(int i=0; i < getTitleList(name).length; i++){
                        Ion.with(iv[i])
                                .load(LocalDataFolder+name+"/"+getTitleList(name)[i]);
                    }
                }
            } else if(position == 1){
                if(getTitleList(name).length>=16){
                    for(int i=0; i < 8; i++){

                        Ion.with(iv[i])
                                .load(LocalDataFolder+name+"/"+getTitleList(name)[i+8]);
                    }
                }else{
                    for(int i=0; i < getTitleList(name).length-8; i++){
                        Ion.with(iv[i])
                                .load(LocalDataFolder+name+"/"+getTitleList(name)[i+8]);
                    }
                }

            } else if(position == 2){
                if(getTitleList(name).length>=24){
                    for(int i=0; i < 8; i++){
                        Ion.with(iv[i])
                                .load(LocalDataFolder+name+"/"+getTitleList(name)[i+16]);
                    }
                }else{
                    for(int i=0; i < getTitleList(name).length-16; i++){
                        Ion.with(iv[i])
                                .load(LocalDataFolder+name+"/"+getTitleList(name)[i+16]);
                    }
                }
            }

            ((ViewPager)pager).addView(v, 0);

            return v;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager)pager).removeView((View)view);

        }

        @Override
        public boolean isViewFromObject(View pager, Object object) {

            return pager == object;
        }

        @Override
        public void startUpdate(View view) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * No pager state is saved.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Shows the tapped slot in the preview layer and records its name for the send button; slot k
     * maps to pagerPosition * 8 + k, so page 1, slot 3 is file 11, and an empty slot hides the
     * preview again.
     */
    private View.OnClickListener mPagerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            emojiPreviewLayer.setVisibility(View.VISIBLE);
            switch (v.getId()) {
                case R.id.emoji_01:

                    Ion.with(emojiPreview)
                            .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+0]);
                    EmojiSendName = getTitleList(pagerName)[pagerPosition*8+0];
                    Log.d(TAG, EmojiSendName);
                    break;

                case R.id.emoji_02:
                    if(pagerPosition*8+1<getTitleList(pagerName).length){

                        Ion.with(emojiPreview)
                                .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+1]);
                        EmojiSendName = getTitleList(pagerName)[pagerPosition*8+1];
                    } else {
                        emojiPreviewLayer.setVisibility(View.GONE);
                    }
                    break;
                case R.id.emoji_03:
                    if(pagerPosition*8+2<getTitleList(pagerName).length){
                        Ion.with(emojiPreview)
                                .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+2]);
                        EmojiSendName = getTitleList(pagerName)[pagerPosition*8+2];
                    } else {
                        emojiPreviewLayer.setVisibility(View.GONE);
                    }
                    break;
                case R.id.emoji_04:
                    if(pagerPosition*8+3<getTitleList(pagerName).length){
                        Ion.with(emojiPreview)
                                .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+3]);
                        EmojiSendName = getTitleList(pagerName)[pagerPosition*8+3];
                    } else {
                        emojiPreviewLayer.setVisibility(View.GONE);
                    }
                    break;

                case R.id.emoji_05:
                    if(pagerPosition*8+4<getTitleList(pagerName).length){
                        Ion.with(emojiPreview)
                                .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+4]);
                        EmojiSendName = getTitleList(pagerName)[pagerPosition*8+4];
                    } else {
                        emojiPreviewLayer.setVisibility(View.GONE);
                    }
                    break;
                case R.id.emoji_06:
                    if(pagerPosition*8+5<getTitleList(pagerName).length){
                        Ion.with(emojiPreview)
                                .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+5]);
                        EmojiSendName = getTitleList(pagerName)[pagerPosition*8+5];
                    } else {
                        emojiPreviewLayer.setVisibility(View.GONE);
                    }
                    break;

                case R.id.emoji_07:
                    if(pagerPosition*8+6<getTitleList(pagerName).length){
                        Ion.with(emojiPreview)
                                .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+6]);
                        EmojiSendName = getTitleList(pagerName)[pagerPosition*8+6];
                    } else {
                        emojiPreviewLayer.setVisibility(View.GONE);
                    }
                    break;

                case R.id.emoji_08:
                    if(pagerPosition*8+7<getTitleList(pagerName).length){
                        Ion.with(emojiPreview)
                                .load(LocalDataFolder+pagerName+"/"+getTitleList(pagerName)[pagerPosition*8+7]);
                        EmojiSendName = getTitleList(pagerName)[pagerPosition*8+7];
                    } else {
                        emojiPreviewLayer.setVisibility(View.GONE);
                    }
                    break;

            }
        }
    };


    /**
     * Type strings passed as the file type: emoji through sendMessage, image and video through
     * sendImage.
     */
    public String emoji = "emoji";

    public String image = "image";
    public String video = "video";
    /**
     * URI of the pending camera capture, also copied to Common.camera_URI.
     */
    public Uri mImageCaptureUri= null;


    /**
     * Member list in the sidebar, bound in onCreate.
     */
    private ListView talklist;


}
