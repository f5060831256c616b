/*
 * Shows the locally stored contacts as an expandable, multi-select list so the user can pick
 * people to invite into a group conversation, and returns the picked JIDs to the caller. onStart
 * builds the candidate list from the database according to the "members" or "member" intent
 * extras. profile() then cuts it into section headers and child lists, by first letter or by a
 * fixed group order, and adapter() binds them to the ExpandableListView. Taps update booleanArray,
 * invites and invitesBoolean, where the last two must stay aligned by index; tapping an item in
 * the horizontal strip of invites unchecks it again. Searching, by button or by typing, filters
 * the candidates, clears every check and rebuilds the sections.
 */
package kr.peldalio.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.adapter.HorizontalListAdapter;
import kr.peldalio.conversations.ui.adapter.UserInviteAdapter;
import kr.peldalio.conversations.utils.HorizontalListView;

public class UserInviteActivity extends XmppActivity {
    /**
     * Log tag taken from the runtime class's simple name.
     */
    private final String TAG = getClass().getSimpleName();
    public ExpandableListView m_listView = null;
    private UserInviteAdapter mUserListAdapter = null;
    /**
     * Section header labels; mGroupList.get(i) heads the children in mChildList.get(i), so both
     * lists always grow together.
     */
    private ArrayList<String> mGroupList = null;
    private ArrayList<ArrayList<ListItem>> mChildList = null;
    /**
     * The section currently being filled while profile() walks the sorted list; it is added to
     * mChildList when the section closes.
     */
    private ArrayList<ListItem> mChildListContent = null;

    private boolean mHideOfflineContacts = false;
    public boolean xmppConnectionServiceBound = false;

    /**
     * Candidate contacts after excluding the own account, existing members and current invites;
     * searches filter from this list, and name mode sorts it in place.
     */
    private List<ListItem> contacts = new ArrayList<>();

    private DatabaseBackend databaseBackend;
    /**
     * Only the first account is used, as the user's own identity: its localpart plus
     * Common.pc_name forms the own JID string compared against contact JIDs.
     */
    private List<Account> accounts;
    /**
     * Raw database rows; onStart reloads them, and each search overwrites them with the search
     * result, which profile() then uses to look up the own group.
     */
    private List<Contact> contact;

    /**
     * member is the one-to-one partner's JID or the literal "abcd", members holds the current
     * group members' JIDs joined by "|", and mygroup is the own contact's group as found by
     * profile().
     */
    String member;
    String members;
    String mygroup;
    ArrayList<String> myelements;

    private ImageView back_btn;
    private TextView complete_btn;
    private TextView invite_title;
    private LinearLayout horizontalview_layout;
    private LinearLayout horizontalview_name_linear;
    private RelativeLayout horizontalview_relative;
    private LinearLayout horizontalview_layer;
    private ImageView horizontalview_avatar;
    private TextView horizontalview_name;
    private HorizontalListView horizontalview;
    private HorizontalListAdapter horizontalListAdapter;
    private ImageView invite_list_delete;
    private EditText find_invite_friends;
    ImageView search_btn;
    /**
     * Selected contacts, in the order they were picked; the horizontal strip shows this list and
     * the complete button returns it.
     */
    public List<ListItem> invites = new ArrayList<>();
    /**
     * One {groupPosition, childPosition} pair per invite at the same index, so a strip position
     * can be mapped back to a list row; the partner preselected in onStart gets {-99, -99}.
     */
    public List<Integer[]> invitesBoolean = new ArrayList<>();
    /**
     * Check state per section and child, sized by profile(); entries start as null, which counts
     * as unchecked.
     */
    private Boolean[][] booleanArray;
    private int mFriendNum = 0;
    /**
     * True only when the screen is opened from a one-to-one chat with a partner JID; it selects
     * the HorizontalListAdapter constructor that takes the false flag.
     */
    public Boolean oneToGroup;
    TextView friend_list_sort_name;
    TextView friend_list_sort_group;
    View friend_actionbar;
    TextView p_num;
    ImageView menu_btn;
    PopupWindow popup;
    private AmData mAmData;
    private List<String> favorite;
    private List<ListItem> contactsGroup = new ArrayList<>();
    /**
     * Read from AmData in onStart; any value other than 1 takes the group path in profile().
     */
    int sort_mode = 0; //0 = 그룹별,  1 = 가나다 순
    /**
     * The list currently shown: it is the same object as contacts after onStart and the filtered
     * list after a search, and the strip click handler looks up invites in it.
     */
    public List<ListItem> listContact;
    private String[] sections;
    HashMap<String, Integer> alphaIndexer;
    public XmppConnectionService xmppConnectionService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        getActionBar().hide();
        // The keyboard stays hidden when the screen opens, so the search field does not take focus
        // right away.
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        horizontalview = (HorizontalListView) findViewById(R.id.horizontalview);
        horizontalview_avatar = (ImageView) findViewById(R.id.horizontalview_avatar);
        horizontalview_name = (TextView) findViewById(R.id.horizontalview_name);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        complete_btn = (TextView) findViewById(R.id.complete_btn);
        invite_title = (TextView) findViewById(R.id.invite_title);
        horizontalview_layout = (LinearLayout) findViewById(R.id.horizontalview_layout);
        horizontalview_name_linear = (LinearLayout) findViewById(R.id.horizontalview_name_linear);
        horizontalview_relative = (RelativeLayout) findViewById(R.id.horizontalview_relative);
        invite_list_delete = (ImageView) findViewById(R.id.invite_list_delete);
        search_btn =  (ImageView) findViewById(R.id.search_btn);
        find_invite_friends =  (EditText) findViewById(R.id.find_invite_friends);
        horizontalview_layer = (LinearLayout) findViewById(R.id.horizontalview_layer);

