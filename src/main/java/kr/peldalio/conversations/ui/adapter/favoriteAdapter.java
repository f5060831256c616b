/*
 * Feeds a list view of favorites that mixes favorite contacts and favorite conversations, choosing
 * the row kind from each item's user status. getView inflates one layout that holds both a contact
 * row and a conversation row and shows only one of them. Conversation rows find their Conversation
 * through getPosition, then build a title, member count and up to four member avatars from the
 * contacts that DatabaseBackend loads in the constructor. Favorites are stored through AmData as
 * three string lists: contacts, conversations, and the combined order. The delete buttons drop one
 * jid from these lists and from the adapter's list, while insert rewrites all three lists from the
 * current order after a move.
 */
package kr.peldalio.conversations.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.FriendList;
import kr.peldalio.conversations.ui.XmppActivity;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

public class favoriteAdapter extends BaseAdapter {

    private final String TAG = getClass().getSimpleName();
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Backing list for every row; the constructor, setItem and setResultList store the caller's
     * list reference itself, so the deletes and moves made here also change the caller's list.
     */
    ArrayList<ListItem> mList;
    XmppConnectionService mXmppConnectionService;
    /**
     * Read on every bind; setEdit does not call notifyDataSetChanged, so rows already on screen
     * show a new value only after they are bound again.
     */
    boolean edit = false;
    Resources res;
    DatabaseBackend databaseBackend;
    /**
     * Indexed by the position that getPosition returns, so its order must not change between that
     * lookup and the get that follows it.
     */
    List<Conversation> conversationList;
    /**
     * Read once in the constructor and not reloaded by this class; setInviteContact and
     * setGroupAvatar both search this list.
     */
    List<Contact> contacts;
    Conversation conversation;
    /**
     * Public scratch values that each conversation row overwrites while it is bound, so they hold
     * whatever the most recently bound conversation row left in them.
     */
    public int conversationPosition = 0;
    public String titleName;
    AmData mAmData;
    LinearLayout friendlist_list;
    LinearLayout talklist_list;
    XmppActivity activity;
    /**
     * Filled from AmData during a bind or in insert; the delete listeners change these same lists
     * and then write them back.
     */
    ArrayList<String> favorite_check, favoriteList, favoriteConversation_check;

