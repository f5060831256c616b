/*
 * Shows the files of one folder, Common.ex_storage followed by the Uuid extra, as a grid of square
 * cells, and opens AlbumViewPager at the tapped index. The adapter keeps no file list of its own:
 * getCount, getItem and getView each list the folder again through getTitleList. The grid
 * therefore follows whatever the folder holds at each refresh, and the folder is created when it
 * is absent. onCreate must read the Uuid extra before it attaches the adapter, because every
 * adapter call builds its path from Uuid. Scroll-state changes set mBusy, and the grid refreshes
 * once scrolling stops and again in onStart.
 */
package kr.peldalio.conversations.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.ui.Common;

public class ImageGrid extends Activity implements AbsListView.OnScrollListener{
	private final String TAG = this.getClass().getSimpleName();
	List<String> ImageList;
	/**
	 * Folder name under Common.ex_storage, taken from the intent. If the extra is absent it stays
	 * null, and string concatenation then makes the path end in "null/".
	 */
	String Uuid;	
	GridView mGrid;
	int PagerNum = 0;
	/**
	 * True while the grid is being touch-scrolled or flung, and false once it goes idle.
	 */
	public boolean mBusy = false;
	String conversationId;
	List<File> flist;
	/**
	 * Whole-number display scale set in onCreate; each cell is 90*density pixels on a side.
	 */
	int density;	
	DatabaseBackend databaseBackend;	
	public class AppsAdapter extends BaseAdapter {
		LayoutInflater mLayoutInflater;
		public Map<Integer, SoftReference<Bitmap>> map = new HashMap<Integer, SoftReference<Bitmap>>();
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null)
			{
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.grid_row, parent, false);				
				// Size is set only when a row is first inflated, and recycled rows keep it. With
				// density 2, a cell is 180 by 180 pixels.
				convertView.setLayoutParams(new GridView.LayoutParams(90*density,90*density));				
			}

			ImageView gridRow = (ImageView) convertView.findViewById(R.id.gridRow);
			// The position indexes a fresh listing of the folder. It matches getItem and the
			// PagerNum sent on tap only while the folder's contents and listing order stay the
			// same between calls.
			Ion.with(gridRow).load(Common.ex_storage + Uuid + "/" + getTitleList(Common.ex_storage + Uuid)[position]);

			// A new listener is attached on every bind, so a recycled row opens the pager at its
			// current position and not the position it was first built for.
			gridRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ImageGrid.this, AlbumViewPager.class);
					intent.putExtra("Uuid", Uuid);
					intent.putExtra("PagerNum", position);
					// NO_HISTORY keeps the pager out of the back stack once the user leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			});
			
			return convertView;
		}

		@Override
		public final int getCount() {
			String[] fileNames = getTitleList(Common.ex_storage + Uuid);
			Log.d(TAG, "file count str : "+fileNames);
			// getTitleList returns null when the folder cannot be listed, and the grid then shows
			// no cells instead of failing.
			if(fileNames != null && !fileNames.equals(null) && !fileNames.equals(""))
				return fileNames.length;
			else
				return 0;
		}

		@Override
		public final Object getItem(int position) {
			return getTitleList(Common.ex_storage + Uuid)[position];
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
	}


	public AppsAdapter mAdapter;
	private List<ResolveInfo> mApps;
	private Dialog pd;
	private Map<Integer, SoftReference<ImageView>> mThumbnails;
	private Map<Integer, SoftReference<Bitmap>> mThumbnailImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadApps();
		getActionBar().setTitle(getResources().getString(R.string.album_title));
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		
		Display dis = ((WindowManager) this.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		dis.getMetrics(outMetrics);
		// The cast truncates, so a density of 1.5 gives 1 and 2.75 gives 2.
		density  = (int) outMetrics.density;		
				
		setContentView(R.layout.grid);
		Intent intent = getIntent();
		if( (getIntent().getStringExtra("Uuid")) != null )
			this.Uuid = intent.getStringExtra("Uuid");
		Log.d(TAG, "uuid : " + this.Uuid);
		// PagerNum stays 0 unless the intent carries a nonzero value.
		if( (getIntent().getIntExtra("PagerNum", 0)) != 0 )
			this.PagerNum = intent.getIntExtra("PagerNum",0);
		
		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid.setOnScrollListener(this);
		ImageList = new ArrayList<String>();
		flist = new ArrayList<File>();

        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        // The adapter is created only after Uuid is set, because every adapter method builds its
        // folder path from Uuid.
        mAdapter = new AppsAdapter();
        mGrid.setAdapter(mAdapter);
        mAdapter.notifyDataSetInvalidated();
        mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills mApps with every activity that answers a launcher MAIN intent.
	 */
	private void loadApps() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
	}
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            mBusy = false;
            // Refreshing when the grid goes idle rebinds the visible cells once scrolling stops.
            mAdapter.notifyDataSetChanged();
            break;

        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mBusy = true;
            break;

        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mBusy = true;
            break;
        }
    }
	
	private void loadThumbnail(ImageView iv, int position) {
        mThumbnails.put(position, new SoftReference<ImageView>(iv));

        try {
            new LoadThumbnailTask().execute(position);
        } catch (Exception e) {}
    }
	
	public class LoadThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
        private int position;

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap tn = null;

            try {
                this.position = params[0];
                Bitmap bitmapOrg =  BitmapFactory.decodeFile(ImageList.get(position));

				
				int width = 90*density;
				int height = 90*density;
				int newWidth = 90;
				int newHeight = 90;

				float scaleWidth = (float)newWidth / width;
				float scaleHeight = newHeight / (height*scaleWidth);
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleWidth);// 이미지의 너비와 높이만 변환
				
				matrix.postScale(scaleHeight, scaleHeight);// 이미지의 너비와 높이만 변환
			
				//create a bitmap object
				tn = Bitmap.createScaledBitmap(bitmapOrg, width , height, true);
                
                mThumbnailImages.put(position, new SoftReference<Bitmap>(tn));

                System.gc();
            } catch (Exception e) {
                tn = null;
            }

            return tn;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {           
            onThumbnailLoaded(position, bm, this);
        }
    }
	
	public void onThumbnailLoaded(int position, Bitmap bm, LoadThumbnailTask t) {
		// The bitmap is applied only if the soft-referenced view has not been cleared and a bitmap
		// was produced.
		if (mThumbnails.get(position).get() != null && bm != null) {
		    mThumbnails.get(position).get().setImageBitmap(bm);
		}
		t.cancel(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The grid refreshes on each return to the activity, for example after the pager closes,
		// so files added in the meantime are listed.
		mAdapter.notifyDataSetChanged();
	}	
	
	private String[] getTitleList(String filePath){
		String fileNames[];
		try {
			File dir = new File((filePath));
			Log.d(TAG, "file path : "+filePath);
			// The folder is created first so that a first visit lists zero files. If listing still
			// fails, the catch below returns null.
			if(!dir.isDirectory())
				dir.mkdirs();
			
			File[] files = dir.listFiles();
			fileNames = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				fileNames[i] = files[i].getName();
			}
			return fileNames;
		} catch (Exception e) {
			return null;
		}
	}
}
