package kr.peldalio.conversations.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.peldalio.conversations.ui.MessageActivity;

/**
 * Unpacks a zip file (the emoji sets) into a folder. unziping() works on its own thread; when it
 * is done, a MessageActivity given as the context gets settingEmoji() on the UI thread, and its
 * messages are drawn again (an emoji message shows its picture once the sets are there).
 */
public class Decompress {
	private final String TAG = getClass().getSimpleName();
	private String zipFile;
	private String location;
	private Context context;

	public Decompress(String zipFile, String location, Context context) {
		this.zipFile = zipFile;
		// 폴더 이름 끝에 "/"가 없으면 붙인다
		this.location = location.endsWith("/") ? location : location + "/";
		this.context = context;
	}

	public void unziping() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				unzip();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (context instanceof MessageActivity) {
							((MessageActivity) context).settingEmoji();
							// 이미 보이는 이모티콘 메시지도 이제 그림으로 그린다
							((MessageActivity) context).updateMessages();
						}
					}
				});
			}
		}).start();
	}

	// 압축 파일의 폴더와 파일을 그대로 location 아래에 만든다
	public boolean unzip() {
		File target = new File(location);
		target.mkdirs();
		ZipInputStream zin = null;
		try {
			String targetPath = target.getCanonicalPath() + File.separator;
			zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(location + entry.getName());
				// 압축 파일 안의 이름이 폴더 밖을 가리키면 건너뛴다
				if (!file.getCanonicalPath().startsWith(targetPath)) {
					Log.d(TAG, "skip " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(file);
					try {
						for (int count = zin.read(buffer); count != -1; count = zin.read(buffer)) {
							fout.write(buffer, 0, count);
						}
					} finally {
						fout.close();
					}
				}
				zin.closeEntry();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "unzip", e);
			return false;
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