    /**
     * The activity must not be null, because conversation rows load their strings and drawables
     * through it; list must not be null either, since its size is logged at once.
     */
    public favoriteAdapter(Context context, ArrayList<ListItem> list, List<Conversation> clist, XmppConnectionService service,
                           XmppActivity activity) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
        mXmppConnectionService = service;
        res = context.getResources();
        Log.d("", "mList=" + list.size());
        databaseBackend = DatabaseBackend.getInstance(context);
        conversationList = clist;
        contacts = databaseBackend.getContacts();
        mAmData = AmData.getInstance(context);
        this.activity = activity;
    }

    public void setItem(ArrayList<ListItem> mList) {
        this.mList = mList;
    }

    public void setEdit(boolean mEdit) {
        this.edit = mEdit;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ListItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an item's id changes after a move or a removal.
        return position;
    }

    public ArrayList<ListItem> getList() {
        return mList;
    }

    /**
     * Same effect as setItem; neither method notifies the view, so the caller must call
     * notifyDataSetChanged.
     */
    public void setResultList(ArrayList<ListItem> list) {
        mList = list;
    }

    /**
     * Recycled views keep whatever state the last bind gave them. So each branch sets the
     * visibility of both row sections, and of the edit and delete controls, before it fills in
     * content.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.friend_list_favorite_xml, parent, false);
        }

        friendlist_list = (LinearLayout) view.findViewById(R.id.friendlist_list);
        talklist_list = (LinearLayout) view.findViewById(R.id.talklist_list);

        // a user status of "-1" marks a favorite conversation rather than a contact
        if (mList.get(position).getUserStatus() != null && mList.get(position).getUserStatus().equals("-1")) {
            friendlist_list.setVisibility(View.GONE);
            talklist_list.setVisibility(View.VISIBLE);

            CircleImageView m_picture = (CircleImageView) view.findViewById(R.id.talk_list_picture);
            TextView m_title = (TextView) view.findViewById(R.id.talk_list_name);
            TextView m_peoplenum = (TextView) view.findViewById(R.id.talk_list_people_num);
            RelativeLayout talk_list_people_num_layer = (RelativeLayout) view.findViewById(R.id.talk_list_people_num_layer);
            ImageView chat_list_delete_talk = (ImageView) view.findViewById(R.id.chat_list_delete_talk);
            ImageView friend_list_edit_handle_talk = (ImageView) view.findViewById(R.id.friend_list_edit_handle_talk);

            LinearLayout three_man = (LinearLayout) view.findViewById(R.id.three_man);
            ImageView three_1 = (ImageView) view.findViewById(R.id.three_1);
            ImageView three_2 = (ImageView) view.findViewById(R.id.three_2);

            LinearLayout four_man = (LinearLayout) view.findViewById(R.id.four_man);
            ImageView four_1 = (ImageView) view.findViewById(R.id.four_1);
            ImageView four_2 = (ImageView) view.findViewById(R.id.four_2);
            ImageView four_3 = (ImageView) view.findViewById(R.id.four_3);

            LinearLayout five_man = (LinearLayout) view.findViewById(R.id.five_man);
            ImageView five_1 = (ImageView) view.findViewById(R.id.five_1);
            ImageView five_2 = (ImageView) view.findViewById(R.id.five_2);
            ImageView five_3 = (ImageView) view.findViewById(R.id.five_3);
            ImageView five_4 = (ImageView) view.findViewById(R.id.five_4);

            favoriteConversation_check = mAmData.getFavoriteConversation();

            if (edit) {
                chat_list_delete_talk.setVisibility(View.VISIBLE);
            } else {
                chat_list_delete_talk.setVisibility(View.GONE);
            }

            // The item's jid is compared as a string with each conversation's uuid, so for
            // conversation rows the jid holds a conversation uuid and not a user address.
            conversationPosition = getPosition(mList.get(position).getJid());
            conversation = conversationList.get(conversationPosition);

            // Single chats use the conversation's own name and hide the member count and every
            // composite avatar layout.
            if (conversation.getMode() == Conversation.MODE_SINGLE) {
                if (conversation.getName() != null) {
                    titleName = conversation.getName();

                    m_title.setText(titleName);

                    talk_list_people_num_layer.setVisibility(View.GONE);
                    three_man.setVisibility(View.GONE);
                    four_man.setVisibility(View.GONE);
                    five_man.setVisibility(View.GONE);

                }
            } else {

                // Members are stored as one string of member jids joined by '|', keyed by the room
                // jid.
                String members =   databaseBackend.getRoomMembers(conversationList.get(conversationPosition).getJid().toString());
                // All three composite layouts start hidden, so a group with fewer than three
                // members shows none of them.
                three_man.setVisibility(View.GONE);
                four_man.setVisibility(View.GONE);
                five_man.setVisibility(View.GONE);

                // With no stored members the title falls back to the group_name string and the
                // count shows 1.
                if(members == null || members.isEmpty() || members.equals(null)) {
                    titleName = activity.getResources().getString(R.string.group_name);
                    m_title.setText(titleName);
                    m_peoplenum.setText(Integer.toString(1));
                }else{

                    // The character class makes '|' a literal character rather than regex
                    // alternation, so "A|B|C" splits into three entries.
                    String[] memberJids = members.split("[|]");

                    titleName = setInviteContact(memberJids);

                    m_title.setText(titleName);

                    // The count is the number of split entries, so members with no matching
                    // contact still count even though setInviteContact leaves their names out of
                    // the title.
                    m_peoplenum.setText(Integer.toString(memberJids.length));

                    // The layout depends on the member count: 3 members use three_man with the
                    // first two avatars, 4 use four_man with the first three, and more than 4 use
                    // five_man with the first four.
                    if (memberJids.length == 3) {
                        three_man.setVisibility(View.VISIBLE);
                        four_man.setVisibility(View.GONE);
                        five_man.setVisibility(View.GONE);

                        // setGroupAvatar returns Base64 image data. An empty string, the text
                        // "null" or null each fall back to blank_profile; otherwise the data is
                        // decoded to bytes and then to a bitmap.
                        if (!"".equals(setGroupAvatar(memberJids[0])) && !"null".equals(setGroupAvatar(memberJids[0])) && setGroupAvatar(memberJids[0]) != null) {

                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[0]), Base64.DEFAULT);
                            three_1.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            three_1.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }

                        if (!"".equals(setGroupAvatar(memberJids[1])) && !"null".equals(setGroupAvatar(memberJids[1])) && setGroupAvatar(memberJids[1]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[1]), Base64.DEFAULT);
                            three_2.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            three_2.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }
                    } else if (memberJids.length == 4) {

                        three_man.setVisibility(View.GONE);
                        four_man.setVisibility(View.VISIBLE);
                        five_man.setVisibility(View.GONE);

                        if (!"".equals(setGroupAvatar(memberJids[0])) && !"null".equals(setGroupAvatar(memberJids[0])) && setGroupAvatar(memberJids[0]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[0]), Base64.DEFAULT);
                            four_1.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            four_1.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }

                        if (!"".equals(setGroupAvatar(memberJids[1])) && !"null".equals(setGroupAvatar(memberJids[1])) && setGroupAvatar(memberJids[1]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[1]), Base64.DEFAULT);
                            four_2.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            four_2.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }

                        if (!"".equals(setGroupAvatar(memberJids[2])) && !"null".equals(setGroupAvatar(memberJids[2])) && setGroupAvatar(memberJids[2]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[2]), Base64.DEFAULT);

                            four_3.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            four_3.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));

                        }

                    } else if (memberJids.length > 4) {

                        three_man.setVisibility(View.GONE);
                        four_man.setVisibility(View.GONE);
                        five_man.setVisibility(View.VISIBLE);

                        if (!"".equals(setGroupAvatar(memberJids[0])) && !"null".equals(setGroupAvatar(memberJids[0])) && setGroupAvatar(memberJids[0]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[0]), Base64.DEFAULT);
                            five_1.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            five_1.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }

                        if (!"".equals(setGroupAvatar(memberJids[1])) && !"null".equals(setGroupAvatar(memberJids[1])) && setGroupAvatar(memberJids[1]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[1]), Base64.DEFAULT);
                            five_2.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            five_2.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }

                        if (!"".equals(setGroupAvatar(memberJids[2])) && !"null".equals(setGroupAvatar(memberJids[2])) && setGroupAvatar(memberJids[2]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[2]), Base64.DEFAULT);
                            five_3.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            five_3.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }
                        if (!"".equals(setGroupAvatar(memberJids[3])) && !"null".equals(setGroupAvatar(memberJids[3])) && setGroupAvatar(memberJids[3]) != null) {
                            byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[3]), Base64.DEFAULT);
                            five_4.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else {
                            five_4.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                        }
                    }
                }

                // Every group conversation shows the member count, including the fallback case
                // with no stored members.
                talk_list_people_num_layer.setVisibility(View.VISIBLE);

                // Each bind writes the computed title back to the database and onto the
                // conversation, so group names follow the current contact names.
                databaseBackend.updateGroupName(titleName, conversation.getJid().toString());
                conversation.setName(titleName);


            }

            // A single chat shows its contact's avatar. A group gets blank_profile, but only when
            // the conversation's contact has a usable name; otherwise the picture keeps the image
            // it already had.
            if (conversation.getMode() == Conversation.MODE_SINGLE) {
                if (!"".equals(conversation.getContact().getAvatar()) && !"null".equals(conversation.getContact().getAvatar()) && conversation.getContact().getAvatar() != null) {
                    byte[] imageAsBytes = Base64.decode(conversation.getContact().getAvatar(), Base64.DEFAULT);
                    m_picture.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                } else {
                    if (!"".equals(conversation.getContact().getName()) && !"null".equals(conversation.getContact().getName()) && conversation.getContact().getName() != null) {
                        m_picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                    }
                }
            } else {

                if (!"".equals(conversation.getContact().getName()) && !"null".equals(conversation.getContact().getName()) && conversation.getContact().getName() != null) {
                    m_picture.setImageDrawable(activity.getResources().getDrawable(R.drawable.blank_profile));
                }
            }

            // Edit mode shows the drag handle and the delete button together; normal mode hides
            // both.
            if (edit) {
                friend_list_edit_handle_talk.setVisibility(View.VISIBLE);
                chat_list_delete_talk.setVisibility(View.VISIBLE);
            } else {
                friend_list_edit_handle_talk.setVisibility(View.GONE);
                chat_list_delete_talk.setVisibility(View.GONE);
            }

            favoriteConversation_check = mAmData.getFavoriteConversation();

            favoriteList = mAmData.getFavoriteList();

            // The listener captures this bind's position and the lists read from AmData just
            // above. A click drops every matching jid string from the conversation list and the
            // combined list, saves both, removes the row, and refreshes the view.
            chat_list_delete_talk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (int i = 0; i < favoriteConversation_check.size(); i++) {
                        if (favoriteConversation_check.get(i).equals(mList.get(position).getJid().toString())) {
                            Log.d(TAG, "get favorite num : " + i);
                            favoriteConversation_check.remove(i);
                        }

                    }

                    for (int i = 0; i < favoriteList.size(); i++) {
                        if (favoriteList.get(i).equals(mList.get(position).getJid().toString())) {
                            favoriteList.remove(i);
                        }
                    }

                    mAmData.setFavoriteConversation(favoriteConversation_check);

                    mAmData.setFavoriteList(favoriteList);

                    // An int argument calls List.remove(int), which removes by index, unlike
                    // remove(ListItem) further down, which removes by equality.
                    mList.remove(position);
                    notifyDataSetChanged();

                    // Passes the remaining favorite count as a string, for example "4" after
                    // deleting one of five rows.
                    FriendList.setNoti(mList.size() + "");
                }

            });

        } else {
            friendlist_list.setVisibility(View.VISIBLE);
            talklist_list.setVisibility(View.GONE);

            ImageView ivUserImage = (ImageView) view.findViewById(R.id.friend_list_picture);
            TextView tvUser = (TextView) view.findViewById(R.id.frined_list_name);
            TextView frined_list_statusMessage = (TextView) view.findViewById(R.id.frined_list_statusMessage);
            TextView frined_list_status = (TextView) view.findViewById(R.id.frined_list_status);
            LinearLayout line_bottom = (LinearLayout) view.findViewById(R.id.line_bottom);
            LinearLayout select_linear = (LinearLayout) view.findViewById(R.id.select_linear);
            ImageView friend_list_edit_handle = (ImageView) view.findViewById(R.id.friend_list_edit_handle);
            ImageView chat_list_delete = (ImageView) view.findViewById(R.id.chat_list_delete);


            tvUser.setText(mList.get(position).getName());

            // The second line of a contact row reads "position | team", taken from the item's
            // position and team fields.
            frined_list_status.setText(mList.get(position).getPosition() + " | " + mList.get(position).getTeam());


            String status = "";

            // Status codes: "1" and "2" each set a fixed label, with the chat_status_rest and
            // chat_status_vacation colors respectively; "0", any other value, null, "" and "null"
            // leave the message empty.
            if (mList.get(position).getUserStatus() != null && !"null".equals(mList.get(position).getUserStatus()) && !"".equals(mList.get(position).getUserStatus())) {

                if (mList.get(position).getUserStatus().equals("0")) {
                    status = "";

                } else if (mList.get(position).getUserStatus().equals("1")) {
                    status = "회의중";

                    frined_list_statusMessage.setTextColor(mContext.getResources().getColor(R.color.chat_status_rest));

                } else if (mList.get(position).getUserStatus().equals("2")) {
                    status = "휴가중";

                    frined_list_statusMessage.setTextColor(mContext.getResources().getColor(R.color.chat_status_vacation));
                } else {
                    status = "";
                }
            }

            frined_list_statusMessage.setText(status);


            // The contact avatar is Base64 image data that is decoded to a bitmap; an empty
            // string, "null" or null shows blank_profile instead.
            if (!"".equals(mList.get(position).getAvatar()) && !"null".equals(mList.get(position).getAvatar()) && mList.get(position).getAvatar() != null) {
                if (!"".equals(mList.get(position).getAvatar()) && !"null".equals(mList.get(position).getAvatar()) && mList.get(position).getAvatar() != null) {
                    byte[] imageAsBytes = Base64.decode(mList.get(position).getAvatar(), Base64.DEFAULT);
                    ivUserImage.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                } else {
                    ivUserImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blank_profile));
                }
            } else {
                ivUserImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blank_profile));
            }

            // In edit mode the status message is hidden while the handle and delete button are
            // shown; normal mode reverses all three.
            if (edit) {
                friend_list_edit_handle.setVisibility(View.VISIBLE);
                frined_list_statusMessage.setVisibility(View.GONE);
                chat_list_delete.setVisibility(View.VISIBLE);
            } else {
                friend_list_edit_handle.setVisibility(View.GONE);
                frined_list_statusMessage.setVisibility(View.VISIBLE);
                chat_list_delete.setVisibility(View.GONE);

            }

            favorite_check = mAmData.getFavorite();

            favoriteList = mAmData.getFavoriteList();

            // Works like the conversation delete, but uses the contact favorite list, stored
            // through setFavorite, together with the combined list.
            chat_list_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (int i = 0; i < favorite_check.size(); i++) {
                        if (favorite_check.get(i).equals(mList.get(position).getJid().toString())) {
                            favorite_check.remove(i);
                        }

                    }

                    for (int i = 0; i < favoriteList.size(); i++) {
                        if (favoriteList.get(i).equals(mList.get(position).getJid().toString())) {
                            favoriteList.remove(i);
                        }
                    }

                    mAmData.setFavorite(favorite_check);

                    mAmData.setFavoriteList(favoriteList);

                    mList.remove(position);

                    notifyDataSetChanged();

                    FriendList.setNoti(mList.size() + "");
                }

            });
        }
        return view;
    }

    /**
     * Only changes the in-memory list; it neither notifies the view nor updates AmData.
     */
    public void remove(ListItem object) {
        mList.remove(object);

    }

    /**
     * Moves an item to index and then rebuilds the stored order. The index applies to the list
     * after the removal: moving A to 2 in [A, B, C] first gives [B, C] and then [B, C, A].
     */
    public void insert(ListItem object, int index) {

        mList.remove(object);

        mList.add(index, object);

        AmData mAmData = AmData.getInstance(mContext.getApplicationContext());

        favorite_check = mAmData.getFavorite();
        favoriteConversation_check = mAmData.getFavoriteConversation();
        favoriteList = mAmData.getFavoriteList();

        // The three stored lists are cleared and refilled from mList, so after any move they match
        // the adapter's order exactly.
        favorite_check.clear();
        favoriteConversation_check.clear();
        favoriteList.clear();

        // Example: for [C1, G1, C2], where G1 is a conversation, favorite becomes [C1, C2],
        // favoriteConversation [G1] and favoriteList [C1, G1, C2]. The setters run once per item,
        // so an empty mList calls none of them.
        for (int i = 0; i < mList.size(); i++) {
            Log.d(TAG, "size ==" + mList.size());
            if (mList.get(i).getUserStatus() != null && mList.get(i).getUserStatus().equals("-1")) {
                favoriteConversation_check.add(mList.get(i).getJid().toString());
                Log.d(TAG, "size00 ==" + mList.get(i).getJid().toString());

                mAmData.setFavoriteConversation(favoriteConversation_check);
            } else {
                favorite_check.add(mList.get(i).getJid().toString());
                Log.d(TAG, "size11 ==" + mList.get(i).getJid().toString());

                mAmData.setFavorite(favorite_check);
            }

            favoriteList.add(mList.get(i).getJid().toString());

            mAmData.setFavoriteList(favoriteList);
        }

        notifyDataSetChanged();
    }



    /**
     * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". Every Java platform must
     * support UTF-8, so the catch is not expected to run, and rtnURL would stay null only if it
     * did.
     */
    public static String getURLEncode(String str) {

        String rtnURL = null;

        try {

            rtnURL = URLEncoder.encode(str, "utf-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

        }

        return rtnURL;

    }

    /**
     * Reverses getURLEncode after first turning HTML entities and tags back into plain characters.
     */
    public static String getURLDecode(String str) {

        String rtnURL = null;
        try {

            // The entity replacements run in this order, with "&amp;" first. So "&amp;lt;" becomes
            // "&lt;" and then "<". The markup tags then become line breaks before URL decoding,
            // which turns "+" into a space and %XX sequences into UTF-8 characters. A null input
            // comes back as "" from ReplaceString.
            str = ReplaceString(str, "&amp;", "&");

            str = ReplaceString(str, "&quot;", "\"");

            str = ReplaceString(str, "&apos;", "'");

            str = ReplaceString(str, "&lt;", "<");

            str = ReplaceString(str, "&gt;", ">");

            // "<br>" becomes a lone carriage return, not "\r\n", and "<p>" becomes a lone newline.
            str = ReplaceString(str, "<br>", "\r");

            str = ReplaceString(str, "<p>", "\n");

            // URLDecoder throws IllegalArgumentException on a malformed % escape such as "%G1";
            // only UnsupportedEncodingException is caught here, so that exception reaches the
            // caller.
            rtnURL = URLDecoder.decode(str, "utf-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return rtnURL;
    }

    public static String ReplaceString(String expression, String

            pattern, String replace) {
        // Null and empty input both yield "". Matches are replaced left to right without overlap.
        // For example, ("a&amp;b", "&amp;", "&") gives "a&b".
        if (expression == null || expression.equals("")) return "";

        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();
        // The pattern must be non-empty: with an empty pattern indexOf keeps returning s and s
        // never advances, so the loop never ends.
        while ((e = expression.indexOf(pattern, s)) >= 0) {
            result.append(expression.substring(s, e));
            result.append(replace);
            s = e + pattern.length();
        }

        // Appends the text after the last match, or the whole input when nothing matched.
        result.append(expression.substring(s));
        return result.toString();
    }

    /**
     * Builds a group title from the display names of the members that match a contact. Names
     * follow the order of the contacts list, not the member order: with members [A, B, C] and
     * contacts ordered C, A, the title is "C's name, A's name", and B is left out.
     */
    public String setInviteContact(String[] memberJids) {

        List<Jid> jidList = new ArrayList<Jid>();

        List<String> names = new ArrayList<String>();
        String titleName = "";
        try {
            // If any member string fails to parse, InvalidJidException skips every later step, and
            // the method returns "" because names are joined only after this loop.
            for (int i = 0; i < memberJids.length; i++) {
                jidList.add(Jid.fromString(memberJids[i]));
                Log.d(TAG, "get : " + jidList.get(i));
            }

            for (int i = 0; i < contacts.size(); i++) {

                for (int j = 0; j < jidList.size(); j++) {
                    if (contacts.get(i).getJid().equals(jidList.get(j))) {
                        Log.d(TAG, contacts.get(i).getName().toString());
                        names.add(contacts.get(i).getName());
                    }
                }
            }
            // Adds ", " after every name but the last, so a single match yields just that name and
            // no match yields "".
            for (int i = 0; i < names.size(); i++) {
                if (names.size() - 1 == i) {
                    titleName += names.get(i);
                } else {
                    titleName += names.get(i) + ", ";
                }


            }
        } catch (InvalidJidException e) {

        }

        return titleName;

    }

    /**
     * Returns the avatar of the first contact whose jid string equals memberJid, or "" when none
     * matches; a matching contact whose avatar is null makes the result null.
     */
    public String setGroupAvatar(String memberJid) {
        String avatar = "";
        try {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getJid().toString().equals(memberJid)) {
                    avatar = contacts.get(i).getAvatar();
                    break;
                }
            }
        } catch (Exception e) {
            return avatar;
        }
        return avatar;
    }

    /**
     * Returns the index of the first conversation whose uuid string equals the jid string, and 0
     * when none matches.
     */
    public int getPosition(Jid jid) {

        for (int i = 0; i < conversationList.size(); i++) {
            if (conversationList.get(i).getUuid().toString().equals(jid.toString())) {
                Log.d(TAG, "conversationposition : " + i + "   " + jid);
                return i;
            }
        }
        return 0;
    }
}
