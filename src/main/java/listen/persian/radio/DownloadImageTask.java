/*
 * Downloads and decodes the image at the first given URL off the main thread, then sets it on the
 * ImageView passed to the constructor; any exception is printed and yields a null bitmap.
 */
package listen.persian.radio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView img;

	public DownloadImageTask(ImageView img) {
		this.img = img;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// On failure, or when the stream could not be decoded, the bitmap here is null and is
		// passed to the view as it is.
		img.setImageBitmap(bitmap);
	}
}
