/*
 * Drives a list of votes: each row shows a vote's title, end time and action buttons, plus a panel
 * of up to ten choices for the one vote whose sequence matches selectSeq. Tapping a row asks
 * XmppConnectionService for that vote's details; selectItem then stores the choice elements and
 * the open vote's sequence, and the next refresh fills the panel. Choice rows toggle the selected
 * state of their ImageButtons, allowing one pick or several depending on getVoteMulti. The
 * complete button gathers the selected choice numbers, tells the hosting VoteActivity, saves them
 * through AmData and sends them with choiceVote; the cancel button either deletes the vote or just
 * closes the panel.
 */
package kr.peldalio.conversations.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Vote;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.VoteActivity;
import kr.peldalio.conversations.xml.Element;

public class VoteAdapter extends BaseAdapter {

	/**
	 * Log tag built from the runtime class's simple name, used by every Log.d call in this
	 * adapter.
	 */
	private final String TAG = this.getClass().getSimpleName();
	Context mContext;
	List<Vote> mList;              // 전체 리스트
	LayoutInflater mInflater;
	Resources res;
	/**
	 * Choice elements of the vote whose panel is open, in the reverse of the order passed to
	 * selectItem; null until selectItem is first called.
	 */
	List<Element> mElement;
	/**
	 * Sequence of the vote whose choice panel is open; while null, getView hides the panel on
	 * every row.
	 */
	String selectSeq;
	/**
	 * Shared preference store obtained once from the context; the complete button writes the
	 * chosen numbers for a vote into it.
	 */
	AmData mAmData;
	XmppConnectionService mXmppConnectionService;
	String vote1 = "N";
	String vote2 = "N";
	String vote3 = "N";
	String vote4 = "N";
	String vote5 = "N";
	String vote6 = "N";
	String vote7 = "N";
	String vote8 = "N";
	String vote9 = "N";
	String vote10 = "N";
	/**
	 * The context must be a VoteActivity, because getView and the complete button cast it to that
	 * type; the service must have at least one account before any row button is tapped.
	 */
	public VoteAdapter(Context _context, List<Vote> list,XmppConnectionService xmppConnectionService) {
		mContext = _context;
		mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = list;
		res = _context.getResources();
		mAmData = AmData.getInstance(_context);
		this.mXmppConnectionService = xmppConnectionService;
	}

	/**
	 * list 다시 지정해주고 갱신
	 * @param list
	 */
	public void setItem(List<Vote> list) {
		mList = list;
		notifyDataSetChanged();		
	}
	/**
	 * Opens the choice panel for the vote with sequence seq and clears the per-choice flags; the
	 * panel only appears after the list is redrawn, such as by a later notifyDataSetChanged.
	 */
	public void selectItem(List<Element> list,String seq) {
		selectSeq = seq;
		// Reverses a copy, so the caller's list keeps its order; with incoming elements [A, B, C]
		// the panel shows C as choice 1, B as 2 and A as 3.
		List<Element> sList = new ArrayList<Element>(list);
		Collections.reverse(sList);
		mElement =sList;
		// The list must hold at least one element with a choiceTitle child, since the first one's
		// title is read here.
		Log.d(TAG,list.get(0).findChild("choiceTitle").getContent());
		vote1 = "N";
		vote2 = "N";
		vote3 = "N";
		vote4 = "N";
		vote5 = "N";
		vote6 = "N";
		vote7 = "N";
		vote8 = "N";
		vote9 = "N";
		vote10 = "N";
	}

	@Override
	public int getCount() {
		// mList must not be null, since its size is read directly.
		return mList.size();
	}

