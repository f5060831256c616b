package kr.peldalio.conversations.services;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

// Draws an avatar for someone without a photo: the first letter of the name on a circle in a
// colour chosen by the name, so the same name always gets the same colour.
public class AvatarService {

	private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D,
			0xFFBA68C8, 0xFF4DB6AC, 0xFFA1887F, 0xFF90A4AE};

	public AvatarService(final XmppConnectionService service) {
		// The callers pass the service; nothing of it is needed.
	}

	public Bitmap get(final String name, final int size) {
		final String text = name == null || name.isEmpty() ? "?" : name.substring(0, 1);
		final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getColor(name));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size * 0.5f);
		final Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, (size - bounds.width()) / 2f - bounds.left,
				(size + bounds.height()) / 2f - bounds.bottom, paint);
		return bitmap;
	}

	public static int getColor(final String name) {
		return COLORS[Math.abs((name == null ? "" : name).hashCode() % COLORS.length)];
	}
}
