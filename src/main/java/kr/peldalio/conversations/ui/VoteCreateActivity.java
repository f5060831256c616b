/*
 * Builds a poll from what the user enters and hands it to the connection service to send. onCreate
 * records the current time in two forms, binds the views and routes their clicks to onClick. The
 * date and time pickers update the chosen end fields and endCal together, and the plus button
 * shows the choice fields one at a time. voteComplete turns the non-blank choices into select
 * elements, checks the title, the choice count and the end time, and only then calls
 * sendVoteCreate. getvoteSeqNum hands a sequence string back to the caller and closes the screen.
 */
package kr.peldalio.conversations.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.utils.CustomEditText;
import kr.peldalio.conversations.utils.DrawableClickListener;
import kr.peldalio.conversations.xml.Element;

public class VoteCreateActivity extends XmppActivity implements View.OnClickListener {
	
	/**
	 * Log tag, taken from the runtime class name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	Context mContext;
	
	DatabaseBackend databaseBackend;
	
	/**
	 * nowCal is the moment the screen opened; endCal is reset by each picker callback to hold the
	 * chosen end moment.
	 */
	Calendar nowCal, endCal;
	
	/**
	 * Snapshot of the opening time, used both for the display text and for the packed start
	 * number.
	 */
	int nowYear = 0,nowMonth = 0,nowDay = 0,nowHour = 0,nowMinute = 0;
	
	/**
	 * The end the user is choosing. It starts equal to now, so the pickers open on the current
	 * date and time, and an end left untouched fails the end-time check in voteComplete.
	 */
	int mYear = 0, mMonth = 0, mDay = 0, mHour = 0, mMinute = 0;
	
	/**
	 * Both hold the 12-digit year-month-day-hour-minute form with Calendar's 0-based month, so
	 * comparing them as longs orders moments correctly; an hour of 9 and minute of 5 give "0905"
	 * as the last four digits.
	 */
	long intNowDayTime = 0;
	long intEndDayTime = 0;
	
	/**
	 * Number of choice fields on screen. Fields 0 and 1 start shown, and each plus click raises
	 * this by one, up to 10.
	 */
	int openchoiceNum = 2;
	
	/**
	 * nowDayTime is the opening time in epoch milliseconds, sent as the vote's start; sendTime is
	 * the packed string parsed into intNowDayTime.
	 */
	String nowDayTime,sendTime;
	
	String nowDayText;
	String nowTimeText;
	
	/**
	 * Holds the dialog last built by showAlert.
	 */
	AlertDialog alert;
	
	//제목
	CustomEditText vote_edit_title_text;
	/**
	 * Shows the trimmed title length against 30.
	 */
	TextView vote_edit_title_size;
	
	//선택 글
	CustomEditText vote_edit_choice_text0;
	CustomEditText vote_edit_choice_text1;
	CustomEditText vote_edit_choice_text2;
	CustomEditText vote_edit_choice_text3;
	CustomEditText vote_edit_choice_text4;
	CustomEditText vote_edit_choice_text5;
	CustomEditText vote_edit_choice_text6;
	CustomEditText vote_edit_choice_text7;
	CustomEditText vote_edit_choice_text8;
	CustomEditText vote_edit_choice_text9;
	
	//중복 옵션 선택
	String multichoice = "N";
	
	//선택지 추가 옵션 선택
	String addchoice = "N";
	
	
	
	LinearLayout vote_edit_multi_cancel;
	LinearLayout vote_edit_multi_confirm;
	LinearLayout vote_edit_addchoice_cancel;
	LinearLayout vote_edit_addchoice_confirm;
	ImageView vote_edit_multi_cancel_bt;
	ImageView vote_edit_multi_confirm_bt;
	ImageView vote_edit_addchoice_cancel_bt;
	ImageView vote_edit_addchoice_confirm_bt;
	
	//종료날짜 
	LinearLayout vote_edit_day,vote_edit_time;
	TextView vote_edit_day_text;
	TextView vote_edit_time_text;
	
	RelativeLayout vote_edit_choice_plus;
	TextView vote_edit_endtime;
	
	//종료 시간
	long endTime;
	
