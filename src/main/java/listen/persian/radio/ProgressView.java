/*
 * Shows a MediaPlayer's progress as a bar and two mm:ss labels. init runs once the player is
 * prepared and sets the bar's maximum to the track length in milliseconds. startRepeatingTask then
 * runs a checker that updates the bar and current time and reposts itself every mInterval
 * milliseconds on its own handler. stopRepeatingTask removes the pending post.
 */
package listen.persian.radio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ProgressView {
	private ProgressBar mProgress;
	private MediaPlayer player;
	private TextView txtDuration;
	private TextView txtCurrentTime;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
	private Handler mHandler;
	private Handler mainHandler;
	private int mInterval = 1000; // 1 second
	private final int REFRESH_RESOURCES = 0;
	private boolean check;

	public ProgressView(ProgressBar progress, TextView duration,
			TextView currentTime, Handler mHandler) {
		check = false;
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // a length, not a time of day
		setmProgress(progress);
		setDuration(duration);
		setCurrentTime(currentTime);
		this.mainHandler = mHandler;
		// A separate handler on the constructing thread carries the ticker, so removeCallbacks
		// here leaves the activity's messages alone.
		this.mHandler = new Handler();
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	public void setPlayer(MediaPlayer player) {
		this.player = player;
	}

	public ProgressBar getmProgress() {
		return mProgress;
	}

	public void setmProgress(ProgressBar mProgress) {
		this.mProgress = mProgress;
	}

	public TextView getDuration() {
		return txtDuration;
	}

	public void setDuration(TextView duration) {
		this.txtDuration = duration;
	}

	public TextView getCurrentTime() {
		return txtCurrentTime;
	}

	public void setCurrentTime(TextView currentTime) {
		this.txtCurrentTime = currentTime;
	}

	public boolean init(MediaPlayer player) {
		try {
			check = true;
			setPlayer(player);
			mProgress.setProgress(0);
			mProgress.setMax(player.getDuration());
			setDuration(player.getDuration());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void setDuration(int duration) { // show the track length as mm:ss

		// Milliseconds become a Date since the epoch; with UTC formatting 125000 gives 02:05, and
		// minutes wrap past an hour because the pattern has no hour field.
		Date d = new Date();
		d.setTime(duration);
		String time = timeFormat.format(d);
		txtDuration.setText(time);
	}

	private void setCurrentTime(int currentTime) { // show the played time as mm:ss

		Date d = new Date();
		d.setTime(currentTime);
		String time = timeFormat.format(d);
		txtCurrentTime.setText(time);
	}

	private Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			int currentProgress = player.getCurrentPosition();
			int total = player.getDuration();
			if (player != null && currentProgress < total) {
				stopRepeatingTask();
			}

			mProgress.setProgress(currentProgress);
			setCurrentTime(currentProgress);
			// Reposting on every run keeps the ticker going; stopRepeatingTask removes only the
			// pending post.
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};

	public void startRepeatingTask() {
		// The first update runs immediately on the caller's thread; later runs come from mHandler.
		mStatusChecker.run();
	}

	public void stopRepeatingTask() {
		mHandler.removeCallbacks(mStatusChecker);
	}
}
