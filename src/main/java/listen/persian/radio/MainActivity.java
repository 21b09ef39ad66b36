/*
 * Drives the radio screen: the play and next buttons, a volume slider, and a handler that orders
 * the steps of loading a track. A press of next, or of play when nothing is paused, posts
 * SHOW_DIALOG. That shows a loading dialog and posts REFRESH_RESOURCES, which fetches track
 * details on a worker thread and then posts START so Player begins buffering. Player and
 * ProgressView post FINISH, DISMISS_DIALOG and ERROR back to this same handler. A finished track
 * therefore loops into loading the next one, and a failure restores the play icon.
 */
package listen.persian.radio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

public class MainActivity extends Activity {

	ProgressBar progress;
	SeekBar seek;
	Player player;
	ImageView btnPlay, btnNextTrack, btnOpenLink, img;
	TextView txtDuration, txtCurrentTime, txtSongName;
	ProgressView mProgress;
	/**
	 * True while the play icon is shown; each press of the play button flips it, and the ERROR
	 * case sets it back to true.
	 */
	boolean check = true;
	private ProgressDialog progressDialog;

	public Context ctx;

	Handler mHandler = new Handler();

	// for switch..case
	private final int REFRESH_RESOURCES = 0;
	/**
	 * These codes must equal the ones Player and ProgressView post to this handler; for example
	 * FINISH is 2 in Player too.
	 */
	private final int START = 1;
	private final int FINISH = 2;
	private final int SHOW_DIALOG = 3;
	private final int DISMISS_DIALOG = 4;
	private final int ERROR = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		try {
			btnNextTrack = findViewById(R.id.btn_next);
			btnOpenLink = findViewById(R.id.btn_link);
			img = findViewById(R.id.imageView1);
			progress = findViewById(R.id.progressBar1);
			txtDuration = findViewById(R.id.duration);
			txtCurrentTime = findViewById(R.id.current);
			txtSongName = findViewById(R.id.song_name);

			// Replaces the field's first handler before ProgressView and Player are built, since
			// they keep the instance passed to their constructors.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					try {
						switch (msg.what) {
						case REFRESH_RESOURCES:
							refreshResource(true);
							break;
						case START:
							// start returns false when its body throws, and the ERROR case then
							// closes the loading dialog and shows the play icon again.
							if (!player.start())
								mHandler.sendEmptyMessage(ERROR);
							break;
						case FINISH:
							// Completion reuses the next-track path, so playback continues with a
							// freshly fetched track.
							mHandler.sendEmptyMessage(SHOW_DIALOG);
							break;
						case SHOW_DIALOG:
							showDialog();
							mHandler.sendEmptyMessage(REFRESH_RESOURCES);
							break;
						case DISMISS_DIALOG:
							dismissDialog();
							break;
						case ERROR:
							dismissDialog();
							check = true;
							btnPlay.setImageResource(R.drawable.play_small);
							Toast.makeText(ctx, "Could not play the track", Toast.LENGTH_LONG).show();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			btnNextTrack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(SHOW_DIALOG);
					btnPlay.setImageResource(R.drawable.pause_small);
					check = false;
				}
			});

			mProgress = new ProgressView(progress, txtDuration, txtCurrentTime,
					mHandler);
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// The device ID is sent as the user id in the track request.
			String UserID = telephonyManager.getDeviceId();

			player = new Player(img, mProgress, txtSongName, this, btnOpenLink,
					mHandler, UserID);

			seek = findViewById(R.id.seekBar1);

			seek.setMax(100); // Set the Maximum range of the seekBar value
			seek.setProgress(100); // Start at full volume
			seek.setOnSeekBarChangeListener(seekListener(seek));
			// Fetches a first track in the background without playing it; start is false, so no
			// START is posted.
			refreshResource(false);

			ctx = this;

			btnPlay = findViewById(R.id.btn_play);
			btnPlay.setOnClickListener(buttonsListener(btnPlay));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null)
			progressDialog.dismiss();
		player.release();
	}

	// looks a track up off the main thread
	private void refreshResource(final boolean start) {
		new Thread(new Runnable() {
			public void run() {
				try {
					player.refreshResource();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// START is posted once the lookup returns, even when it failed, so the START case
				// runs the player with whatever track fields were set.
				if (start)
					mHandler.sendEmptyMessage(START);
			}
		}).start();
	}

	private void Pause() {
		check = true;
		player.pause();
	}

	private View.OnClickListener buttonsListener(final View view) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When paused, playback resumes at its position with no new fetch; otherwise a
				// fresh track is loaded through SHOW_DIALOG.
				if (check) {
					if (player.isPaused())
						player.start();
					else
						mHandler.sendEmptyMessage(SHOW_DIALOG);

					btnPlay.setImageResource(R.drawable.pause_small);
					check = false;
				} else {
					Pause();
					btnPlay.setImageResource(R.drawable.play_small);
				}
			}
		};
		return listener;
	}

	private SeekBar.OnSeekBarChangeListener seekListener(View view) {

		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue,
					boolean fromUser) {
				// The slider range is 0 to 100, set in onCreate, and Player divides by 100.
				player.setVolume(seek.getProgress());

			}
		};
		return listener;
	}

	private void Stop() {
		player.stop();
	}

	private void showDialog() {
		progressDialog = ProgressDialog.show(ctx, "", "Loading...");
	}

	private void dismissDialog() {
		progressDialog.dismiss();
	}
}
