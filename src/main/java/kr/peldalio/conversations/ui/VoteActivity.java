/*
 * Shows the votes stored for the current conversation in a list, opens a vote-creation screen, and
 * reacts when votes are created, detailed, completed or deleted. Vote rows come from the local
 * database through DatabaseBackend, keyed by the conversation UUID. Single votes are also fetched
 * from the server through xmppConnectionService.getVote, which receives this activity as its
 * context. creatVote, DetailVote and deleteVote first change state, then start a short thread
 * whose only job is to post a message to one of three handlers, so the list refresh runs on the
 * thread that created those handlers. The fields voteseq and voteowner are set from the launching
 * intent or from a returned creation result, and creatVote reads them later.
 */
package kr.peldalio.conversations.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Vote;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.ui.adapter.VoteAdapter;
import kr.peldalio.conversations.xml.Element;

public class VoteActivity extends MessageActivity implements View.OnClickListener{
	private final String TAG = this.getClass().getSimpleName();
	private static final String INTENT_ACTION = "eu.siacs.conversations.ui";

	LinearLayout vote_notlistview,vote_add;	
	List<Vote> voteList;
	List<Element> mElement;
	VoteAdapter Vadapter;
	ListView vote_listview;
	ImageView vote_cancel;
	DatabaseBackend databaseBackend;
	Context mContext;
	/**
	 * Per-vote state carried between calls: voteseq and voteowner are copied into the Vote that
	 * creatVote builds, and votecheck stays "N" in the shown code.
	 */
	String date = null,voteseq = null,voteendtime = null,votetitle = null,votecheck="N",voteowner="N";
	String mSeq;
	/**
	 * Request code that onActivityResult matches to recognise the return from VoteCreateActivity.
	 */
	final static int VOTE_REQUEST = 0x009;
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views even when a worker thread posts the message.
	 */
	final Handler voteSentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			voteUpdate();
		}
	};
	
	final Handler voteDetailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			voteDetailUpdate();
		}
	};
	
	final Handler voteDeleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			voteDeleteUpdate();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_vote_list);
		
		mContext = this;
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		
		vote_cancel = (ImageView)findViewById(R.id.vote_cancel);
		vote_cancel.setOnClickListener(this);
		
		vote_add = (LinearLayout)findViewById(R.id.vote_add);
		vote_add.setOnClickListener(this);
		
		vote_notlistview = (LinearLayout)findViewById(R.id.vote_notlistview);
		vote_listview = (ListView)findViewById(R.id.vote_listview);
		
		// voteList is still unset here; voteUpdate, called from onStart, replaces this adapter
		// with one built from the database.
		Vadapter = new VoteAdapter(this,voteList,xmppConnectionService);
		
		Intent i = getIntent();
		//전달받은 투표가 로컬에 없으면 서버에 요청
		if(i.getStringExtra("voteseq") != null){
			voteseq = i.getStringExtra("voteseq");
			Log.d(TAG, "VOTESEQ====="+voteseq);
			Log.d(TAG, "VOTESEQ====="+databaseBackend.getVoteSeq(voteseq).size());
			// An empty local result for this sequence triggers the server fetch, which always uses
			// the first account.
			if(databaseBackend.getVoteSeq(voteseq).size() == 0){
				Log.d(TAG, "VOTESEQ====="+voteseq);
				xmppConnectionService.getVote(xmppConnectionService.getAccounts().get(0), voteseq, mContext);
				
			}
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the creation request carrying data is handled: the new sequence is announced in the
		// chat as a vote-type message, kept in voteseq with voteowner set to Y, and then fetched
		// from the server.
		if((requestCode == VOTE_REQUEST) && (data != null)){
			String seq = data.getStringExtra("SEQ");
			
			Log.d(TAG, "seq=="+seq);
			sendMessage("투표가등록되었습니다.", "", "", "", "", "","vote",seq, 0, 1);
			voteseq = seq;
			voteowner = "Y";
			
			xmppConnectionService.getVote(xmppConnectionService.getAccounts().get(0), seq, mContext);
		}
		
	}
	
	/**
	 * Saves a Vote built from the conversation UUID and the current voteseq, votecheck and
	 * voteowner plus the given values, so those fields must already hold this vote's data; the
	 * list then refreshes through voteSentHandler.
	 */
	public void creatVote(String voteendtime, String votetitle,String multiCheck,String addItem,String voteCnt){
		Vote vote = new Vote(conversation.getUuid(),voteseq,votecheck, voteendtime ,votetitle,voteowner,multiCheck,addItem,voteCnt);
		databaseBackend.createVote(vote);
		
		Thread t = new Thread() {
			public void run() {
				Message message = Message.obtain();
				message.what = 0;
				voteSentHandler.sendMessage(message);
			}
		};
		t.start();
	}
	
	/**
	 * Rereads the conversation's votes. When any exist it installs a fresh adapter and shows the
	 * list; with none it shows the empty-state layout instead.
	 */
	public void voteUpdate(){
		voteList = databaseBackend.getVote(conversation.getUuid());

		if(voteList.size() > 0){
			Log.d(TAG, databaseBackend.getVote(conversation.getUuid()).get(0).getVoteTitle());
			voteList = databaseBackend.getVote(conversation.getUuid());
			Vadapter = new VoteAdapter(this,voteList,xmppConnectionService);
			vote_listview.setAdapter(Vadapter);
			Vadapter.setItem(voteList);
			Vadapter.notifyDataSetChanged();
			vote_notlistview.setVisibility(View.GONE);
			vote_listview.setVisibility(View.VISIBLE);
		}else{
			vote_notlistview.setVisibility(View.VISIBLE);
			vote_listview.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Marks the vote done in the database by its sequence, then rebuilds the list so the change
	 * shows at once.
	 */
	public void voteComplete(String seq){
		databaseBackend.setVoteComplete(seq);
		voteUpdate();
	}
	
	public void voteDetailUpdate(){
		Vadapter.notifyDataSetChanged();
	}
	
	/**
	 * Hands the server's detail elements for vote seq to the current adapter, then posts to
	 * voteDetailHandler so notifyDataSetChanged runs on the main thread.
	 */
	public void DetailVote(List<Element> elements,String seq ){
		mElement = elements;
		mSeq = seq;
        Vadapter.selectItem(mElement,mSeq);
		
		Thread t = new Thread() {
			public void run() {
				Message message = Message.obtain();
				message.what = 0;
				voteDetailHandler.sendMessage(message);
			}
		};
		t.start();
	}
	
	/**
	 * Deletes by sequence alone, using a Vote that holds only that value, and refreshes through
	 * voteDeleteHandler.
	 */
	public void deleteVote(String voteSeq){
		Vote vote = new Vote(voteSeq);
		databaseBackend.deleteVote(vote);
		
		Thread t = new Thread() {
			public void run() {
				Message message = Message.obtain();
				message.what = 0;
				voteDeleteHandler.sendMessage(message);
			}
		};
		t.start();
	}
	
	/**
	 * Unlike voteUpdate, the non-empty branch leaves view visibility unchanged, and the empty
	 * branch reuses the existing adapter with the empty list before showing the empty-state
	 * layout.
	 */
	public void voteDeleteUpdate(){
		voteList = databaseBackend.getVote(conversation.getUuid());

		if(voteList.size() > 0){
			Log.d(TAG, databaseBackend.getVote(conversation.getUuid()).get(0).getVoteTitle());
			voteList = databaseBackend.getVote(conversation.getUuid());
			Vadapter = new VoteAdapter(this,voteList,xmppConnectionService);
			vote_listview.setAdapter(Vadapter);
			Vadapter.setItem(voteList);
			Vadapter.notifyDataSetChanged();
		}else{
			voteList = databaseBackend.getVote(conversation.getUuid());
			Vadapter.setItem(voteList);
			Vadapter.notifyDataSetChanged();
			vote_notlistview.setVisibility(View.VISIBLE);
			vote_listview.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();	
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);	
		}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.vote_cancel:
			onBackPressed();
			break;
		case R.id.vote_add:
			Intent int_vote = new Intent(getApplicationContext(), VoteCreateActivity.class);
			startActivityForResult(int_vote, VOTE_REQUEST);
			break;
		}		
	}
	
	/**
	 * Refreshes on every start, so returning from the creation screen shows the current database
	 * contents.
	 */
	@Override
	public void onStart() {
		super.onStart();
		voteUpdate();
	}
	
	/**
	 * Schedules a wall-clock RTC alarm that starts an activity matching INTENT_ACTION; RTC does
	 * not wake a sleeping device, so delivery waits until it next wakes.
	 */
	private void setAlarm(Context context, long delayMillis) {
        Log.i(TAG, "setAlarm()");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(INTENT_ACTION);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // delayMillis is added straight to wall-clock milliseconds, so the offset is in milliseconds.
        // For example, 5000 fires about five seconds later.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pIntent);
    }
    
    @SuppressWarnings("unused")
	private void releaseAlarm(Context context) {
        Log.i(TAG, "releaseAlarm()");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(INTENT_ACTION);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        am.cancel(pIntent);
    }
	
	/**
	 * Formats milliseconds since the epoch with the given SimpleDateFormat pattern in the default
	 * time zone and locale; with pattern HH:mm, a value one hour and five minutes past a local
	 * midnight gives 01:05.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in
		// milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());

	}
}