        // accounts is loaded once here and kept for the activity's life, while contact is reloaded
        // in onStart.
        this.databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
        accounts = databaseBackend.getAccounts();
        contact = databaseBackend.getContacts();
        listContact = new ArrayList<>();
        // textWatcher is an instance field initialised during construction, so it is already set
        // when onCreate registers it.
        find_invite_friends.addTextChangedListener(textWatcher);

        mFriendNum = contact.size();
    }

    /**
     * Ignores mode and reads the sort_mode field instead. It resets the section lists, sorts (name
     * mode) or regroups (group mode) the items, then walks adjacent pairs and starts a new section
     * wherever the key changes. Example in name mode: Bob, amy, Ann sorts to amy, Ann, Bob; i=1
     * gives keys "A" and "A", so header "A" with [amy, Ann]; i=2 gives "B" against "A", so [amy,
     * Ann] closes and header "B" opens with [Bob], closed because i is the last index. Result:
     * headers [A, B], children [[amy, Ann], [Bob]].
     */
    public void profile(int mode, List<ListItem> contacts) {
        mGroupList = new ArrayList<>();
        mChildList = new ArrayList<>();
        mChildListContent = new ArrayList<>();
        if(sort_mode == 1) { // 가나다 순으로 정렬시 진행
            // The sort is in place, so the caller's list changes order as well; only the first
            // item's name is checked before sorting.
            if(!contacts.isEmpty() && contacts.get(0).getName() != null) {
                Collections.sort(contacts, new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem lhs, ListItem rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
            }
        } else { //그룹별로 정렬
            // contactsGroup is rebuilt on each call: contacts of the own group come first, then
            // each fixed group in the order of the blocks below. Items whose group is neither the
            // own group nor one of the fixed names are left out of the group view.
            contactsGroup.clear();
            if(contacts != null || contacts.size() > 0 || !contacts.equals(null)) {
                // Searches the contact field, not the parameter, for the entry whose JID equals
                // the own JID; if several match, the last one wins.
                for(int i = 0; i<contact.size(); i++) {
                    if((accounts.get(0).getJid().getLocalpart().toString() + Common.pc_name).equals(contact.get(i).getJid().toString())) {
                        mygroup = contact.get(i).getGroup();
                    }
                }

                // Putting the own group first makes it the first section shown.
                for(int i = 0; i<contacts.size(); i++) { //내 그룹 리스트 갖고와서 정렬
                    if(contacts.get(i).getGroup().equals(mygroup)) {
                        contactsGroup.add(contacts.get(i));
                    }
                }
                // Each fixed group block is skipped when it equals the own group, because those
                // contacts were already added above and would otherwise appear twice.
                if(!mygroup.equals("\uacbd\uc601\uc9c0\uc6d0\ud300")) {
                    for(int i = 0; i<contacts.size(); i++) { // 경영지원팀 리스트 추가
                        if(contacts.get(i).getGroup().equals("\uacbd\uc601\uc9c0\uc6d0\ud300")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
                if(!mygroup.equals("\ucee8\uc124\ud305\uadf8\ub8f9")) {
                    for(int i = 0; i<contacts.size(); i++) { // 컨설팅 그룹 리스트 추가
                        if(contacts.get(i).getGroup().equals("\ucee8\uc124\ud305\uadf8\ub8f9")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
                if(!mygroup.equals("\ud06c\ub9ac\uc5d0\uc774\ud2f0\ube0c\uadf8\ub8f9")) {
                    for(int i = 0; i<contacts.size(); i++) { // 크리에이티브 그룹 리스트 추가
                        if(contacts.get(i).getGroup().equals("\ud06c\ub9ac\uc5d0\uc774\ud2f0\ube0c\uadf8\ub8f9")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
                if(!mygroup.equals("UI/UX \uadf8\ub8f9")) {
                    for(int i = 0; i<contacts.size(); i++) { // UI/UX 그룹 리스트 추가
                        if(contacts.get(i).getGroup().equals("UI/UX \uadf8\ub8f9")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
                if(!mygroup.equals("\ud14c\ud06c\ub2c8\uceec\uadf8\ub8f9")) {
                    for(int i = 0; i<contacts.size(); i++) { // 테크니컬 그룹 리스트 추가
                        if(contacts.get(i).getGroup().equals("\ud14c\ud06c\ub2c8\uceec\uadf8\ub8f9")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
                if(!mygroup.equals("SM\ud300")) {
                    for(int i = 0; i<contacts.size(); i++) { // SM 그룹 리스트 추가
                        if(contacts.get(i).getGroup().equals("SM\ud300")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
                if(!mygroup.equals("\ud488\uc9c8\ud601\uc2e0\uc5f0\uad6c\uc18c")) {
                    for(int i = 0; i<contacts.size(); i++) { // 품질혁신연구소 리스트 추가
                        if(contacts.get(i).getGroup().equals("\ud488\uc9c8\ud601\uc2e0\uc5f0\uad6c\uc18c")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
                if(!mygroup.equals("ITO")) {
                    for(int i = 0; i<contacts.size(); i++) { // ITO 그룹 리스트 추가
                        if(contacts.get(i).getGroup().equals("ITO")) {
                            contactsGroup.add(contacts.get(i));
                        }
                    }
                }
            }
        }
        // Sections are found by comparing each item with the one before it, so this loop needs at
        // least two items; one item is handled below.
        if(contacts.size() > 1) {
            if(sort_mode == 1) {
                for(int i = 1; i < contacts.size(); i++) {
                    String currentJid = contacts.get(i).getJid().toString();
                    String previousJid = contacts.get(i-1).getJid().toString();

                    // Both keys stay empty when either name is null, so the two items compare
                    // equal and the item joins the section that is already open.
                    String curr_section = "";
                    String last_section ="";
                    if (contacts.get(i).getName() != null && contacts.get(i-1).getName() != null) {
                        curr_section = contacts.get(i).getName().toUpperCase().charAt(0) + "";
                        last_section = contacts.get(i-1).getName().toUpperCase().charAt(0) + "";
                    }

                    Log.d(TAG, "###############user id check : " + currentJid + "   " + previousJid + "   " + curr_section + "   " + last_section);
                    // The first pass also opens the first section with item 0, because item 0 has
                    // no predecessor to be compared with.
                    if (i == 1) {
                        mGroupList.add(last_section + "");
                        mChildListContent.add(contacts.get(i-1));
                        if(!curr_section.equals(last_section)) {
                            mChildList.add(mChildListContent);
                            mChildListContent = new ArrayList<>();
                            mGroupList.add(curr_section + "");
                            mChildListContent.add(contacts.get(i));
                        } else {
                            mChildListContent.add(contacts.get(i));
                        }
                    } else {
                        // An equal key extends the open section; a different key closes it into
                        // mChildList and opens a new one under the new key.
                        if(curr_section.equals(last_section)) {
                            mChildListContent.add(contacts.get(i));
                        } else if(!curr_section.equals(last_section)) {
                            mChildList.add(mChildListContent);
                            mChildListContent = new ArrayList<>();
                            mGroupList.add(curr_section + "");
                            mChildListContent.add(contacts.get(i));
                        }
                    }
                    // On the last index the open section is closed, since no later key change
                    // would do it.
                    if(i == contacts.size()-1) {
                        mChildList.add(mChildListContent);
                    }
                }
            } else {
                // Same walk over contactsGroup keyed on the upper-cased group name; as
                // contactsGroup is laid out one group after another, each group becomes one
                // section.
                for(int i = 1; i < contactsGroup.size(); i++) {
                    String currentJid = contactsGroup.get(i).getJid().toString();
                    String previousJid = contactsGroup.get(i-1).getJid().toString();

                    String curr_section = "";
                    String last_section ="";
                    if (contactsGroup.get(i).getGroup() != null && contactsGroup.get(i-1).getGroup() != null) {
                        curr_section = contactsGroup.get(i).getGroup().toUpperCase().toString();
                        last_section = contactsGroup.get(i-1).getGroup().toUpperCase().toString();
                    }

                    if (i == 1) {
                        mGroupList.add(last_section + "");
                        mChildListContent.add(contactsGroup.get(i-1));
                        if(!curr_section.equals(last_section)) {
                            mChildList.add(mChildListContent);
                            mChildListContent = new ArrayList<>();
                            mGroupList.add(curr_section + "");
                            mChildListContent.add(contactsGroup.get(i));
                        } else {
                            mChildListContent.add(contactsGroup.get(i));
                        }
                    } else {
                        if(curr_section.equals(last_section)) {
                            mChildListContent.add(contactsGroup.get(i));
                        } else if(!curr_section.equals(last_section)) {
                            mChildList.add(mChildListContent);
                            mChildListContent = new ArrayList<>();
                            mGroupList.add(curr_section + "");
                            mChildListContent.add(contactsGroup.get(i));
                        }
                    }
                    if(i == contactsGroup.size()-1) {
                        mChildList.add(mChildListContent);
                    }
                }
                // A single contact in a known group is a section of its own.
                if(contactsGroup.size() == 1) {
                    mGroupList.add(contactsGroup.get(0).getGroup().toUpperCase());
                    mChildListContent.add(contactsGroup.get(0));
                    mChildList.add(mChildListContent);
                }
            }
        } else if(contacts.size() == 1) {
            if(sort_mode == 1) {
                mGroupList.add( contacts.get(0).getName().charAt(0) + "");
            } else {
                mGroupList.add( contacts.get(0).getGroup().toString());
            }
            mChildListContent.add(contacts.get(0));
            mChildList.add(mChildListContent);
            mChildListContent = new ArrayList<>();
        }
        // Sized to exactly the sections just built, which relies on mChildList holding one child
        // list per header; every entry starts as null, meaning unchecked.
        booleanArray = new Boolean[mGroupList.size()][];
        for(int i = 0; i<booleanArray.length; i++) {
            booleanArray[i] = new Boolean[mChildList.get(i).size()];
        }
    }

    /**
     * Builds a new list adapter from the contacts field and the current sections, and a new strip
     * adapter over the shared invites list. The strip adapter is only attached to the strip on the
     * next tap or in onStart, and must be created after profile(), whose lists it receives.
     */
    public void adapter() {
        mUserListAdapter = new UserInviteAdapter(UserInviteActivity.this, contacts, mGroupList, mChildList, accounts);
        mHideOfflineContacts = getPreferences().getBoolean("hide_offline", false);
        m_listView = (ExpandableListView) findViewById(R.id.choose_contact_list);
        m_listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        m_listView.setAdapter(mUserListAdapter);
        m_listView.setItemsCanFocus(true);
        // oneToGroup is unboxed here, so onStart must have set it before adapter() runs.
        if(oneToGroup) {
            horizontalListAdapter = new HorizontalListAdapter(UserInviteActivity.this, invites, false);
        } else {
            horizontalListAdapter = new HorizontalListAdapter(UserInviteActivity.this, invites);
        }
        // A tap toggles the row: the check state, the invites entry and its position pair change
        // together, then the complete button, strip and title are updated.
        m_listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.d(TAG, "onchildClick***********");
                ListItem user = mUserListAdapter.getChild(groupPosition, childPosition);
                // Both null and false count as unchecked, so the first tap on any row checks it.
                if(booleanArray[groupPosition][childPosition] != null && booleanArray[groupPosition][childPosition]) {
                    booleanArray[groupPosition][childPosition] = false;
                    invites.remove(user);
                    Integer[] inviteCheckArray =  {groupPosition, childPosition};
                    // Each stored pair is a separate array, so pairs are matched by value with
                    // Arrays.equals; only the first match is removed.
                    for(int k = 0; k < invitesBoolean.size(); k++) { // 같은 위치 값을 가진 항목 제거
                        if(Arrays.equals(invitesBoolean.get(k), inviteCheckArray)) {
                            invitesBoolean.remove(k);
                            break;
                        }
                    }
                    Log.d(TAG, "invitesBoolean remove : " + inviteCheckArray[0] + "    " + inviteCheckArray[1]);
                    mUserListAdapter.setCheck(groupPosition, childPosition, false);
                } else {
                    booleanArray[groupPosition][childPosition] = true;
                    invites.add(user);
                    Integer[] inviteCheckArray =  {groupPosition, childPosition};
                    invitesBoolean.add(inviteCheckArray);
                    Log.d(TAG, "invitesBoolean add : " + inviteCheckArray[0] +"    " + inviteCheckArray[1]);
                    mUserListAdapter.setCheck(groupPosition, childPosition, true);
                }

                // The complete button shows only while at least one person is selected.
                if(invites.size() < 1) {
                    complete_btn.setVisibility(View.GONE);
                } else {
                    complete_btn.setVisibility(View.VISIBLE);
                }
                // Re-attaching the adapter puts the one built in adapter() on the strip so it
                // shows the updated invites.
                horizontalview.setAdapter(horizontalListAdapter);
                if(invites.size()>0) {
                    horizontalview_layer.setVisibility(View.VISIBLE);
                } else {
                    horizontalview_layer.setVisibility(View.GONE);
                }
                horizontalListAdapter.notifyDataSetChanged();
                // The title adds the invite count in brackets; with 3 invites the bracket string
                // is formatted with "3" followed by the people_num text.
                invite_title.setText(getResources().getString(R.string.talk_user_list_invite) + getResources().getString(R.string.bracket, invites.size()+getResources().getString(R.string.people_num)));
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
    }

    protected void openDetailsForContact(int position) {
        final Contact contact = (Contact) contacts.get(position);
    }

    @Override
    public void onStart() {
        super.onStart();
        oneToGroup = false;
        contacts.clear();
        contact = databaseBackend.getContacts(); // 로컬디비에서 주소록 정보 갖고오기
        member = getIntent().getStringExtra("member");
        members = getIntent().getStringExtra("members");
        Log.d(TAG, "check : *** " + member + " aa  " + members);
        mFriendNum = contact.size();
        if(members != null) {// 그룹일 경우 유저 초대
            // "[|]" matches a literal pipe; a bare "|" regex is an empty alternation and would
            // split between every character. For example "a|b" gives ["a", "b"].
            String[] memberJids = members.split("[|]");
            Log.d(TAG,"*/*/*/*/member 0 : " + memberJids[0] + "   " + memberJids.length);
            // Every contact is added and then removed again if its JID matches any current member;
            // the own account is removed only when it is listed among the members.
            for(int i = 0; i < contact.size(); i++) {
                contacts.add(contact.get(i));
                Log.d(TAG, "*/*/*/*/member 0 1 : " + contact.get(i).getName());
                for(int j = 0; j < memberJids.length; j++) {
                    if(contact.get(i).getJid().toString().equals(memberJids[j])) {
                        Log.d(TAG, "*/*/*/*/member 0 2 : " + memberJids[j]);
                        contacts.remove(contact.get(i));
                    }
                }
            }
        } else if(member != null && !member.equals("abcd")){ // 1:1 대화시 그룹초대로 들어올 경우
            oneToGroup = true;
            Log.d(TAG, "*/*/*/*/member 1 : " + member + "    " + contact.get(0).getJid() + "     " + accounts.get(0).getJid().getLocalpart() + Common.pc_name);
            for(int i = 0; i < contact.size(); i++) {
                Log.d(TAG, "member 1 **** : " + contact.get(i).getJid() + "     " + member);
                if(!contact.get(i).getJid().toString().equals(member)) {
                    if(!contact.get(i).getJid().toString().equals(accounts.get(0).getJid().getLocalpart() + Common.pc_name)) {
                        contacts.add(contact.get(i));
                    }
                } else if(contact.get(i).getJid().toString().equals(member)) {
                    Log.d(TAG, "*/ invite add");
                    // A restarted screen already holds the partner as its first invite.
                    if(!invites.isEmpty() && invites.get(0).getJid().toString().equals(member)) {
                        continue;
                    }
                    invites.add(contact.get(i));
                    // {-99, -99} can never match a real list position, and the strip click handler
                    // returns early for it, so the partner cannot be removed from the strip.
                    Integer[] inviteCheckArray =  {-99, -99};
                    invitesBoolean.add(inviteCheckArray);
                    horizontalview_layer.setVisibility(View.VISIBLE);
                    horizontalListAdapter = new HorizontalListAdapter(UserInviteActivity.this, invites, false);
                    horizontalview.setAdapter(horizontalListAdapter);
                }
            }
        } else { //처음 주소록 불러왓을 경우
            // Plain pick: every contact except the own account is a candidate.
            Log.d(TAG, "*/*/*/*/member 2 : gogogogo");
            for(int i = 0; i < contact.size(); i++) {
                if(!contact.get(i).getJid().toString().equals(accounts.get(0).getJid().getLocalpart() + Common.pc_name)) {
                    contacts.add(contact.get(i));
                }
            }
        }
        // Drops anyone already invited from the candidates; i-- after a removal makes the loop
        // re-check the item that shifted into slot i. With [A, B, C] and B invited, B is removed
        // at i=1, i becomes 0 and then 1 again, so C is checked.
        if(invites.size()>0) {
            for(int i = 0; i<contacts.size(); i++) {
                for (int j = 0; j<invites.size(); j++) {
                    if(contacts.get(i).getJid().toString().equals(invites.get(j).getJid().toString())) {
                        contacts.remove(contacts.get(i));
                        i--;
                        break;
                    }
                }
            }
        }
        // listContact shares the contacts list object rather than copying it.
        listContact = contacts;
        mAmData = AmData.getInstance(getApplicationContext());
        sort_mode = mAmData.getFriendSort();
        favorite = mAmData.getFavorite();
        Log.d(TAG, "data****** : " + mAmData + "    " + sort_mode);
        favorite = mAmData.getFavorite();
        // profile() must run before adapter(), since the adapter is built from the section lists
        // profile() fills.
        profile(sort_mode, contacts);
        adapter();
        mUserListAdapter.setItems(contacts, mGroupList, mChildList);
        mUserListAdapter.notifyDataSetChanged();
        Log.d(TAG, "********onstart********");
        // This strip adapter is the one created in adapter(), replacing any created earlier in
        // this method.
        horizontalListAdapter.setItem(invites);
        horizontalListAdapter.notifyDataSetChanged();

        // Every section starts expanded.
        for (int i = 0; i < mUserListAdapter.getGroupCount(); i++) { // 처음 리스트 그룹 펼치기
            m_listView.expandGroup(i);
        }

        // Back sets the inherited chatInvite flag when member is "abcd", then closes with the
        // reverse slide animation; onBackPressed does the same.
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                member = getIntent().getStringExtra("member");
                if(member != null && member.equals("abcd")){
                    chatInvite = true;
                }
                finish();
                overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
            }
        });
        if(invites.size() < 1) {
            complete_btn.setVisibility(View.GONE);
        } else {
            complete_btn.setVisibility(View.VISIBLE);
        }
        // The result carries "contact" as the own JID, "conversation" passed through from the
        // opening intent, and "jid" as the invited JIDs in the order they were picked.
        complete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(invites.size() > 0) {
                    Intent request = getIntent();
                    Intent data = new Intent();
                    data.putExtra("contact", accounts.get(0).getJid().getLocalpart().toString() + Common.pc_name);
                    data.putExtra("conversation", request.getStringExtra("conversation"));
                    String[] jid = new String[invites.size()];
                    for(int i = 0; i < jid.length; i++) {
                        jid[i] = invites.get(i).getJid().toString();
                        Log.d(TAG, "invites : " + invites.get(i).getJid().toString());
                    }
                    data.putExtra("jid", jid);
                    Log.d(TAG, "ttt***** : " + data.getStringExtra("conversation") + "   " + data.getStringExtra("contact") + "   " + data.getStringArrayExtra("jid") + "   " + data);
                    setResult(Activity.RESULT_OK, data);
                    List<Contact> inviteContact = new ArrayList<Contact>();
                    for(int i = 0; i < invites.size(); i++) {
                        // Each invite is cast to Contact; invites come from the database contact
                        // rows.
                        inviteContact.add((Contact) invites.get(i));
                        Log.d(TAG, "inviteContact : " + inviteContact.get(i).getName());
                    }
                    setMucConversationList(inviteContact);
                    // The inherited invite check is set only for the "abcd" entry.
                    if(member != null && member.equals("abcd")){
                        setInviteCheck(true);
                        Log.d(TAG,"member = abcd");
                    }
                    finish();
                } else {
                    Toast.makeText(UserInviteActivity.this, getResources().getString(R.string.not_invite_user), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Runs the database search for the typed text, keeps only results that are also candidates
        // (in result order, reusing the candidate objects), drops anyone already invited, clears
        // all checks and rebuilds the sections.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contact = databaseBackend.searchUser(find_invite_friends.getText().toString(),
                        accounts.get(0).getJid().getLocalpart() + Common.pc_name);
                List<ListItem> newContact = new ArrayList<>();
                for(int i = 0; i <contact.size(); i++) { // 검색한 결과의 주소록 리스트 뽑아내기
                    for(int j = 0; j < contacts.size(); j++) {
                        if(contact.get(i).getJid().toString().equals(contacts.get(j).getJid().toString())){
                            newContact.add(contacts.get(j));
                            Log.d(TAG, "search contacts name : " + contact.get(i).getName() + i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "****invite size : " + contact.size() + "   " + contacts.size()+"     "+newContact.size()+"    " +invites.size());
                // For each invite, only the first matching result is removed.
                for(int i = 0; i <invites.size(); i++) { //검색한 결과에서 초대된 사람 빼놓기
                    Log.d(TAG, "invite remove*************** " + i + " ************");
                    for(int j = 0; j < newContact.size(); j++) {
                        Log.d(TAG, "***********invite remove : " + invites.get(i).getName() + invites.get(i).getJid().toString() + i
                                + "     " + newContact.get(j).getName() + newContact.get(j).getJid().toString() + j);
                        if(newContact.get(j).getJid().toString().equals(invites.get(i).getJid().toString())) {
                            Log.d(TAG, "search invite remove : " + invites.get(i).getName());
                            newContact.remove(newContact.get(j));
                            break;
                        }
                    }
                }
                // Checks are cleared before rebuilding because row positions are about to change;
                // invites and invitesBoolean are left as they are.
                for(int i = 0; i<booleanArray.length; i++) { // 체크박스 해제시켜주기 위해
                    for(int j = 0; j < booleanArray[i].length; j++) {
                        booleanArray[i][j] = false;
                        mUserListAdapter.allCheckFalse(i ,j);
                    }
                }
                // In name mode profile() sorts newContact in place; listContact then points at the
                // filtered list so strip clicks look up what is shown.
                profile(sort_mode, newContact);
                listContact = newContact;
                adapter();
                mUserListAdapter.notifyDataSetChanged();
                horizontalListAdapter.notifyDataSetChanged();

                for (int i = 0; i < mUserListAdapter.getGroupCount(); i++) { // 처음 리스트 그룹 펼치기
                    m_listView.expandGroup(i);
                }
            }
        });
        // position indexes both invites and invitesBoolean, which is why every tap adds or removes
        // from both lists at the same index.
        horizontalview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // 인비아트 아이템 클릭시 리스트에서 체크 풀리게 해주기 위해
                    if(!invitesBoolean.equals("") && invitesBoolean != null) {
                        // The preselected partner, marked by -99, stays in the strip.
                        if(invitesBoolean.get(position)[0] == -99) return;
                          int groupPosition = invitesBoolean.get(position)[0];
                          int childPosition = invitesBoolean.get(position)[1];
                           Log.d(TAG, "contacts name invites : " + invites.get(position).getName());
                            // The list check is cleared only if the invite is among the shown
                            // contacts, using the position pair stored when it was picked.
                            for (int i = 0; i < listContact.size(); i++) {
                                if(listContact.get(i).getJid().toString().equals(invites.get(position).getJid().toString())) {
                                    Log.d(TAG, "contacts name : " + listContact.get(i).getName());
                                    mUserListAdapter.setCheck(groupPosition, childPosition, false);
                                    booleanArray[groupPosition][childPosition] = booleanArray[groupPosition][childPosition] ? false : true;
                                    break;
                                }
                            }
                            // Removing from both lists at the same index keeps them aligned for
                            // later taps.
                            invites.remove(position);
                            invitesBoolean.remove(position);
                            if(invites.size() == 0) {
                                horizontalview_layer.setVisibility(View.GONE);
                            }
                            invite_title.setText(getResources().getString(R.string.talk_user_list_invite) +getResources().getString(R.string.bracket, invites.size()+getResources().getString(R.string.people_num)));
                            horizontalview.setAdapter(horizontalListAdapter);
                            horizontalListAdapter.notifyDataSetChanged();
                            mUserListAdapter.notifyDataSetChanged();
                    }
            }
        });
    }


    @Override
    void onBackendConnected() {

    }

    @Override
    public void onBackPressed()
    {
        member = getIntent().getStringExtra("member");
        if(member != null && member.equals("abcd")){
            chatInvite = true;
        }
        finish();
        overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
    }
    /**
     * Only afterTextChanged acts; it repeats the search button's filtering on every edit.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable edit) {
            // Empty text is skipped, so clearing the field leaves the last filtered list shown.
            if (!edit.toString().equals("")) {
                contact = databaseBackend.searchUser(find_invite_friends.getText().toString(),
                        accounts.get(0).getJid().getLocalpart() + Common.pc_name);
                List<ListItem> newContact = new ArrayList<>();
                for(int i = 0; i<contact.size(); i++) { // 검색한 결과의 주소록 리스트 뽑아내기
                    for(int j = 0; j < contacts.size(); j++) {
                        if(contact.get(i).getJid().toString().equals(contacts.get(j).getJid().toString())){
                            newContact.add(contacts.get(j));
                            Log.d(TAG, "search contacts name : " + contact.get(i).getName() + i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "****invite size : " + contact.size() + "   " + contacts.size()+"     "+newContact.size()+"    " +invites.size());
                for(int i = 0; i <invites.size(); i++) { //검색한 결과에서 초대된 사람 빼놓기
                    Log.d(TAG, "invite remove*************** " + i + " ************");
                    for(int j = 0; j < newContact.size(); j++) {
                        Log.d(TAG, "***********invite remove : " + invites.get(i).getName() + invites.get(i).getJid().toString() + i
                                + "     " + newContact.get(j).getName() + newContact.get(j).getJid().toString() + j);
                        if(newContact.get(j).getJid().toString().equals(invites.get(i).getJid().toString())) {
                            Log.d(TAG, "search invite remove : " + invites.get(i).getName());
                            newContact.remove(newContact.get(j));
                            break;
                        }
                    }
                }
                for(int i = 0; i<booleanArray.length; i++) { // 체크박스 해제시켜주기 위해
                    for(int j = 0; j < booleanArray[i].length; j++) {
                        booleanArray[i][j] = false;
                        mUserListAdapter.allCheckFalse(i ,j);
                    }
                }
                profile(sort_mode, newContact);
                listContact = newContact;
                adapter();
                mUserListAdapter.notifyDataSetChanged();
                horizontalListAdapter.notifyDataSetChanged();

                for (int i = 0; i < mUserListAdapter.getGroupCount(); i++) { // 처음 리스트 그룹 펼치기
                    m_listView.expandGroup(i);
                }
            }

        }
    };
}
