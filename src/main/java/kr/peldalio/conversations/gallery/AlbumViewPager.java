/*
 * Shows the files of one conversation's storage directory (Common.ex_storage + Uuid) as
 * full-screen pages, with buttons to save, share, delete and inspect the file on the current page
 * and to open a grid of the same files. onCreate reads the Uuid, FileId and PagerNum extras, turns
 * FileId into a page index through getFileIdNum, and hands the directory to CustomPagerAdapter.
 * The adapter, getFileIdNum and getFile each list the directory again on every call, so a page
 * index means a position in that listing. Uuid must be set before anything that lists the
 * directory. PagerNum holds the shown page and is passed on to ImageGrid.
 */
package kr.peldalio.conversations.gallery;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.ui.Common;
import kr.peldalio.conversations.ui.MessageActivity;

/**
 * The activity is itself the click listener for the save, share, delete and info buttons.
 */
public class AlbumViewPager extends FragmentActivity implements OnClickListener{
	private final String TAG = getClass().getSimpleName();
	ViewPager mViewPager;
	ImageView down_btn,share_btn,del_btn,album_info;
	RelativeLayout album_view_frame, album_relative_zero;
	/**
	 * popup and popupview are rebuilt on each albumInfoPopup call, and the popup's OK handler
	 * reads them.
	 */
	PopupWindow popup;													
	View popupview;	
	DatabaseBackend databaseBackend;
	/**
	 * Formats the send date with the year and no time of day.
	 */
	private static final int FULL_DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_SHOW_YEAR;
	/**
	 * Filled by setSenderInfo with the conversation's file messages.
	 */
	List<Message> mList=new ArrayList<Message>();
	Message cur_message=null;
	ImageView sender_img;
	TextView sender_name, send_date;
	TextView album_info_format, album_info_size, album_info_resolution;
	private static final int EXIT = 0;
	/**
	 * Folder that fileDown writes copies into, built once per instance from the public Pictures
	 * folder plus "/AM".
	 */
	private final String DOWN_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/AM";
	ImageView album_pic_zero,album_img_zero;
	AlertDialog alert;
	/**
	 * Conversation id, also the name of the subdirectory under Common.ex_storage that holds the
	 * files.
	 */
	String Uuid;
	/**
	 * File name without its extension, used to find the starting page.
	 */
	String FileId;
	/**
	 * Index of the shown page, kept current by the page listener and handed to ImageGrid.
	 */
	public int PagerNum = 0;
	ImageButton grid_album;
	/**
	 * Returns the external storage root path with "/Drawing" appended.
	 */
	public String getSDPath(){ 
		File sdDir = Environment.getExternalStorageDirectory();//获取根目录 
		String SDPath = sdDir.getAbsolutePath();
	    return SDPath +"/Drawing"; 

	}
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The action bar is hidden and the window made full screen before the layout is set.
	        getActionBar().hide();
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN); //풀 스크린으로 바꿔주기 
	        setContentView(R.layout.album_main);
	        Intent intent = getIntent();
	        Log.d(TAG,"uuid : " + Uuid);
	        // Uuid must be read before FileId, because getFileIdNum lists the directory named by
	        // Uuid.
	        if(getIntent().getStringExtra("Uuid") != null) {
                Uuid = intent.getStringExtra("Uuid");
        }
	        if( getIntent().getStringExtra("FileId") != null) {
	                FileId = intent.getStringExtra("FileId");
	                PagerNum = getFileIdNum();
	        }
	        // A nonzero PagerNum extra overrides the page found from FileId. A value of 0 cannot
	        // be told apart from a missing extra, so it leaves the FileId page in place.
	        if(getIntent().getIntExtra("PagerNum",0) != 0) {
	                PagerNum = intent.getIntExtra("PagerNum",0);
	        }
			databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
	        down_btn = (ImageView) findViewById(R.id.down_btn);
	        share_btn = (ImageView) findViewById(R.id.share_btn);
	        del_btn = (ImageView) findViewById(R.id.del_btn);
	        album_info = (ImageView)findViewById(R.id.album_info);
	        album_img_zero = (ImageView)findViewById(R.id.album_img_zero);
	        sender_img=(ImageView)findViewById(R.id.sender_img);
	        sender_name=(TextView)findViewById(R.id.sender_name);
	        send_date=(TextView)findViewById(R.id.send_date);
	        down_btn.setOnClickListener(this);
	        share_btn.setOnClickListener(this);
	        del_btn.setOnClickListener(this);
	        album_info.setOnClickListener(this);
	        // Tapping album_img_zero closes the viewer.
	        album_img_zero.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                        finish();
                }
        });
	        album_pic_zero = (ImageView)findViewById(R.id.album_pic_zero); 
            album_view_frame = (RelativeLayout)findViewById(R.id.album_view_frame); 
			album_relative_zero = (RelativeLayout)findViewById(R.id.album_relative_zero);  
	        mViewPager = (ViewPager) findViewById(R.id.pager);
	        grid_album = (ImageButton)findViewById(R.id.grid_album);
	        // FLAG_ACTIVITY_NO_HISTORY keeps the grid out of the back stack after the user leaves
	        // it.
	        grid_album.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                		Intent intent = new Intent(AlbumViewPager.this,ImageGrid.class);
                    	intent.putExtra("Uuid", Uuid);
                    	intent.putExtra("PagerNum", PagerNum);
              				intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
              				startActivity(intent); 
                }
        });
	        // The adapter is set before setCurrentItem so the requested page lies within the
	        // adapter's count.
	        mViewPager.setAdapter(new CustomPagerAdapter(this));
	        mViewPager.setCurrentItem(PagerNum);
	        // All three callbacks write PagerNum. During a drag onPageScrolled reports the
	        // leftmost visible page, and once the scroll state changes PagerNum is reset from
	        // getCurrentItem.
	        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @TargetApi(16) @Override
                public void onPageSelected(int postion) {
                	PagerNum = postion;
                    
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                	PagerNum = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                	PagerNum = mViewPager.getCurrentItem();
                    Log.d(TAG,"pagernum : " + PagerNum);

                }
        });
	    }
	 	
	 	@Override
        public void onClick(View v) {
                // Chooses the action by the id of the tapped view.
                switch(v.getId()) {
                case R.id.album_info:
                        albumInfoPopup();
                        break;
                case R.id.down_btn:
                        // Decodes the current file. For a video or any file that cannot be decoded
                        // the bitmap is null, and fileDown then copies the raw bytes.
                        Bitmap bitmap = BitmapFactory.decodeFile(Common.ex_storage + Uuid + "/" + getFile().getName());
                        // fileDown catches every exception itself and reports whether the file was
                        // written.
                        Toast.makeText(AlbumViewPager.this, getResources().getString(fileDown(bitmap) ? R.string.file_save : R.string.file_save_fail), Toast.LENGTH_SHORT).show();
                        break;
                case R.id.share_btn:
                        // The file URI is always shared with type image/jpeg, whatever its
                        // extension, through a chooser titled "AM".
                        final Intent msg = new Intent(Intent.ACTION_SEND);
                        Uri uri = Uri.fromFile(getFile());
                        msg.putExtra(Intent.EXTRA_STREAM, uri);
                        Log.d(TAG,"share0 : " + uri);
                        msg.setType("image/jpeg");
                        startActivity(Intent.createChooser(msg, "AM"));
                        break;
                case R.id.del_btn:
                        // The positive button only dismisses the dialog. The negative button
                        // carries out the delete.
                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(AlbumViewPager.this);
                             alt_bld.setMessage(getResources().getString(R.string.file_delete)).setCancelable(
                                     false).setPositiveButton("취소",
                             new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int id) {
                                   // Action for 'NO' Button
                                      dialog.cancel();
                              }
                        }).setNegativeButton("확인",
                             new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int id) {
                                   // Action for 'Yes' Button
                            	  dialog.cancel();
                                      // The path is taken from the page shown when the user
                                      // confirms, not when the dialog opened.
                                      String filename = Common.ex_storage + Uuid + "/" + getFile().getName();
                                      fileDelete(filename);
                                      Toast.makeText(AlbumViewPager.this,getResources().getString(R.string.file_delete_success), Toast.LENGTH_SHORT).show();
                                      // curPage is read after the delete. getCount lists the
                                      // directory again, so it already leaves out the removed
                                      // file.
                                      int curPage = mViewPager.getCurrentItem();
                                      Log.d(TAG,"getcount : " + mViewPager.getAdapter().getCount() + "   " +curPage);
                                      // If files remain, the pager moves to a neighbour of the
                                      // deleted page once the new adapter is set: from page 0 to the
                                      // next file, which now stands at page 0, otherwise back one. If
                                      // none remain, the grid opens instead.
                                      if(mViewPager.getAdapter().getCount() > 0) {
                                      	mViewPager.getAdapter().notifyDataSetChanged();
                                      	if(curPage == 0) {
                                      		Log.d(TAG,"curpage==0");
                                      		PagerNum = curPage;
                                      	} else {
                                      		Log.d(TAG,"curpage==" + curPage);
                                      		PagerNum = curPage-1;
                                      	}
                                      } else {
                                              Intent intent = new Intent(AlbumViewPager.this,ImageGrid.class);
                                              intent.putExtra("Uuid", Uuid);
                                              intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
                                              startActivity(intent); 
                                      }
                                      // A new adapter makes the pager rebuild every page from the
                                      // new listing, and setCurrentItem then applies PagerNum.
                                      // This also runs after the grid has been started with zero
                                      // files left.
                                      mViewPager.setAdapter(new CustomPagerAdapter(AlbumViewPager.this));
                                      mViewPager.setCurrentItem(PagerNum);
                              }
                        });
                        alert = alt_bld.create();
                        alert.setTitle(getResources().getString(R.string.file_delete_title));
                        alert.show();
                        break;
                case R.id.album_view_frame:
                           Log.d(TAG,"album_view_linear**********");
                              // Shows or hides the album_relative_zero overlay.
                              if(album_relative_zero.getVisibility() == View.VISIBLE){
                                      album_relative_zero.setVisibility(View.GONE);

                              } else {

                              	album_relative_zero.setVisibility(View.VISIBLE);
                              }  
                        break;
                }
        }
        
	 	  @Override
	      public boolean onCreateOptionsMenu(Menu menu) {
	              super.onCreateOptionsMenu(menu);
	              // Adds one "Exit" item whose id is Menu.NONE. Returning true lets the menu be
	              // shown.
	              menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Exit");
	              
	              return true;
	      }
	
		  @Override
		  public void onPause() {
		          super.onPause();
			
		  }
			
		  @Override
		  public void onResume() {
		          super.onResume();
			
		  }
		  
		  /**
		   * Finds the message for the current file and fills in the sender's avatar, name and send
		   * date. The message is the last one in getFileMessages whose relative file path equals
		   * the current file's absolute path. A matching message, a matching contact and at least
		   * one file message must exist, because cur_message, contact and mList.get(0) are used
		   * without checks.
		   */
		  public void setSenderInfo(){
                Conversation conversation = databaseBackend.findConversationByUuid(Uuid);
                Contact contact=null;
                mList  = databaseBackend.getFileMessages(conversation);
                Log.d(TAG,"contact counterpart00: "+mList.size());
                for(int i=0; i<mList.size(); i++){
                        if(mList.get(i).getRelativeFilePath().equals(getFile().getAbsolutePath()) ){
                                cur_message=mList.get(i);
                        }
                }
                List<Contact>  contacts=databaseBackend.getContacts();
                        Log.d(TAG,"contact counterpart: "+cur_message);
                        Log.d(TAG,"contact counterpart2: "+mList.size());
                        String send_contact;
                                // In a single chat a counterpart with a "/" part stands for the
                                // chat partner, taken from the conversation's contact JID. Without
                                // it, the sender is the first account's local part plus
                                // Common.pc_name.
                                if(conversation.getMode() == conversation.MODE_SINGLE){
                                        String parts[] = cur_message.getCounterpart().toString().split("/");
                                        Log.d(TAG,"counterparts : " + parts + "  " + parts.length);
                                        if(parts.length != 1) {
                                        		send_contact = conversation.getContactJid().toString();
                                        } else {
                                                // Uses the first account returned by getAccounts.
                                                // For "me@host" this gives "me" + Common.pc_name.
                                                String accountJidParts[] = databaseBackend.getAccounts().get(0).getJid().toString().split("@");
                                                send_contact = accountJidParts[0] + Common.pc_name;
                                        }
                                }else{
                                        // In a group chat the part after "/" names the sender. For
                                        // "room@conf/alice" that is "alice", which becomes "alice"
                                        // + Common.pc_name. A part that already holds "@", as in
                                        // "room@conf/bob@host", is used as it stands.
                                        String parts[] = cur_message.getCounterpart().toString().split("/");
                                        Log.d(TAG,"counterparts = " + cur_message.getCounterpart().toString());
                                        if(parts.length != 1) {
                                                if(parts[1].toString().contains("@")) {
                                                        send_contact = parts[1].toString(); // pc인 경우
                                                } else {
                                                        send_contact = parts[1].toString() + Common.pc_name; // 안드로이드 폰인 경우
                                                }
                                        } else {
                                                String accountJidParts[] = databaseBackend.getAccounts().get(0).getJid().toString().split("@");
                                                send_contact = accountJidParts[0] + Common.pc_name;
                                        }
                                        
                                }
                                Log.d(TAG,"send contact : " + send_contact);
                                // When several contacts match, the last one wins.
                                for(int i=0;i<contacts.size(); i++){
                                        if(contacts.get(i).getJid().toString().equals(send_contact)){
                                                contact=contacts.get(i);
                                        }
                                }
                                Log.d(TAG,"mList : " + mList.size() + "   " + mList.get(0).getRelativeFilePath());
                                // The avatar counts as missing when it is null, empty, or the
                                // literal text "null". Otherwise it is decoded from Base64 into a
                                // bitmap.
                                if(contact.getAvatar()!=null&&!"".equals(contact.getAvatar())
                                                &&!"null".equals(contact.getAvatar())){
                                                        byte[] imageAsBytes = Base64.decode(contact.getAvatar(), Base64.DEFAULT);
                                                        sender_img.setImageBitmap(
                                                                        BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                                                }else{
                                                        sender_img.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));
                                                }
                                        sender_name.setText(contact.getName());
                                        String formatedTime = DateUtils.formatDateTime(this,  cur_message.getMergedTimeSent(), FULL_DATE_FLAGS);
                                        
                                send_date.setText(formatedTime);
                }
              
	  /**
	   * Shows the current file's format, size and resolution in a centred popup.
	   */
	  public void albumInfoPopup() { // 팝업으로 사진 정보 보여주기(Size, Resolution, Format)
    	 popupview = View.inflate(this, R.layout.album_info, null);
   	  	 popupview.setAnimation(AnimationUtils.loadAnimation(this,
		 R.anim.anim_popup_fade_in)); // 팝업 애니메이션 효과
   	  	 LinearLayout album_info_yes = (LinearLayout) popupview.findViewById(R.id.album_info_yes);
		 album_info_format = (TextView)popupview.findViewById(R.id.album_info_format);
		 album_info_size = (TextView)popupview.findViewById(R.id.album_info_size);
		 album_info_resolution = (TextView)popupview.findViewById(R.id.album_info_resolution);
			
			// The format is the text after the last "." of the absolute path, so "/d/pic.v2.png"
			// gives "PNG". A path with no dot gives the whole path.
			String[] format  = getFile().getAbsolutePath().split("[.]");
			album_info_format.setText(format[format.length-1].toUpperCase());
			Bitmap bitmap = BitmapFactory.decodeFile(Common.ex_storage + Uuid + "/" + getFile().getName());
			// The comparison is on the uppercased extension, so "mp4" and "MP4" both show a 0 X 0
			// resolution. Any other file must decode to a bitmap, since its width is read
			// directly.
			if(format[format.length-1].toUpperCase().equals("MP4")) {
				 album_info_resolution.setText("0 X 0");
			} else {
				int wSize = bitmap.getWidth();
				int hSize = bitmap.getHeight();
				album_info_resolution.setText(wSize + " X " + hSize);
			}
			// The division is done in integers before conversion to float. For example, 1500 bytes
			// gives 1 and is shown as "1.0 KB".
			float size = getFile().length()/1024;
			album_info_size.setText(size+" KB");
	    	WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    	Display d = w.getDefaultDisplay();
	    	DisplayMetrics metrics = new DisplayMetrics();
	    	d.getMetrics(metrics);
	    	// The density is cut to an integer before scaling. A density of 1.5 gives 1, so the
	    	// popup is 306 x 290 pixels; 2.75 gives 2, so it is 612 x 580.
	    	int density = (int) metrics.density;
	    	popup = new PopupWindow(popupview, 306 * density , 290 * density , true);//팝업창의 사이즈를 디바이스의 크기에 스케일 시켜서 유연하게 넣기
			popup.setOutsideTouchable(true);
			popup.setBackgroundDrawable(new BitmapDrawable());
	        popup.showAtLocation(popupview, Gravity.CENTER, 0, 0);
	    	// The OK area starts a fade-out animation on the view and dismisses the popup.
	    	album_info_yes.setOnClickListener(new View.OnClickListener() {
	    		   @Override
	    		   public void onClick(View v) {
	    			   popupview.setAnimation(AnimationUtils.loadAnimation(AlbumViewPager.this,
	    				  R.anim.anim_popup_fade_out)); // 팝업 애니메이션 효과	
	    			   popup.dismiss();
	    		   }
	    	  });
    }
	  /**
	   * This returns the position in the directory listing of the file named FileId without its
	   * extension, where a name with no "." is taken whole. It is 0 when nothing matches or the
	   * directory cannot be listed.
	   */
	  private int getFileIdNum() {
          // For example, with the listing ["a.jpg", "abc.png", "abc"] and FileId "abc", the result
          // is 1. When the listing is null, reading its length throws and the catch returns 0.
          int FileIdNum = 0;
          try {   
                  String[] FileIdList = getTitleList(Common.ex_storage + Uuid);
                  for(int i=0; i<FileIdList.length; i++) { 
                          // Only the last extension is removed, so "clip.part.mp4" compares as
                          // "clip.part".
                          String result = FileIdList[i].lastIndexOf(".") < 0 ? FileIdList[i] : FileIdList[i].substring(0, FileIdList[i].lastIndexOf("."));
                          if(result.equals(FileId)){
                                  FileIdNum = i;
                                  break;
                          }
                  }
          } catch(Exception e) {}  
          return FileIdNum;
  }
  /**
   * Supplies one page per entry in the conversation directory. Every call lists the directory
   * again, so positions line up with getFile only because both use listFiles on the same path.
   */
  class CustomPagerAdapter extends PagerAdapter {

          Context mContext;
          LayoutInflater mLayoutInflater;
          public CustomPagerAdapter(Context context) {
                  mContext = context;
                  mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          }

          @Override
          public int getCount() {
                  // getTitleList returns null for a directory it cannot list, and reading length
                  // from null throws, so the directory must exist while the pager is shown.
                  return getTitleList(Common.ex_storage + Uuid).length;
          }
         
          /**
           * The object compared here is the page root returned by instantiateItem. The cast
           * requires the root of album_view to be a RelativeLayout.
           */
          public boolean isViewFromObject(View view, Object object) {
                  return view == ((RelativeLayout) object);
          }

          @Override
          public Object instantiateItem(ViewGroup container, final int position) {
                  View itemView = mLayoutInflater.inflate(R.layout.album_view, container, false);
                  final ImageView imageView = (ImageView) itemView.findViewById(R.id.album_pic_zero);
                  final ImageView btnVideo = (ImageView)itemView.findViewById(R.id.btnVideo);                                           
                  // Ion loads the file into the ImageView asynchronously from its full path.
                  Ion.with(imageView).load(Common.ex_storage + Uuid + "/" + getTitleList(Common.ex_storage + Uuid)[position]);
                  // The extension check is case-sensitive, so "clip.mp4" shows the play button and
                  // "clip.MP4" does not.
                  if((getTitleList(Common.ex_storage + Uuid)[position].substring(getTitleList(Common.ex_storage + Uuid)[position].lastIndexOf(".") + 1, getTitleList(Common.ex_storage + Uuid)[position].length())).equals("mp4")) {
                          btnVideo.setVisibility(View.VISIBLE);
                  }
                  imageView.setOnClickListener(new OnClickListener() {

                          @Override
                          public void onClick(View v) {
                                  Log.d(TAG,getTitleList(Common.ex_storage + Uuid)[position].substring(getTitleList(Common.ex_storage + Uuid)[position].lastIndexOf(".") + 1, getTitleList(Common.ex_storage + Uuid)[position].length()));
                                  if((getTitleList(Common.ex_storage + Uuid)[position].substring(getTitleList(Common.ex_storage + Uuid)[position].lastIndexOf(".") + 1, getTitleList(Common.ex_storage + Uuid)[position].length())).equals("mp4")) {
                                          Intent i = new Intent(Intent.ACTION_VIEW);
                                          Uri uri = Uri.fromFile(new File(Common.ex_storage + Uuid + "/" + getTitleList(Common.ex_storage + Uuid)[position]));
                                          i.setDataAndType(uri, "video/*");
                                        	  startActivity(i);
                                  } 
                          }
                  });

                  // The page must be added to the container and returned as the key, so that
                  // isViewFromObject and destroyItem can match it later.
                  container.addView(itemView);
                  return itemView;
          }

          @Override
          public void destroyItem(ViewGroup container, int position, Object object) {
                  // Removes the page view that instantiateItem added.
                  container.removeView((RelativeLayout) object);
          }

  	}
  /*
   * getTitleList
   * 해당하는 경로에 있는 파일 이름 목록 얻기
   */
  private String[] getTitleList(String path) {
          // Returns the entry names in listFiles order. When path is not a listable directory,
          // listFiles gives null, the length access throws, and null is returned.
          File f = null;
          String[] photos = null;
          try{
                  f = new File(path);
                  File[] files = f.listFiles();
                  photos = new String[files.length];
                  for(int i=0;i<files.length;i++){
                          photos[i] = files[i].getName();
                  }

          }catch(Exception e) {}
          return photos;
  }
         
  /* 현재 페이지의 파일 얻기 */
  public File getFile() {
          // Uses the pager's current item rather than PagerNum. It returns null when the directory
          // cannot be listed or the index is out of range, and callers use the result without a
          // null check.
          String path = Common.ex_storage + Uuid;
          Log.d(TAG,"File PagerNum : " + mViewPager.getCurrentItem());
          try {
                  File f = new File(path);
                  File[] files = f.listFiles(); 
                  Log.d(TAG,"File files PagerNum : " + files[mViewPager.getCurrentItem()]);
                  return files[mViewPager.getCurrentItem()];
          } catch(Exception e) {}
          return null;
  }