	ImageView vote_cancel;
	LinearLayout vote_complete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_vote_create);
		
		mContext = this;
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		
		// Both calendars start at the current instant; only the picker listeners change endCal
		// after this.
		nowCal = new GregorianCalendar();
		endCal = new GregorianCalendar();

	    nowYear = nowCal.get(GregorianCalendar.YEAR);//년
	    // MONTH is 0-based and stays 0-based in the packed numbers; only the display strings add
	    // 1.
	    nowMonth = nowCal.get(GregorianCalendar.MONTH);//월
	    nowDay = nowCal.get(GregorianCalendar.DAY_OF_MONTH);//일
	    nowHour = nowCal.get(GregorianCalendar.HOUR_OF_DAY);//시
	    nowMinute =  nowCal.get(GregorianCalendar.MINUTE);//분
		
		mYear = nowYear;
		mMonth = nowMonth;
		mDay = nowDay;
		mHour = nowHour;
		mMinute = nowMinute;	    


	    vote_cancel = (ImageView) findViewById(R.id.vote_cancel);
	    vote_cancel.setOnClickListener(this);
	    
	    vote_complete = (LinearLayout) findViewById(R.id.vote_complete);
	    vote_complete.setOnClickListener(this);
	    
	    vote_edit_day_text = (TextView) findViewById(R.id.vote_edit_day_text);
	    vote_edit_time_text = (TextView) findViewById(R.id.vote_edit_time_text);
	    
	    vote_edit_title_size = (TextView) findViewById(R.id.vote_edit_title_size);
	    vote_edit_title_text = (CustomEditText) findViewById(R.id.vote_edit_title_text);
	    
	    // Tapping the right-hand drawable clears the title; taps on other positions are ignored.
	    vote_edit_title_text.setDrawableClickListener(new DrawableClickListener() { 
	    public void onClick(DrawablePosition target) {
	        switch (target) {
	            case RIGHT:
	                Log.d(TAG, "RIGHT"); 
	                vote_edit_title_text.setText("");
	                break;
	            default:
	                break;
	            }
	        }
	    });
	    
	    // Sets the counter once for any text already present, then the watcher refreshes it on
	    // every change.
	    vote_edit_title_size.setText(vote_edit_title_text.getText().toString().trim().length()+"/30");
	    vote_edit_title_text.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				vote_edit_title_size.setText(vote_edit_title_text.getText().toString().trim().length()+"/30");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	    
	    vote_edit_title_text.setOnKeyListener(new View.OnKeyListener() {
	    	
	    	@Override
	    	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		// Consuming Enter keeps the title on one line; every other key is passed on.
	    		if(keyCode == KeyEvent.KEYCODE_ENTER){
	    			return true;
	    		}
	    		return false;
	    	}
	    });
	    
	    vote_edit_choice_text0 = (CustomEditText) findViewById(R.id.vote_edit_choice_text0);
	    vote_edit_choice_text1 = (CustomEditText) findViewById(R.id.vote_edit_choice_text1);
	    vote_edit_choice_text2 = (CustomEditText) findViewById(R.id.vote_edit_choice_text2);
	    vote_edit_choice_text3 = (CustomEditText) findViewById(R.id.vote_edit_choice_text3);
	    vote_edit_choice_text4 = (CustomEditText) findViewById(R.id.vote_edit_choice_text4);
	    vote_edit_choice_text5 = (CustomEditText) findViewById(R.id.vote_edit_choice_text5);
	    vote_edit_choice_text6 = (CustomEditText) findViewById(R.id.vote_edit_choice_text6);
	    vote_edit_choice_text7 = (CustomEditText) findViewById(R.id.vote_edit_choice_text7);
	    vote_edit_choice_text8 = (CustomEditText) findViewById(R.id.vote_edit_choice_text8);
	    vote_edit_choice_text9 = (CustomEditText) findViewById(R.id.vote_edit_choice_text9);
	    
	    vote_edit_day = (LinearLayout) findViewById(R.id.vote_edit_day);
	    vote_edit_day.setOnClickListener(this);
	    vote_edit_time = (LinearLayout) findViewById(R.id.vote_edit_time);
	    vote_edit_time.setOnClickListener(this);
	    

	    
	    nowDayText	=	nowYear+"."+(nowMonth+1)+"."+nowDay; 
	    nowTimeText	=	 nowHour+":"+nowMinute;
	   
	    // zero-padded so the numeric comparison with the end time holds
	    sendTime = String.format(Locale.US, "%04d%02d%02d%02d%02d", nowYear, nowMonth, nowDay, nowHour, nowMinute);
	    // The zero-padded digits parse directly as a long, so intNowDayTime keeps the same
	    // ordering as the time it encodes.
	    intNowDayTime = Long.parseLong(sendTime);
	    nowDayTime = ""+nowCal.getTimeInMillis();
	    
	    vote_edit_day_text.setText(nowDayText);
	    vote_edit_time_text.setText(nowTimeText);
	    
	    vote_edit_choice_plus = (RelativeLayout) findViewById(R.id.vote_edit_choice_plus);
	    vote_edit_choice_plus.setOnClickListener(this);
	    
	    //중복 선택
	    vote_edit_multi_cancel = (LinearLayout) findViewById(R.id.vote_edit_multi_cancel);
	    vote_edit_multi_cancel.setOnClickListener(this);
	    vote_edit_multi_confirm = (LinearLayout) findViewById(R.id.vote_edit_multi_confirm);
	    vote_edit_multi_confirm.setOnClickListener(this);
	    
	    
	    //선택지 추가하기
	    vote_edit_addchoice_cancel = (LinearLayout) findViewById(R.id.vote_edit_addchoice_cancel);
	    vote_edit_addchoice_cancel.setOnClickListener(this);
	    vote_edit_addchoice_confirm = (LinearLayout) findViewById(R.id.vote_edit_addchoice_confirm);
	    vote_edit_addchoice_confirm.setOnClickListener(this);
	    
	    vote_edit_multi_cancel_bt = (ImageView) findViewById(R.id.vote_edit_multi_cancel_bt);
	    vote_edit_multi_confirm_bt = (ImageView) findViewById(R.id.vote_edit_multi_confirm_bt);
	    vote_edit_addchoice_cancel_bt = (ImageView) findViewById(R.id.vote_edit_addchoice_cancel_bt);
	    vote_edit_addchoice_confirm_bt = (ImageView) findViewById(R.id.vote_edit_addchoice_confirm_bt);
	    
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Called right after finish, so the reverse slide animation plays as the screen closes.
		overridePendingTransition(R.anim.anim_prev_in,R.anim.anim_prev_out);
	}

	@Override
	protected void onBackendConnected() {
	}
	
	public void voteComplete(){
		
		// All ten fields are read, shown or not. Blank and whitespace-only entries are dropped,
		// and the rest keep their field order.
		TextView questionView[] = {vote_edit_choice_text0,vote_edit_choice_text1,vote_edit_choice_text2,vote_edit_choice_text3,vote_edit_choice_text4,
				vote_edit_choice_text5,vote_edit_choice_text6,vote_edit_choice_text7,vote_edit_choice_text8,vote_edit_choice_text9};
		ArrayList<String> choiceQuestion = new ArrayList<String>();
		
		
		for(int i=0;i<10;i++){
			if(!questionView[i].getText().toString().trim().equals(("")))
				choiceQuestion.add(questionView[i].getText().toString().trim());
			
		}
		
		List<Element> children = new ArrayList<Element>();
		// choiceNum counts the kept choices from 1. With fields 0 and 2 filled and field 1 blank,
		// the two choices get numbers 1 and 2.
		for(int i=0;i<choiceQuestion.size();i++){
			Element select = new Element("select");
			
			Element choiceTitle = new Element("choiceTitle")
			.setContent(""+choiceQuestion.get(i));
			
			Element choiceNum = new Element("choiceNum")
			.setContent(""+(i+1));
			
			select.addChild(choiceTitle);
			select.addChild(choiceNum);	
			
			children.add(select);
		}

		// Packs the chosen end the same way intNowDayTime was packed, so an end in the same minute
		// as the opening time gives an equal number and is rejected by the >= check below.
		intEndDayTime = Long.parseLong(String.format(Locale.US, "%04d%02d%02d%02d%02d", mYear, mMonth, mDay, mHour, mMinute));
		
		// The checks run in order and only the first failure shows an alert: empty trimmed title,
		// then fewer than two choices, then an end not after the opening time.
		if(vote_edit_title_text.getText().toString().trim().equals(""))
			showAlert(getResources().getString(R.string.vote_alert_notitle));
		else if(choiceQuestion.size()<2){
			showAlert(getResources().getString(R.string.vote_alert_nochoice));
		} else if(intNowDayTime>=intEndDayTime){
			showAlert(getResources().getString(R.string.vote_alert_endtime));
		}
		else{
			// Sends with the first account. The title goes untrimmed, and the start and end go as
			// epoch-millisecond strings.
			xmppConnectionService.sendVoteCreate(xmppConnectionService.getAccounts().get(0),
					vote_edit_title_text.getText().toString(),nowDayTime,""+endTime,multichoice,addchoice,children,mContext);
		}
		
	}
	
	public void showAlert(String content){
		// The dialog can't be cancelled, so only its confirm button closes it.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(content)
		.setCancelable(false)
		.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alert = alt_bld.create();
		alert.show();
	}
	
	/**
	 * Hands the sequence string to the activity that started this one under "SEQ" with RESULT_OK,
	 * then closes this screen.
	 */
	public void getvoteSeqNum(String seq){
		
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra("SEQ", seq);
		
		setResult(RESULT_OK,resultIntent);
		
		finish();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.vote_cancel:
				onBackPressed();
			break;
			
			case R.id.vote_complete:
				voteComplete();
			break;
			 
			case R.id.vote_edit_choice_plus:
				// Each click shows the next hidden field. Once all ten are shown, the click
				// returns without changing anything.
				if(openchoiceNum==2){
					openchoiceNum = 3;
					vote_edit_choice_text2.setVisibility(View.VISIBLE);
				}else if(openchoiceNum==3){
					openchoiceNum = 4;
					vote_edit_choice_text3.setVisibility(View.VISIBLE);
				}else if(openchoiceNum==4){
					openchoiceNum = 5;
					vote_edit_choice_text4.setVisibility(View.VISIBLE);
				}else if(openchoiceNum==5){
					openchoiceNum = 6;
					vote_edit_choice_text5.setVisibility(View.VISIBLE);
				}else if(openchoiceNum==6){
					openchoiceNum = 7;
					vote_edit_choice_text6.setVisibility(View.VISIBLE);
				}else if(openchoiceNum==7){
					openchoiceNum = 8;
					vote_edit_choice_text7.setVisibility(View.VISIBLE);
				}else if(openchoiceNum==8){
					openchoiceNum = 9;
					vote_edit_choice_text8.setVisibility(View.VISIBLE);
				}else if(openchoiceNum==9){
					openchoiceNum = 10;
					vote_edit_choice_text9.setVisibility(View.VISIBLE);
				}
				else return;
			break;
			
			
			
			case R.id.vote_edit_day:
				// The dialog opens on the stored end date, so a second edit starts from the
				// previous choice.
				new DatePickerDialog(mContext, mDatersetListener, mYear,mMonth, mDay).show();
			break;
			
			case R.id.vote_edit_time:
				// false selects 12-hour display in the dialog; the hour passed back is still in
				// the 0 to 23 range.
				new TimePickerDialog(mContext, mTimeSetListener, mHour,mMinute,false).show();
				
			break;

			case R.id.vote_edit_multi_cancel:
				// The two rows act as a radio pair: the tapped row gets the check image, the other
				// is cleared, and multichoice becomes "N" or "Y", which is sent as-is to
				// sendVoteCreate.
				vote_edit_multi_cancel_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_check));
				vote_edit_multi_confirm_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_off));
				multichoice = "N";
			break;
			
			case R.id.vote_edit_multi_confirm:
				vote_edit_multi_cancel_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_off));
				vote_edit_multi_confirm_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_check));
				multichoice = "Y";
			break;
			
			case R.id.vote_edit_addchoice_cancel:
				// Same radio pair pattern for addchoice, which sendVoteCreate also receives as "N"
				// or "Y".
				vote_edit_addchoice_cancel_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_check));
				vote_edit_addchoice_confirm_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_off));
				addchoice = "N";
			break;
			
			case R.id.vote_edit_addchoice_confirm:
				vote_edit_addchoice_cancel_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_off));
				vote_edit_addchoice_confirm_bt.setBackground(getResources().getDrawable(R.drawable.vote_radiobtn_check));
				addchoice = "Y";
			break;
		
		}
		
	}
	
	//종료날짜
	DatePickerDialog.OnDateSetListener mDatersetListener = new DatePickerDialog.OnDateSetListener() {
		// A new date keeps the stored hour and minute and sets seconds to zero; endTime becomes
		// the combined moment in epoch milliseconds.
		public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			
			vote_edit_day_text.setText(mYear+"."+(mMonth+1)+"."+mDay); 
			
			endCal.set(year,monthOfYear,dayOfMonth,mHour,mMinute,00);
			endTime = endCal.getTimeInMillis();
			
		}
	};
	
	
	// 시간 설정 Handler
	TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// A new time rebuilds endCal from the stored date, so after either picker endTime matches
		// all five chosen fields.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;

			vote_edit_time_text.setText(mHour+":"+mMinute);

			endCal.set(mYear,mMonth,mDay,mHour,mMinute,00);
			endTime = endCal.getTimeInMillis();
			
		}
	};

}
