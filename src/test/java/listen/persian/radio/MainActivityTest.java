/*
 * Robolectric tests drive MainActivity against a local TrackService serving the stubs/tracks
 * folder, reached through the JVM's http proxy properties whatever host the app names. Each setUp
 * starts the service, shadows the device id and track durations, launches the activity and polls
 * until its track lookup has a name; tearDown stops the service and restores the time zone. Tests
 * click the player's buttons and check texts, drawables, dialogs, toasts, started intents and the
 * shadowed MediaPlayer. Background work is awaited by polling the main looper, either for a
 * condition or for the expected cover bitmap.
 */
package listen.persian.radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.TrackService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The service counts requests per user id, so within one test each lookup for this id gets the
	 * next catalogue track.
	 */
	private static final String DEVICE_ID = "358240051111110";
	private TrackService service;
	private TimeZone zone;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reads back for the proxy
		// setting.
		service = new TrackService(0, Path.of("stubs/tracks"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + service.getPort());
		// Tehran is UTC+03:30: times must show as mm:ss whatever the zone
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
		// as on a device, a player refuses a call in a state that does not allow it
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		// what the device gives: its id, and the length of each track (1:05, 2:05, 3:05)
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		for (int i = 1; i <= 3; i++) {
			// Durations are in milliseconds: i = 2 gives 60000 * 2 + 5000 = 125000, shown as
			// 02:05; the second value of 0 lets preparation finish with no delay.
			ShadowMediaPlayer.addMediaInfo(track(i), new MediaInfo(60000 * i + 5000, 0));
		}
		// setup() runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// the launch looks its track up in the background
		waitFor(() -> activity.player.track.getName() != null);
	}

	@After
	public void tearDown() {
		service.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void launchAsksTheServiceForATrackWithTheDeviceId() throws Exception {
		// the launch took this device's first track, so the next request gets the second
		WsTrack track = new WsTrack();
		track.getTrack(DEVICE_ID);
		assertEquals("Second Song", track.getName());

		// a service that takes the lookup and answers nothing for five seconds: the screen comes up meanwhile
		ServerSocket slow = new ServerSocket(0);
		// The new activity's lookup goes through the proxy to this socket; accept returns once it
		// connects, and the thread then holds the connection without replying.
		System.setProperty("http.proxyPort", "" + slow.getLocalPort());
		Thread lookup = new Thread(() -> {
			// Try-with-resources closes both the listening and the accepted socket when the thread
			// ends.
			try (slow; Socket s = slow.accept()) {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		});
		lookup.start();
		Robolectric.buildActivity(MainActivity.class).setup();
		// setup has returned while the thread still sleeps, so the launch did not wait for the
		// lookup on the main thread.
		assertTrue(lookup.isAlive());
		// Interrupting ends the sleep early, so the sockets close at once instead of after five
		// seconds.
		lookup.interrupt();
	}

	@Test
	public void playShowsLoadingThenPlaysTheServicesTrack() throws Exception {
		// Replaces setUp's info for track 2: same 125000 ms length, but preparation now takes 3000
		// ms of looper time.
		ShadowMediaPlayer.addMediaInfo(track(2), new MediaInfo(125000, 3000)); // buffers for three seconds
		button(R.id.btn_play).performClick();
		shadowOf(getMainLooper()).runOneTask();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading...", shadowOf(dialog).getMessage().toString());

		// The cover arrives before preparation ends, so the dialog must still show and nothing
		// play yet.
		waitForCover(2);
		assertTrue(dialog.isShowing());
		assertFalse(player().isPlaying());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Second Song", text(R.id.song_name));
		// 125000 ms is 2 min 5 s; with the Tehran zone set, the expected text stays 02:05.
		assertEquals("02:05", text(R.id.duration));
		assertFalse(dialog.isShowing());
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.pause_small, shadowOf(button(R.id.btn_play).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pauseAndResumeGoOnWhereTheTrackStopped() throws Exception {
		play();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		button(R.id.btn_play).performClick();
		int stopped = player().getCurrentPosition();
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.play_small, shadowOf(button(R.id.btn_play).getDrawable()).getCreatedFromResId());

		// Five seconds of looper time while paused must leave the position where it was.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(stopped, player().getCurrentPosition());
		button(R.id.btn_play).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(player().isPlaying());
		assertEquals("Second Song", text(R.id.song_name));
		// The resumed position may differ from the paused one by up to 100 ms.
		assertEquals(stopped, player().getCurrentPosition(), 100);

		// the resume took no track from the service, and next skips the paused track
		button(R.id.btn_play).performClick();
		button(R.id.btn_next).performClick();
		waitForCover(3);
		assertEquals("Third Song", text(R.id.song_name));
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.pause_small, shadowOf(button(R.id.btn_play).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void nextPlaysTheUsersNextTrack() throws Exception {
		play();
		ShadowMediaPlayer.addMediaInfo(track(3), new MediaInfo(185000, 2000)); // buffers for two seconds
		button(R.id.btn_next).performClick();
		waitForCover(3);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Third Song", text(R.id.song_name));
		assertEquals("03:05", text(R.id.duration));
		assertTrue(player().isPlaying());
		// No toast shows that the skip took no failure path.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNextTrackPlaysWhenOneEnds() throws Exception {
		play();
		// 125000 ms is the whole length of track 2, so the looper clock reaches its end and the
		// test expects the following track.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(125000));
		waitForCover(3);
		assertEquals("Third Song", text(R.id.song_name));
		assertTrue(player().isPlaying());
	}

	@Test
	public void openLinkOpensThePlayingTracksWebLink() throws Exception {
		button(R.id.btn_link).performClick();
		// Before anything plays there is no track link, so no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		play();
		button(R.id.btn_link).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The service copies the link from its catalogue unchanged, unlike mp3 and image, which
		// get the request's base URL prepended.
		assertEquals("http://music.example/second-song", intent.getDataString());
	}

	@Test
	public void volumeBarSetsThePlayersVolume() {
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(40);
		// The test expects progress 40 to map to a volume of 0.4 on both channels.
		assertEquals(0.4f, shadowOf(player()).getLeftVolume(), 0.0001f);
		assertEquals(0.4f, shadowOf(player()).getRightVolume(), 0.0001f);
	}

	@Test
	public void progressMovesEverySecond() throws Exception {
		play();
		ProgressBar progress = activity.findViewById(R.id.progressBar1);
		assertEquals("00:00", text(R.id.current));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The bar counts milliseconds: one second of looper time gives 1000, and the label 00:01.
		assertEquals(1000, progress.getProgress());
		assertEquals("00:01", text(R.id.current));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2000, progress.getProgress());
	}

	@Test
	public void aTrackThatCannotPlaySaysSo() throws Exception {
		ShadowMediaPlayer.addMediaInfo(track(2), new MediaInfo(125000, -1));
		button(R.id.btn_play).performClick();
		waitForCover(2);
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // it does not buffer
		assertFailureShown();
		// nor does a service that does not answer
		ShadowToast.reset();
		// With the server stopped the lookup cannot connect, and that path must show the same
		// failure.
		service.stop();
		button(R.id.btn_play).performClick();
		assertFailureShown();
	}

	/**
	 * Polls for a toast, then checks its text, that the loading dialog is gone, that nothing plays
	 * and that the play icon is back.
	 */
	private void assertFailureShown() throws InterruptedException {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Could not play the track", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.play_small, shadowOf(button(R.id.btn_play).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void closingTheScreenReleasesThePlayer() throws Exception {
		play();
		MediaPlayer player = player();
		controller.destroy();
		// END is the state MediaPlayer enters after release().
		assertEquals(State.END, shadowOf(player).getState());
		// the progress asks the released player nothing more
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/**
	 * Plays the second track, the one due after setUp's launch took the first, and waits for its
	 * cover; it does not advance the looper past any preparation delay.
	 */
	private void play() throws InterruptedException {
		button(R.id.btn_play).performClick();
		waitForCover(2);
	}

	// the cover downloads in the background: run the main looper until it shows
	private void waitForCover(int i) throws InterruptedException {
		ImageView img = activity.findViewById(R.id.imageView1);
		// The expected bitmap is decoded from the same file the service serves, by a path relative
		// to the working directory.
		Bitmap cover = BitmapFactory.decodeFile("stubs/tracks/cover" + i + ".png");
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img.getDrawable()).getBitmap().sameAs(cover));
		// Repeats the check, since waitFor returns without failing when its polls run out.
		assertTrue(((BitmapDrawable) img.getDrawable()).getBitmap().sameAs(cover));
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of a looper idle and a 10 ms sleep, about five seconds of real time;
		// it never fails by itself, so callers must assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static DataSource track(int i) {
		// Media info is keyed by this URL, so it must equal the mp3 link the service builds from
		// the request's Host header and the catalogue's file name.
		return DataSource.toDataSource("http://www.tracks.example/track" + i + ".mp3");
	}

	private MediaPlayer player() {
		// Reads the private field named player from the activity's player object by reflection.
		return ReflectionHelpers.getField(activity.player, "player");
	}

	/**
	 * The controls are ImageViews, so the play button's drawable can be checked for its resource
	 * id.
	 */
	private ImageView button(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