/*사진 저장함수*/
  public boolean fileDown(Bitmap bitmap){
          // Creates DOWN_DIRECTORY when it is missing and writes the copy under the current file's
          // name. Videos and files that do not decode are copied byte for byte. Images are
          // re-encoded as JPEG at quality 100, so a .png is stored as JPEG data under its .png
          // name. It returns true only when the stream closes without error.
          FileOutputStream fos = null;
          try {
                  File file = new File(DOWN_DIRECTORY);

                  if(!file.isDirectory()) {
                          file.mkdirs();
                  }
                  fos = new FileOutputStream(DOWN_DIRECTORY + "/" + getFile().getName());
                  // The "mp4" suffix check is case-sensitive.
                  if(bitmap == null || getFile().getName().endsWith("mp4")) { // 동영상은 파일을 그대로 저장
                          fos.write(MessageActivity.convertFileToByteArray(getFile()));
                  } else
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); //풀 사이즈 이미지로 다운
                  fos.close(); 
                  return true;
        } catch(Exception e) {
                  // A half-written copy is closed and removed.
                  if(fos != null) {
                          try { fos.close(); } catch(Exception ignored) {}
                          new File(DOWN_DIRECTORY + "/" + getFile().getName()).delete();
                  }
        }
        return false;
}
/*사진 삭제함수*/
  public void fileDelete(String path){
        // The database entry keyed by the absolute path is removed first and then the file itself.
        // Neither call's result is checked.
        File file = new File(path);
                databaseBackend.deleteImageAndMessage(file.getAbsolutePath());
                file.delete();
  }
         
}
