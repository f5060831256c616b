/*
 * Backs an expandable invite list. Group titles come from groupList, and the rows under title i
 * come from childList at the same index, so the two lists are paired by position. The screen
 * changes checks with setCheck and reads them with isChecked. Every check is a "group:row" string
 * in one set. getGroupView and getChildView set every field again on a recycled view, so what is
 * shown comes only from the lists and that set.
 */
package kr.peldalio.conversations.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.ui.XmppActivity;

/**
 * Friends to invite, in groups (groupList.get(i) titles the rows childList.get(i)), each row with
 * a check box. The checks are kept by (group, row) position; the screen sets them with setCheck.
 */
public class UserInviteAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> groupList;
	private ArrayList<ArrayList<ListItem>> childList;
	/**
	 * A key joins group and row with a colon: group 1 row 12 gives "1:12", which stays apart from
	 * group 11 row 2 ("11:2"). setItems does not touch this set, so a check stays with its (group,
	 * row) position when the lists are swapped.
	 */
	private Set<String> checked = new HashSet<String>();

	/**
	 * Keeps only the inflater and the two grouped lists. The lists are held by reference, so later
	 * changes the caller makes show after notifyDataSetChanged.
	 */
	public UserInviteAdapter(XmppActivity activity, List<ListItem> contacts, ArrayList<String> groupList,
			ArrayList<ArrayList<ListItem>> childList, List<Account> accounts) {
		this.inflater = LayoutInflater.from(activity);
		this.groupList = groupList;
		this.childList = childList;
	}

	/**
	 * Swaps the lists; the caller then calls notifyDataSetChanged.
	 */
	public void setItems(List<ListItem> contacts, ArrayList<String> groupList,
			ArrayList<ArrayList<ListItem>> childList) {
		this.groupList = groupList;
		this.childList = childList;
	}

	/**
	 * Refreshes at once, so each call redraws the visible rows. Adding a key that is already
	 * there, or removing one that is not, leaves the set as it was.
	 */
	public void setCheck(int groupPosition, int childPosition, boolean check) {
		if (check) {
			checked.add(groupPosition + ":" + childPosition);
		} else {
			checked.remove(groupPosition + ":" + childPosition);
		}
		notifyDataSetChanged();
	}

	/**
	 * Unchecks one row without refreshing (the screen calls it for every row, then refreshes).
	 */
	public void allCheckFalse(int groupPosition, int childPosition) {
		checked.remove(groupPosition + ":" + childPosition);
	}

	public boolean isChecked(int groupPosition, int childPosition) {
		return checked.contains(groupPosition + ":" + childPosition);
	}

	@Override
	public int getGroupCount() {
		// A null groupList counts as no groups instead of failing.
		return groupList == null ? 0 : groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Guards a null childList and a group index past its end, so any group without a matching
		// child list shows as empty.
		if (childList == null || groupPosition >= childList.size()) {
			return 0;
		}
		return childList.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public ListItem getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so the same row number in two groups shares an id. hasStableIds
		// returns false to match.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.friend_list_header, parent, false);
		}
		TextView title = (TextView) v.findViewById(R.id.friend_list_section_title);
		TextView edit = (TextView) v.findViewById(R.id.friend_list_section_edit);
		ImageView sectionBtn = (ImageView) v.findViewById(R.id.friend_list_section_btn);
		// The shared header layout has an edit label, which this list hides.
		edit.setVisibility(View.GONE);
		// For example, group "Sales" with 3 rows shows "Sales 3".
		title.setText(getGroup(groupPosition) + " " + getChildrenCount(groupPosition));
		// The arrow picture follows isExpanded, so it flips each time the group opens or closes.
		sectionBtn.setBackgroundResource(isExpanded ? R.drawable.friend_list_edit_expand
				: R.drawable.friend_list_edit_contract);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.user_invite_row, parent, false);
		}
		ImageView picture = (ImageView) v.findViewById(R.id.invite_row_picture);
		TextView name = (TextView) v.findViewById(R.id.invite_row_name);
		TextView status = (TextView) v.findViewById(R.id.invite_row_status);
		CheckBox check = (CheckBox) v.findViewById(R.id.invite_row_check);

		ListItem user = getChild(groupPosition, childPosition);
		name.setText(user.getName());
		// For example, position null and team "Dev" show " | Dev".
		status.setText(text(user.getPosition()) + " | " + text(user.getTeam()));
		ConversationAdapter.setAvatar(picture, user.getAvatar());
		// Set on every bind, including unchecked rows, so a recycled view never keeps the previous
		// row's check.
		check.setChecked(isChecked(groupPosition, childPosition));
		return v;
	}

	/**
	 * Treats both null and the literal text "null" as empty.
	 */
	private String text(String value) {
		return value == null || value.equals("null") ? "" : value;
	}
}