	@Override
	public Vote getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever setItem or setResultList replaces the list.
		return position;
	}

	/**
	 * list 가져오기
	 */
	public List<Vote> getList() {
		// Returns the adapter's own list object, not a copy, so changes made through it are what
		// getView shows on the next redraw.
		return mList;
	}

	/**
	 * Unlike setItem, this swaps the list without notifyDataSetChanged, so the ListView keeps
	 * showing the old rows until something else asks it to redraw.
	 */
	public void setResultList(List<Vote> list) {
		mList = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// ListView hands back a previously used row when it can; every view state set below is
		// therefore set on each call, or a row would keep what an earlier vote left in it.
		final View cView;
		if (convertView == null) {
			cView = mInflater.inflate(R.layout.activity_vote_list_row, parent, false);
		} else {
			cView = convertView;
		}
		final LinearLayout vote_item = (LinearLayout)cView.findViewById(R.id.vote_item);
		TextView vote_title = (TextView)cView.findViewById(R.id.vote_title);
		TextView vote_endtime = (TextView)cView.findViewById(R.id.vote_endtime);
		final LinearLayout vote_choice_layer = (LinearLayout)cView.findViewById(R.id.vote_choice_layer);
		final LinearLayout choice_1 = (LinearLayout)cView.findViewById(R.id.choice_1);
		final LinearLayout choice_2 = (LinearLayout)cView.findViewById(R.id.choice_2);
		final LinearLayout choice_3 = (LinearLayout)cView.findViewById(R.id.choice_3);
		final LinearLayout choice_4 = (LinearLayout)cView.findViewById(R.id.choice_4);
		final LinearLayout choice_5 = (LinearLayout)cView.findViewById(R.id.choice_5);
		final LinearLayout choice_6 = (LinearLayout)cView.findViewById(R.id.choice_6);
		final LinearLayout choice_7 = (LinearLayout)cView.findViewById(R.id.choice_7);
		final LinearLayout choice_8 = (LinearLayout)cView.findViewById(R.id.choice_8);
		final LinearLayout choice_9 = (LinearLayout)cView.findViewById(R.id.choice_9);
		final LinearLayout choice_10 = (LinearLayout)cView.findViewById(R.id.choice_10);

		final ImageButton choice_bt_1 = (ImageButton)cView.findViewById(R.id.choice_bt_1);
		final ImageButton choice_bt_2 = (ImageButton)cView.findViewById(R.id.choice_bt_2);
		final ImageButton choice_bt_3 = (ImageButton)cView.findViewById(R.id.choice_bt_3);
		final ImageButton choice_bt_4 = (ImageButton)cView.findViewById(R.id.choice_bt_4);
		final ImageButton choice_bt_5 = (ImageButton)cView.findViewById(R.id.choice_bt_5);
		final ImageButton choice_bt_6 = (ImageButton)cView.findViewById(R.id.choice_bt_6);
		final ImageButton choice_bt_7 = (ImageButton)cView.findViewById(R.id.choice_bt_7);
		final ImageButton choice_bt_8 = (ImageButton)cView.findViewById(R.id.choice_bt_8);
		final ImageButton choice_bt_9 = (ImageButton)cView.findViewById(R.id.choice_bt_9);
		final ImageButton choice_bt_10 = (ImageButton)cView.findViewById(R.id.choice_bt_10);
		// A recycled row, or a vote opened after another, starts with no choice picked.
		for (ImageButton choice_bt : new ImageButton[] {choice_bt_1, choice_bt_2, choice_bt_3, choice_bt_4, choice_bt_5,
				choice_bt_6, choice_bt_7, choice_bt_8, choice_bt_9, choice_bt_10}) {
			choice_bt.setSelected(false);
		}

		TextView choice_text_1 = (TextView)cView.findViewById(R.id.choice_text_1);
		TextView choice_text_2 = (TextView)cView.findViewById(R.id.choice_text_2);
		TextView choice_text_3 = (TextView)cView.findViewById(R.id.choice_text_3);
		TextView choice_text_4 = (TextView)cView.findViewById(R.id.choice_text_4);
		TextView choice_text_5 = (TextView)cView.findViewById(R.id.choice_text_5);
		TextView choice_text_6 = (TextView)cView.findViewById(R.id.choice_text_6);
		TextView choice_text_7 = (TextView)cView.findViewById(R.id.choice_text_7);
		TextView choice_text_8 = (TextView)cView.findViewById(R.id.choice_text_8);
		TextView choice_text_9 = (TextView)cView.findViewById(R.id.choice_text_9);
		TextView choice_text_10 = (TextView)cView.findViewById(R.id.choice_text_10);

		TextView choice_count_1 = (TextView)cView.findViewById(R.id.choice_count_1);
		TextView choice_count_2 = (TextView)cView.findViewById(R.id.choice_count_2);
		TextView choice_count_3 = (TextView)cView.findViewById(R.id.choice_count_3);
		TextView choice_count_4 = (TextView)cView.findViewById(R.id.choice_count_4);
		TextView choice_count_5 = (TextView)cView.findViewById(R.id.choice_count_5);
		TextView choice_count_6 = (TextView)cView.findViewById(R.id.choice_count_6);
		TextView choice_count_7 = (TextView)cView.findViewById(R.id.choice_count_7);
		TextView choice_count_8 = (TextView)cView.findViewById(R.id.choice_count_8);
		TextView choice_count_9 = (TextView)cView.findViewById(R.id.choice_count_9);
		TextView choice_count_10 = (TextView)cView.findViewById(R.id.choice_count_10);

		LinearLayout vote_cancel = (LinearLayout)cView.findViewById(R.id.vote_cancel);
		LinearLayout vote_complete = (LinearLayout)cView.findViewById(R.id.vote_complete);

		final TextView vote_cancel_text = (TextView)cView.findViewById(R.id.vote_cancel_text);
		final TextView vote_complete_text = (TextView)cView.findViewById(R.id.vote_complete_text);

		RelativeLayout vote_edit_choice_plus = (RelativeLayout)cView.findViewById(R.id.vote_edit_choice_plus);


		vote_title.setText(mList.get(position).getVoteTitle());
		// Shadows the field with a typed reference; this cast throws if the adapter was built with
		// any context other than a VoteActivity.
		final VoteActivity mContext = (VoteActivity) this.mContext;
		
    	// The end time is stored as a numeric string and parsed to a long before formatting; a
    	// value that is not a valid long throws NumberFormatException here.
    	String DateText = VoteActivity.getDate(Long.parseLong(mList.get(position).getVoteEndTime()),"yyyy/MM/dd HH:mm");
		vote_endtime.setText(this.mContext.getResources().getString(R.string.vote_endtime) + DateText);

		// Every listener below captures position and reads mList at click time, so if the list has
		// been replaced since the row was drawn, the click acts on whatever vote now sits at that
		// position.
		vote_item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests the vote's details with the first account of the service, so at least
				// one account must exist.
				mXmppConnectionService.getVoteDetail(mXmppConnectionService.getAccounts().get(0),mList.get(position).getVoteSeq(),mContext);

			}
		});

		Log.d(TAG,"vote getVoteCnt ===\n" + mList.get(position).getVoteCnt() + mList.get(position).getVoteTitle());

		// Owner "Y" labels the button as delete, any other value as cancel; the cancel listener
		// later decides what to do by comparing this label.
		if(mList.get(position).getVoteOwner().equals("Y")){
			vote_cancel_text.setText(this.mContext.getResources().getString(R.string.vote_delete));
		}else{
			vote_cancel_text.setText(this.mContext.getResources().getString(R.string.vote_cancel));
		}

		// Only "N" shows the complete label; any other value, not just "Y", shows the end label.
		if(mList.get(position).getVoteCheck().equals("N")){
			vote_complete_text.setText(this.mContext.getResources().getString(R.string.vote_complte));
		}else{
			vote_complete_text.setText(this.mContext.getResources().getString(R.string.vote_end));
		}

		// The add-choice control is shown only when getVoteAdd is exactly "Y".
		if(mList.get(position).getVoteAdd().equals("Y")){
			vote_edit_choice_plus.setVisibility(View.VISIBLE);
		}else{
			vote_edit_choice_plus.setVisibility(View.GONE);
		}

		vote_edit_choice_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		vote_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The label set above selects the action: the delete label sends deleteVote with
				// the first account, while the cancel label only hides this row's choice panel and
				// sends nothing.
				if(vote_cancel_text.getText().toString().equals(mContext.getResources().getString(R.string.vote_delete))) {
					mXmppConnectionService.deleteVote(mXmppConnectionService.getAccounts().get(0), mList.get(position).getVoteSeq(),mContext);
				}else {
					vote_choice_layer.setVisibility(View.GONE);
				}
			}
		});

		vote_complete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel is hidden first, so it closes even when nothing is sent below.
				vote_choice_layer.setVisibility(View.GONE);
				
				
				// A vote whose check value is "Y" sends nothing; any other value lets the
				// selection be collected.
				if (!mList.get(position).getVoteCheck().equals("Y")) {
					int choiceQuestion = 0;
					List<Element> selector = new ArrayList<Element>();
					ArrayList<String> countSave = new ArrayList<String>();

					// Each selected button adds its 1-based choice number as a string, in order
					// from 1 to 10.
					if (mList.get(position).getVoteMulti().equals("N")) {
						if (choice_bt_1.isSelected()) {choiceQuestion++;countSave.add("1");}
						if (choice_bt_2.isSelected()) {choiceQuestion++;countSave.add("2");}
						if (choice_bt_3.isSelected()) {choiceQuestion++;countSave.add("3");}
						if (choice_bt_4.isSelected()) {choiceQuestion++;countSave.add("4");}
						if (choice_bt_5.isSelected()) {choiceQuestion++;countSave.add("5");}
						if (choice_bt_6.isSelected()) {choiceQuestion++;countSave.add("6");}
						if (choice_bt_7.isSelected()) {choiceQuestion++;countSave.add("7");}
						if (choice_bt_8.isSelected()) {choiceQuestion++;countSave.add("8");}
						if (choice_bt_9.isSelected()) {choiceQuestion++;countSave.add("9");}
						if (choice_bt_10.isSelected()) {choiceQuestion++;countSave.add("10");}
						Log.d(TAG,"choiceQuestion = " + choiceQuestion);

						// In single mode the choice click handlers leave at most one button
						// selected, so this loop runs zero or one time and the single element
						// carries that one saved number.
						for (int i = 0; i < choiceQuestion; i++) {
							Element select = new Element("select");
							Element choiceNum = new Element("choiceNum").setContent(countSave.get(0));
							select.addChild(choiceNum);
							selector.add(select);
						}
						Log.d(TAG,"selector === " + selector.toString());
					}else{
						if (choice_bt_1.isSelected()) {choiceQuestion++;countSave.add("1");}
						if (choice_bt_2.isSelected()) {choiceQuestion++;countSave.add("2");}
						if (choice_bt_3.isSelected()) {choiceQuestion++;countSave.add("3");}
						if (choice_bt_4.isSelected()) {choiceQuestion++;countSave.add("4");}
						if (choice_bt_5.isSelected()) {choiceQuestion++;countSave.add("5");}
						if (choice_bt_6.isSelected()) {choiceQuestion++;countSave.add("6");}
						if (choice_bt_7.isSelected()) {choiceQuestion++;countSave.add("7");}
						if (choice_bt_8.isSelected()) {choiceQuestion++;countSave.add("8");}
						if (choice_bt_9.isSelected()) {choiceQuestion++;countSave.add("9");}
						if (choice_bt_10.isSelected()) {choiceQuestion++;countSave.add("10");}
						Log.d(TAG,"choiceQuestion = " + choiceQuestion);

						// One select element per saved number; for example, with buttons 2 and 5
						// selected, countSave is ["2", "5"] and two select elements are built,
						// carrying choiceNum 2 and then 5.
						for (int i = 0; i < countSave.size(); i++) {
							Element select = new Element("select");
							Element choiceNum = new Element("choiceNum").setContent(countSave.get(i));
							select.addChild(choiceNum);
							selector.add(select);
						}
						Log.d(TAG,"selector === " + selector.toString());
					}

					// Nothing happens when no choice is selected; otherwise the activity is told
					// first, then the numbers are stored under the vote's sequence in AmData, then
					// the selection is sent with the first account.
					if(countSave.size() != 0) {
						((VoteActivity) VoteAdapter.this.mContext).voteComplete(mList.get(position).getVoteSeq());

						mAmData.setVoteSeq(mList.get(position).getVoteSeq(), countSave);
						mXmppConnectionService.choiceVote(mXmppConnectionService.getAccounts().get(0), mList.get(position).getVoteSeq(), selector);
					}
				}
			}
		});
		// Both branches set the visibility explicitly: only the row whose sequence equals
		// selectSeq shows its panel, and a recycled row that had its panel open closes it.
		if(selectSeq != null) {
			if(selectSeq.equals(mList.get(position).getVoteSeq())){
				vote_choice_layer.setVisibility(View.VISIBLE);
			}else{
				vote_choice_layer.setVisibility(View.GONE);
			}
		}else{
			vote_choice_layer.setVisibility(View.GONE);
		}
		// Rows 3 to 10 start hidden on every call and are re-shown below only as far as the
		// element count reaches, so a recycled row never keeps rows from a vote with more choices.
		choice_3.setVisibility(View.GONE);
		choice_4.setVisibility(View.GONE);
		choice_5.setVisibility(View.GONE);
		choice_6.setVisibility(View.GONE);
		choice_7.setVisibility(View.GONE);
		choice_8.setVisibility(View.GONE);
		choice_9.setVisibility(View.GONE);
		choice_10.setVisibility(View.GONE);
		Log.d(TAG,"element=" + mElement);
		// Choice titles and numbers are filled only on the row of the open vote, and only once
		// selectItem has stored elements.
		if(selectSeq!= null) {
			if (selectSeq.equals(mList.get(position).getVoteSeq())) {
				if (mElement != null) {
					Log.d(TAG, mElement.size() + "<--size");
					// Choices 1 and 2 are always filled and never hidden, so the element list
					// needs at least two entries; each entry needs both a choiceTitle and a
					// choiceNum child.
					choice_text_1.setText(mElement.get(0).findChild("choiceTitle").getContent());
					choice_count_1.setText(mElement.get(0).findChild("choiceNum").getContent());

					choice_text_2.setText(mElement.get(1).findChild("choiceTitle").getContent());
					choice_count_2.setText(mElement.get(1).findChild("choiceNum").getContent());

					// The element count picks how many extra rows appear; for example, a count of
					// 5 shows choice_3 to choice_5, filled from elements 2, 3 and 4.
					if (mElement.size() == 3) {
						choice_3.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
					} else if (mElement.size() == 4) {
						choice_3.setVisibility(View.VISIBLE);
						choice_4.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_text_4.setText(mElement.get(3).findChild("choiceTitle").getContent());

						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
						choice_count_4.setText(mElement.get(3).findChild("choiceNum").getContent());
					} else if (mElement.size() == 5) {
						choice_3.setVisibility(View.VISIBLE);
						choice_4.setVisibility(View.VISIBLE);
						choice_5.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_text_4.setText(mElement.get(3).findChild("choiceTitle").getContent());
						choice_text_5.setText(mElement.get(4).findChild("choiceTitle").getContent());

						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
						choice_count_4.setText(mElement.get(3).findChild("choiceNum").getContent());
						choice_count_5.setText(mElement.get(4).findChild("choiceNum").getContent());
					} else if (mElement.size() == 6) {
						choice_3.setVisibility(View.VISIBLE);
						choice_4.setVisibility(View.VISIBLE);
						choice_5.setVisibility(View.VISIBLE);
						choice_6.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_text_4.setText(mElement.get(3).findChild("choiceTitle").getContent());
						choice_text_5.setText(mElement.get(4).findChild("choiceTitle").getContent());
						choice_text_6.setText(mElement.get(5).findChild("choiceTitle").getContent());

						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
						choice_count_4.setText(mElement.get(3).findChild("choiceNum").getContent());
						choice_count_5.setText(mElement.get(4).findChild("choiceNum").getContent());
						choice_count_6.setText(mElement.get(5).findChild("choiceNum").getContent());
					} else if (mElement.size() == 7) {
						choice_3.setVisibility(View.VISIBLE);
						choice_4.setVisibility(View.VISIBLE);
						choice_5.setVisibility(View.VISIBLE);
						choice_6.setVisibility(View.VISIBLE);
						choice_7.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_text_4.setText(mElement.get(3).findChild("choiceTitle").getContent());
						choice_text_5.setText(mElement.get(4).findChild("choiceTitle").getContent());
						choice_text_6.setText(mElement.get(5).findChild("choiceTitle").getContent());
						choice_text_7.setText(mElement.get(6).findChild("choiceTitle").getContent());

						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
						choice_count_4.setText(mElement.get(3).findChild("choiceNum").getContent());
						choice_count_5.setText(mElement.get(4).findChild("choiceNum").getContent());
						choice_count_6.setText(mElement.get(5).findChild("choiceNum").getContent());
						choice_count_7.setText(mElement.get(6).findChild("choiceNum").getContent());
					} else if (mElement.size() == 8) {
						choice_3.setVisibility(View.VISIBLE);
						choice_4.setVisibility(View.VISIBLE);
						choice_5.setVisibility(View.VISIBLE);
						choice_6.setVisibility(View.VISIBLE);
						choice_7.setVisibility(View.VISIBLE);
						choice_8.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_text_4.setText(mElement.get(3).findChild("choiceTitle").getContent());
						choice_text_5.setText(mElement.get(4).findChild("choiceTitle").getContent());
						choice_text_6.setText(mElement.get(5).findChild("choiceTitle").getContent());
						choice_text_7.setText(mElement.get(6).findChild("choiceTitle").getContent());
						choice_text_8.setText(mElement.get(7).findChild("choiceTitle").getContent());

						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
						choice_count_4.setText(mElement.get(3).findChild("choiceNum").getContent());
						choice_count_5.setText(mElement.get(4).findChild("choiceNum").getContent());
						choice_count_6.setText(mElement.get(5).findChild("choiceNum").getContent());
						choice_count_7.setText(mElement.get(6).findChild("choiceNum").getContent());
						choice_count_8.setText(mElement.get(7).findChild("choiceNum").getContent());
					} else if (mElement.size() == 9) {
						choice_3.setVisibility(View.VISIBLE);
						choice_4.setVisibility(View.VISIBLE);
						choice_5.setVisibility(View.VISIBLE);
						choice_6.setVisibility(View.VISIBLE);
						choice_7.setVisibility(View.VISIBLE);
						choice_8.setVisibility(View.VISIBLE);
						choice_9.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_text_4.setText(mElement.get(3).findChild("choiceTitle").getContent());
						choice_text_5.setText(mElement.get(4).findChild("choiceTitle").getContent());
						choice_text_6.setText(mElement.get(5).findChild("choiceTitle").getContent());
						choice_text_7.setText(mElement.get(6).findChild("choiceTitle").getContent());
						choice_text_8.setText(mElement.get(7).findChild("choiceTitle").getContent());
						choice_text_9.setText(mElement.get(8).findChild("choiceTitle").getContent());

						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
						choice_count_4.setText(mElement.get(3).findChild("choiceNum").getContent());
						choice_count_5.setText(mElement.get(4).findChild("choiceNum").getContent());
						choice_count_6.setText(mElement.get(5).findChild("choiceNum").getContent());
						choice_count_7.setText(mElement.get(6).findChild("choiceNum").getContent());
						choice_count_8.setText(mElement.get(7).findChild("choiceNum").getContent());
						choice_count_9.setText(mElement.get(8).findChild("choiceNum").getContent());
					} else if (mElement.size() == 10) {
						choice_3.setVisibility(View.VISIBLE);
						choice_4.setVisibility(View.VISIBLE);
						choice_5.setVisibility(View.VISIBLE);
						choice_6.setVisibility(View.VISIBLE);
						choice_7.setVisibility(View.VISIBLE);
						choice_8.setVisibility(View.VISIBLE);
						choice_9.setVisibility(View.VISIBLE);
						choice_10.setVisibility(View.VISIBLE);
						choice_text_3.setText(mElement.get(2).findChild("choiceTitle").getContent());
						choice_text_4.setText(mElement.get(3).findChild("choiceTitle").getContent());
						choice_text_5.setText(mElement.get(4).findChild("choiceTitle").getContent());
						choice_text_6.setText(mElement.get(5).findChild("choiceTitle").getContent());
						choice_text_7.setText(mElement.get(6).findChild("choiceTitle").getContent());
						choice_text_8.setText(mElement.get(7).findChild("choiceTitle").getContent());
						choice_text_9.setText(mElement.get(8).findChild("choiceTitle").getContent());
						choice_text_10.setText(mElement.get(9).findChild("choiceTitle").getContent());

						choice_count_3.setText(mElement.get(2).findChild("choiceNum").getContent());
						choice_count_4.setText(mElement.get(3).findChild("choiceNum").getContent());
						choice_count_5.setText(mElement.get(4).findChild("choiceNum").getContent());
						choice_count_6.setText(mElement.get(5).findChild("choiceNum").getContent());
						choice_count_7.setText(mElement.get(6).findChild("choiceNum").getContent());
						choice_count_8.setText(mElement.get(7).findChild("choiceNum").getContent());
						choice_count_9.setText(mElement.get(8).findChild("choiceNum").getContent());
						choice_count_10.setText(mElement.get(9).findChild("choiceNum").getContent());
					} else {
						choice_3.setVisibility(View.GONE);
						choice_4.setVisibility(View.GONE);
						choice_5.setVisibility(View.GONE);
						choice_6.setVisibility(View.GONE);
						choice_7.setVisibility(View.GONE);
						choice_8.setVisibility(View.GONE);
						choice_9.setVisibility(View.GONE);
						choice_10.setVisibility(View.GONE);
					}

				}
			}
		}


		// In single mode every button is cleared before the toggle, so the tapped one then reads
		// as unselected and becomes selected: tapping an already selected choice keeps it
		// selected, and tapping another moves the selection.
		choice_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "TARGET1 = " + position + "////" + choice_bt_1.getBackground());
				if (mList.get(position).getVoteMulti().equals("N")) {
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}
				// In multi mode nothing was cleared, so this flips only choice 1 and leaves the
				// others as they were.
				if (choice_bt_1.isSelected()) {
					choice_bt_1.setSelected(false);
				} else {
					choice_bt_1.setSelected(true);
					}
			}
		});

		// Same rule as choice 1: single mode clears all buttons and selects this one, multi mode
		// toggles only this one.
		choice_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "TARGET2 = " + position + "////" + v.toString());
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_2.isSelected()) {
					choice_bt_2.setSelected(false);
				} else {
					choice_bt_2.setSelected(true);
				}

			}
		});


		// Same rule as choice 1, applied to the third button.
		choice_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_3.isSelected()) {
					choice_bt_3.setSelected(false);
				} else {
					choice_bt_3.setSelected(true);
				}

			}
		});


		// Same rule as choice 1, applied to the fourth button.
		choice_4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_4.isSelected()) {
					choice_bt_4.setSelected(false);
				} else {
					choice_bt_4.setSelected(true);
				}

			}
		});


		// Same rule as choice 1, applied to the fifth button.
		choice_5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_5.isSelected()) {
					choice_bt_5.setSelected(false);
				} else {
					choice_bt_5.setSelected(true);
				}

			}
		});


		// Same rule as choice 1, applied to the sixth button.
		choice_6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_6.isSelected()) {
					choice_bt_6.setSelected(false);
				} else {
					choice_bt_6.setSelected(true);
				}

			}
		});



		// Same rule as choice 1, applied to the seventh button.
		choice_7.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_7.isSelected()) {
					choice_bt_7.setSelected(false);
				} else {
					choice_bt_7.setSelected(true);
				}

			}
		});





		// Same rule as choice 1, applied to the eighth button.
		choice_8.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_8.isSelected()) {
					choice_bt_8.setSelected(false);
				} else {
					choice_bt_8.setSelected(true);
				}

			}
		});





		// Same rule as choice 1, applied to the ninth button.
		choice_9.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_9.isSelected()) {
					choice_bt_9.setSelected(false);
				} else {
					choice_bt_9.setSelected(true);
				}

			}
		});




		// Same rule as choice 1, applied to the tenth button.
		choice_10.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mList.get(position).getVoteMulti().equals("N")){
					choice_bt_1.setSelected(false);
					choice_bt_2.setSelected(false);
					choice_bt_3.setSelected(false);
					choice_bt_4.setSelected(false);
					choice_bt_5.setSelected(false);
					choice_bt_6.setSelected(false);
					choice_bt_7.setSelected(false);
					choice_bt_8.setSelected(false);
					choice_bt_9.setSelected(false);
					choice_bt_10.setSelected(false);
				}

				if (choice_bt_10.isSelected()) {
					choice_bt_10.setSelected(false);
				} else {
					choice_bt_10.setSelected(true);
				}

			}
		});



		// The listeners set above replace any earlier ones on a recycled row, so each click acts
		// on the current position.
		return cView;
	}
	public void radioReset(){
		
	}
}
