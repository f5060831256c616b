/*
 * Shows one image in full-screen mode, scaled and centred to the display, with buttons to save a
 * JPEG copy, share the file, delete the saved copy, and a frame tap that shows or hides the button
 * bar. setActivity supplies the path list, index and file lists. onCreateView then loads the
 * drawable from img at index, and resetImage builds the matrix that fits it. Save and delete both
 * act on a path under DATA_DIRECTORY named after the fList entry at index. Share sends the
 * fileList entry at index instead.
 */
package kr.peldalio.conversations.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.File;

/**
 * Shows one picture from img at index, with save, share and delete buttons. setActivity must be
 * called before the fragment is created, because onCreateView reads img and index; a fragment the
 * system recreates has none and shows no picture.
 */
public class AlbumPictureFragment extends Fragment implements View.OnClickListener{
	/**
	 * Save and delete append a file name straight onto this value, so it must keep its trailing
	 * slash.
	 */
	private static final String ROOT_DATA_DIRECTORY = "/storage/emulated/0/Pictures/AM/";
	private static final String DATA_DIRECTORY = ROOT_DATA_DIRECTORY;
	List<String> img;
	int index;
	private List<Account> accounts;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Holds the fit scale that resetImage last computed.
	 */
	private float 	 mMinZoomScale = 1;
	/**
	 * Replaced by a new matrix on each resetImage call.
	 */
	Matrix matrix;
	Resources res;
	ImageView down_btn;
	ImageView share_btn;
	ImageView del_btn;
	ImageView album_info;
	ImageView album_pic_zero;
	RelativeLayout album_view_frame;
	RelativeLayout album_relative_zero;
	java.io.File[] fileList;
	List<File> fList;
	FragmentActivity activity;
	AlertDialog alert;
	TextView setting_app_noti;
	TextView setting_app_lock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is taken here too, since a recreated fragment had no setActivity call.
		activity = getActivity();
		// Hides the status bar while the picture is shown.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//전체 뷰일 때 상단 바를 없애 주기 위해.........
		WindowManager.LayoutParams winParams = activity.getWindow().getAttributes();
		// Lets the window lay out over the whole screen, including the areas normally kept for
		// system bars.
		winParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		winParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.album_view, container, false);
		
		res = getResources();
		down_btn = (ImageView)layout.findViewById(R.id.down_btn);
		share_btn = (ImageView)layout.findViewById(R.id.share_btn);
		del_btn = (ImageView)layout.findViewById(R.id.del_btn);
		album_info = (ImageView)layout.findViewById(R.id.album_info);
		down_btn.setOnClickListener(this);
		share_btn.setOnClickListener(this);
		del_btn.setOnClickListener(this);
		album_info.setOnClickListener(this);
		
		album_pic_zero = (ImageView)layout.findViewById(R.id.album_pic_zero);
		album_view_frame = (RelativeLayout)layout.findViewById(R.id.album_view_frame);
		album_relative_zero = (RelativeLayout)layout.findViewById(R.id.album_relative_zero);
		album_view_frame.setOnClickListener(this);
		
		// img stays null unless setActivity ran first, and then the view is returned with no
		// picture.
		if (img != null) {
			// createFromPath decodes the whole file and returns null if it can't. resetImage then
			// leaves the matrix unapplied.
			Drawable d = Drawable.createFromPath(img.get(index));
			album_pic_zero.setImageDrawable(d);
			resetImage(album_pic_zero, d);
			// Asks the VM to reclaim memory after decoding a possibly large image.
			System.gc();			
		}
		
		return layout;
	}
	
	/**
	 * The same index is used for imagePaths, list and fList, so all three must hold an entry at
	 * currIndex.
	 */
	public void setActivity(List<String> imagePaths, int currIndex, java.io.File[] list, List<File> fList, FragmentActivity acti) {
		this.img = imagePaths;
		this.index = currIndex;
		this.fileList = list;
		this.fList = fList;
		activity = acti;
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View v) {
		// Each button and the picture frame share this listener, and the view id picks the action.
		switch(v.getId()) {
			case R.id.album_info:
				showInfo();
				break;

			case R.id.down_btn:
				Bitmap bitmap;
				// Decodes the original again at full size. A null result from a failed decode
				// makes fileDown return false, so the failure toast is shown.
				bitmap = BitmapFactory.decodeFile(img.get(index));
				Toast.makeText(activity, activity.getResources().getString(fileDown(bitmap) ? R.string.file_save : R.string.file_save_fail), Toast.LENGTH_SHORT).show();

				break;
				
			case R.id.share_btn:
				Intent msg = new Intent(Intent.ACTION_SEND);
				// Shares the file from the fileList array, not the copy saved under
				// DATA_DIRECTORY.
				Uri uri = Uri.fromFile(fileList[index]);
				msg.putExtra(Intent.EXTRA_STREAM, uri);
				Log.d(TAG, "share0 : " + uri);

				// The MIME type is always image/jpeg, whatever the file actually holds.
				msg.setType("image/jpeg");

				startActivity(Intent.createChooser(msg, "AM"));
				break;
				
			case R.id.del_btn:
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
				// The dialog can't be dismissed with back, so the user must pick a button. The
				// positive button only closes it, and the negative button closes it and deletes
				// the saved copy.
				alt_bld.setMessage(activity.getResources().getString(R.string.file_delete))
				.setCancelable(false)
				.setPositiveButton("취소",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                        	dialog.cancel();
	                        }
				})
	            .setNegativeButton("확인",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                        	dialog.cancel();
	                    	fileDelete();
								Toast.makeText(activity, activity.getResources().getString(R.string.file_delete_success), Toast.LENGTH_SHORT).show();
	                        }
	                    });
	 	       alert = alt_bld.create();
	 	       alert.setTitle(activity.getResources().getString(R.string.file_delete_title));
		       alert.show();
				break;

			case R.id.album_view_frame:
				Log.d(TAG, "album_view_linear**********");
				// Tapping the picture frame flips the button bar between VISIBLE and GONE.
				if(album_relative_zero.getVisibility() == View.VISIBLE){
					album_relative_zero.setVisibility(View.GONE);
				}else{
					album_relative_zero.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	public void showInfo() {
		
	}

	/*
	 * 이미지를 돋보기로 확대 했을 때 원본보기 등을 할 때 이미지 중앙으로 위치 하게 함..
	 */
	public void resetImage(ImageView iv, Drawable draw) {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    int rotation = display.getRotation();

    /* 기기의 가로 세로 모드에 따라 이미지 뷰를 조절**/
    int orientation=0;
    // Rotations 0 and 180 count as portrait, and 90 and 270 as landscape.
    if( rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180)//세로 모드        로테이션을 가져와 가로세로 값을 비교 엑스와 와이값에 조절
    {
        orientation= Configuration.ORIENTATION_PORTRAIT;
    }
    else //가로
    {
        orientation= Configuration.ORIENTATION_LANDSCAPE;
    }
		matrix = new Matrix();

		float meg = 1;

		// The matrix starts as a one-pixel translation. postScale scales that offset too, so it
		// becomes meg pixels before the centring shift is added.
		matrix.setTranslate(meg, meg);

		mMinZoomScale = meg;
		Log.d(TAG, "error check 1 : " + activity + "   " + activity.getWindowManager() + "   " + activity.getWindowManager().getDefaultDisplay() + "     " + (float) activity
				.getWindowManager().getDefaultDisplay().getWidth());
			// With a null drawable, the matrix is built but never set on the view.
			if (draw != null) {
				if(orientation==Configuration.ORIENTATION_PORTRAIT){
					// Portrait fits the width. For example, a 1080-pixel-wide screen and a
					// 2160-pixel-wide image give meg = 0.5.
					meg = (float) activity.getWindowManager().getDefaultDisplay().getWidth()
							/ (float) draw.getIntrinsicWidth();
					mMinZoomScale = meg;
					matrix.postScale(meg, meg);
					iv.setImageMatrix(matrix);
				}else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
					// Landscape fits the height. For example, a 1080-pixel-high screen and a
					// 540-pixel-high image give meg = 2.0.
					meg = (float) activity.getWindowManager().getDefaultDisplay().getHeight()
							/ (float) draw.getIntrinsicHeight();
					mMinZoomScale = meg;
					matrix.postScale(meg, meg);
					iv.setImageMatrix(matrix);
				}


				// This value is subtracted from top, and at zero the image stays vertically
				// centred.
				float convertDPtoPX = 0;
				// Half the screen minus half the scaled image centres it. For example, a 1080
				// screen width and a 2160 image at 0.5 give left = 540 − 540 = 0. A 1920 screen
				// height and a 1440 image at 0.5 give top = 960 − 360 = 600.
				float left = activity.getWindowManager().getDefaultDisplay().getWidth() / 2f
						- draw.getIntrinsicWidth() * meg / 2f;
				float top = activity.getWindowManager().getDefaultDisplay().getHeight() / 2f
						- convertDPtoPX - draw.getIntrinsicHeight() * meg / 2f;
				matrix.postTranslate(left, top);
				iv.setImageMatrix(matrix);
			}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 under fList's name at index. Any exception,
	 * including a null bitmap, is caught, and false is returned.
	 */
	public boolean fileDown(Bitmap bitmap){
		FileOutputStream out = null;
		try {
			java.io.File file = new java.io.File(DATA_DIRECTORY);
			// The result of mkdirs is not checked. If the folder can't be made, opening the stream
			// fails and false is returned.
			if(!file.isDirectory()){
				file.mkdirs();
			}

			Log.d(TAG, "file path : " + DATA_DIRECTORY + fList.get(index).getName());
			String fileNamePath = DATA_DIRECTORY + fList.get(index).getName();
			// Opening the stream replaces any earlier saved copy with the same name.
			out = new FileOutputStream(fileNamePath);

			// The image is always re-encoded as JPEG, even when the source was another format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			// A half-written copy is closed and removed.
			if (out != null) {
				// A failure while closing is ignored, so the partial file is still removed.
				try { out.close(); } catch (Exception ignored) {}
				new java.io.File(DATA_DIRECTORY + fList.get(index).getName()).delete();
			}
		}
		return false;
	}

	/**
	 * Removes only the saved copy named after fList at index. The result of delete is discarded,
	 * so nothing is reported when no copy exists.
	 */
	public void fileDelete(){
		String filePath = DATA_DIRECTORY + fList.get(index).getName();
		java.io.File file = new java.io.File(filePath);
		file.delete();
	}
}
