/*
 * Supplies rows for an expandable contact list, where group headers come from groupList and the
 * rows under group i come from childList's inner list i, so both lists must stay index-aligned.
 * Each view method inflates a row or reuses the recycled one, caches its subviews in a ViewHolder
 * stored as the view's tag, and then fills it from the group label or from a ListItem. The
 * SectionIndexer methods read alphaIndexer and sections, which must be assigned before any of them
 * is called.
 */
package kr.peldalio.conversations.ui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.services.AvatarService;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.XmppActivity;

public class UsersAdapter extends BaseExpandableListAdapter implements
		AdapterView.OnItemClickListener, SectionIndexer {
	protected boolean showDynamicTags = false;
	private OnTagClickedListener mOnTagClickedListener = null;
	/**
	 * Contact list handed in by the constructor or setItems; the row methods read only groupList
	 * and childList.
	 */
	private List<ListItem> mUsers = new ArrayList<>();
	private XmppActivity mActivity;
	/**
	 * Shared across calls and reassigned on every bind, so it only ever points at the holder of
	 * the most recently bound view.
	 */
	public ViewHolder holder = null;
	private ArrayList<String> groupList = null;
	/**
	 * Inner list i holds the rows for the header at groupList index i.
	 */
	private ArrayList<ArrayList<ListItem>> childList = null;
	private LayoutInflater inflater = null;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Maps each section label to the first list position of that section.
	 */
	HashMap<String, Integer> alphaIndexer;
	String[] sections;
	private AvatarService avatarService;
	private List<Account> accounts;

	/**
	 * The cast means contacts must really be an ArrayList, or construction throws
	 * ClassCastException.
	 */
	public UsersAdapter(XmppActivity activity, List<ListItem> contacts,
			ArrayList<String> groupList, ArrayList<ArrayList<ListItem>>
			childList, List<Account> accounts) {
		mUsers = (ArrayList<ListItem>) contacts;
		Log.d("adapter contact", "adapter contact : " + mUsers);
		this.mActivity = activity;
		XmppConnectionService service = new XmppConnectionService();
		avatarService = new AvatarService(service);
		inflater = LayoutInflater.from(activity);
		this.groupList = groupList;
		this.childList = childList;

		// Read once at construction, defaulting to false, so a later change to the preference is
		// not seen by this adapter.
		this.showDynamicTags = PreferenceManager
				.getDefaultSharedPreferences(activity)
				.getBoolean("show_dynamic_tags", false);
		this.accounts = accounts;

	}

	/**
	 * Swaps all three lists without notifying observers, so the list redraws only once
	 * notifyDataSetChanged is called.
	 */
	public void setItems(List<ListItem> contacts,ArrayList<String> groupList,
			ArrayList<ArrayList<ListItem>> childList) {
		mUsers = (ArrayList<ListItem>) contacts;
		this.groupList = groupList;
		this.childList = childList;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.d(TAG, "****notifyDataSetChanged****");
	}

	@Override
	public String getGroup(int groupPosition) {
		return this.groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null groupList reports zero groups, so nothing is drawn; childList has no such guard.
		return groupList!=null? this.groupList.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@TargetApi(16)
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Log.d("groupview", "groupview start");
		final View v;
		// A recycled header already carries its ViewHolder as its tag, so findViewById runs only
		// for freshly inflated headers.
		if (convertView == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.friend_list_header, parent, false);

			holder.section_layout = (LinearLayout) v
					.findViewById(R.id.section_title);
			holder.sectionBtn = (ImageView) v
					.findViewById(R.id.friend_list_section_btn);
			holder.sectionName = (TextView) v
					.findViewById(R.id.friend_list_section_title);
			holder.sectionEdit = (TextView) v
					.findViewById(R.id.friend_list_section_edit);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		// The arrow appears only for groups that have rows, with the expand or contract drawable
		// chosen by isExpanded.
		if(getChildrenCount(groupPosition) > 0) {
			holder.sectionBtn.setVisibility(View.VISIBLE);
			if(isExpanded)
				holder.sectionBtn.setBackground(parent.getResources().getDrawable(R.drawable.friend_list_edit_expand));
			else
				holder.sectionBtn.setBackground(parent.getResources().getDrawable(R.drawable.friend_list_edit_contract));
		} else
			holder.sectionBtn.setVisibility(View.GONE);

		holder.sectionName.setText(getGroup(groupPosition));

		// A new listener replaces the previous one on every bind and only shows a short toast.
		holder.sectionEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mActivity, "편집", Toast.LENGTH_SHORT).show();
			}
		});
		return v;

	}

	@Override
	public ListItem getChild(int groupPosition, int childPosition) {
		return this.childList.get(groupPosition).get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Equivalent to the inner list's size; throws if childList is null or has fewer entries
		// than groupList.
		return childList.get(groupPosition).size() >0 ? childList.get(groupPosition).size():0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View v;
		if (convertView == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.friend_list_xml, null);

			holder.ivUserImage = (CircleImageView) v
					.findViewById(R.id.friend_list_picture);
			holder.tvUser = (TextView) v.findViewById(R.id.frined_list_name);
			holder.frined_list_statusMessage = (TextView) v
					.findViewById(R.id.frined_list_statusMessage);
			holder.frined_list_status = (TextView) v
					.findViewById(R.id.frined_list_status);
			holder.line_bottom = (LinearLayout) v
					.findViewById(R.id.line_bottom);
			holder.select_linear = (LinearLayout) v.findViewById(R.id.select_linear);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		// Looked up after the holder is ready, from the same index pair the list passed in.
		ListItem user = getChild(groupPosition, childPosition);

		// Hides the divider under a group's last row; it must be set both ways because recycled
		// rows keep their old visibility.
		if(isLastChild){
			holder.line_bottom.setVisibility(View.GONE);
		}else{
			holder.line_bottom.setVisibility(View.VISIBLE);
		}

		// The selection area is hidden on every row.
		holder.select_linear.setVisibility(View.GONE);
		holder.tvUser.setText(user.getName());
		// A position of Manager and a team of Dev, for example, display as "Manager | Dev".
		holder.frined_list_status.setText(user.getPosition() + " | "
				+ user.getTeam());

		// "0" and unknown codes show no status text
		String status = "";
		// Null, empty and the literal string "null" are all treated as no status.
		if (user.getUserStatus() != null
				&& !"null".equals(user.getUserStatus())
				&& !"".equals(user.getUserStatus())) {
			if (user.getUserStatus().equals("0")) {
				status = "";

			} else if (user.getUserStatus().equals("1")) {
				status = "회의중";
				holder.frined_list_statusMessage.setTextColor(mActivity
						.getResources().getColor(
								R.color.chat_status_rest));
			} else if (user.getUserStatus().equals("2")) {
				status = "휴가중";
				holder.frined_list_statusMessage
						.setTextColor(mActivity.getResources()
								.getColor(
										R.color.chat_status_vacation));
			} else {
				status = "";
			}
		}
		// Set even when status is empty, so a recycled row never keeps the previous contact's
		// text.
		holder.frined_list_statusMessage.setText(status);

		// The avatar is Base64 text that is decoded to bytes and then to a bitmap; any of the
		// three empty forms falls back to the blank profile image.
		if (!"".equals(user.getAvatar())
				&& !"null".equals(user.getAvatar())
				&& user.getAvatar() != null) {
			if(groupPosition == 0) {
				if (!"".equals(user.getAvatar())
						&& !"null".equals(user.getAvatar())
						&& user.getAvatar() != null) {
					// Malformed Base64 makes decode throw IllegalArgumentException, while bytes
					// that are not an image make decodeByteArray return null and leave the view
					// without a bitmap.
					byte[] imageAsBytes = Base64.decode(user.getAvatar(), Base64.DEFAULT);
					holder.ivUserImage
							.setImageBitmap(BitmapFactory
									.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
				} else {
					holder.ivUserImage
							.setImageDrawable(mActivity.getResources().getDrawable(
									R.drawable.blank_profile));
				}
			} else {
				byte[] imageAsBytes = Base64.decode(user.getAvatar(), Base64.DEFAULT);
				holder.ivUserImage
						.setImageBitmap(BitmapFactory
								.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
			}
		} else {
			holder.ivUserImage
					.setImageDrawable(mActivity.getResources().getDrawable(
							R.drawable.blank_profile));
		}
		return v;
	}

	/**
	 * Multiplies by the screen density and truncates, so 10 dp at a density of 2.75 gives 27.5,
	 * which becomes 27 pixels.
	 */
	public int getPixel(int dp) {
		Resources r = mActivity.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		return (int) (dp * metrics.density);
	}

	/**
	 * Header views fill the section fields and row views fill the rest, so each holder uses only
	 * one subset.
	 */
	class ViewHolder {
		public LinearLayout section_layout;
		public ImageView ivUserImage;
		public TextView tvUser;
		public TextView frined_list_status;
		public TextView frined_list_statusMessage;
		public ImageView sectionBtn;
		public TextView sectionName;
		public TextView sectionEdit;
		public LinearLayout line_bottom;
		public LinearLayout select_linear;

	}

	@Override
	public boolean hasStableIds() {
		// Ids are the plain group and row positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ListItem user = (ListItem) parent.getItemAtPosition(position);
		Context context = parent.getContext();
	}

	@Override
	public int getPositionForSection(int section) {
		// Unboxing the map value throws NullPointerException if a section label has no entry.
		return alphaIndexer.get(sections[section]);

	}

	@Override
	public int getSectionForPosition(int position) {

		// Scans from the last section back and returns the first whose start is at or before
		// position; with starts 0, 5 and 9, position 7 skips the third (9 > 7) and returns index
		// 1.
		for (int i = sections.length - 1; i >= 0; i--) {
			if (position >= alphaIndexer.get(sections[i])) {
				return i;
			}
		}
		// Reached when position is before every section start.
		return 0;

	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * Stored for onTagTvClick, which forwards tag clicks to it.
	 */
	public void setOnTagClickedListener(OnTagClickedListener listener) {
		this.mOnTagClickedListener = listener;
	}

	public interface OnTagClickedListener {
		public void onTagClicked(String tag);
	}

	/**
	 * Sends a clicked TextView's text as the tag, and ignores the click when the view is not a
	 * TextView or no listener is set.
	 */
	private View.OnClickListener onTagTvClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if ((view instanceof TextView) && mOnTagClickedListener != null) {
				TextView tv = (TextView) view;
				String tag = tv.getText().toString();
				mOnTagClickedListener.onTagClicked(tag);
			}

		}
	};

	/**
	 * Passes observers straight to the base class, which delivers notifyDataSetChanged to them.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
}
