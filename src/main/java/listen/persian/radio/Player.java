/*
 * Wraps one MediaPlayer that streams the current WsTrack and tracks whether it is paused.
 * refreshResource replaces the track with one fetched from the web service and clears the paused
 * flag. As a result, the next start call loads that track from the beginning, while start after
 * pause only resumes. Playback begins in the prepared callback, which also starts ProgressView's
 * ticker. Readiness, completion and errors reach the activity's handler as message codes.
 */
package listen.persian.radio;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;

public class Player { 
	private MediaPlayer player;
	private TextView songName;
	private ProgressView progress;
	private ImageView nextTrack;
	private ImageView openLink;
	private DownloadImageTask imgDownloader;
	private Activity act;
	private String webLink; 
	private boolean isPaused = false;

	private ImageView img;
	private String userID;

	/**
	 * Replaced on each refreshResource; start reads its links and name.
	 */
	WsTrack track;

	Handler mHandler;

	// for switch..case
	private final int FINISH = 2;
	/**
	 * These values must match the cases in MainActivity's handler.
	 */
	private final int DISMISS_DIALOG = 4;
	private final int ERROR = 5;

	public ImageView getNextTrack() { 
		return nextTrack;
	} 

	public void setNextTrack(ImageView nextTrack) {
		this.nextTrack = nextTrack;
	}

	public ImageView getOpenLink() {
		return openLink;
	}

	public void setOpenLink(ImageView openLink) {
		this.openLink = openLink;
	}

	public TextView getSongName() {
		return songName;
	}

	public void setSongName(TextView songName) {
		this.songName = songName;
	}

	public ProgressView getProgress() {
		return progress;
	}

	public void setProgress(ProgressView progress) {
		this.progress = progress;
	}

	public Activity getAct() {
		return act;
	}

	public void setAct(Activity act) {
		this.act = act;
	}

	public DownloadImageTask getImgDownloader() {
		return imgDownloader;
	}

	public void setImgDownloader(DownloadImageTask imgDownloader) {
		this.imgDownloader = imgDownloader;
	}

	public Player(ImageView img, ProgressView progress, TextView songName,
			Activity act, ImageView openLink, Handler mHandler, String userID) {

		this.setProgress(progress);
		this.img = img;
		this.track = new WsTrack();
		this.setAct(act);
		this.setNextTrack(nextTrack);
		this.setOpenLink(openLink);
		this.setSongName(songName);
		this.mHandler = mHandler;
		this.userID = userID;
		init();
	}

	public void refreshResource() throws JSONException {
		track = new WsTrack();
		isPaused = false; // a new track starts from its beginning

		try {
			// Failures are only printed, so track keeps whatever fields getTrack set before
			// failing, possibly none.
			track.getTrack(userID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean init() {
		try {
			openLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (webLink != null) // no track yet
						setRedirectToDownloadLink(webLink);
				}
			});

			// Created once and reused; start resets it for every new track.
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// plays the track once it has buffered
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					progress.init(player);

					player.start();

					progress.startRepeatingTask();
					mHandler.sendEmptyMessage(DISMISS_DIALOG);
				}
			});

			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					progress.stopRepeatingTask();
					mHandler.sendEmptyMessage(ERROR);
					// Returning true marks the error handled, so MediaPlayer does not also call
					// the completion listener and FINISH is not posted.
					return true;
				}
			});

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					try {
						mHandler.sendEmptyMessage(FINISH);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}

	private void setRedirectToDownloadLink(String URL) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(URL));
		act.startActivity(browserIntent);
	}

	public boolean start() {
		try {

			// For a new track, reset clears the previous source and prepareAsync buffers in the
			// background. The prepared listener then starts playback and dismisses the dialog.
			if (isPaused == false) {
				webLink = track.getWebLink();
				// Set the data source to the remote URL

				progress.stopRepeatingTask(); // it may not ask a player that buffers
				player.reset();
				player.setDataSource(track.getMp3Link());
				player.prepareAsync();

				songName.setText(track.getName());

				// The cover image loads into img separately from the audio buffering.
				imgDownloader = new DownloadImageTask(img);
				imgDownloader.execute(track.getImgLink());
			} else {
				player.start();
			}

			// Cleared in both branches, so a second start call with no pause between loads the
			// track again from the beginning.
			isPaused = false;

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean stop() {
		try {
			player.stop();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean pause() {
		try {
			player.pause();
			isPaused = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean release() {
		try {
			progress.stopRepeatingTask();
			player.release();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean setVolume(int vol) {
		// Maps the slider's 0 to 100 onto MediaPlayer's 0.0 to 1.0 gain; for example 50 becomes
		// 0.5 on both channels. Using 100.0 makes the division floating point.
		float volume = (float) (vol / 100.0);
		try {
			player.setVolume(volume, volume);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
