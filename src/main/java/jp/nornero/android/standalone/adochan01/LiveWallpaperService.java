/*
 * Runs a live wallpaper whose engine installs the packaged content, uses the installer's trial
 * status to decide whether it may play, and plays a GIF named in the installed settings file.
 * Callbacks from the host, from the installer's authentication and from the player's loading all
 * meet on one engine through shared flags. mAuthorized gates building the player, and mLoaded
 * together with mVisible gate resuming it. The player is built once both authorization and a
 * surface are known, either in onSurfaceChanged or in onFinish, whichever comes second.
 */
package jp.nornero.android.standalone.adochan01;

import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.nornero.android.alice.common.Logging;
import jp.nornero.android.alice.common.PlayerException;
import jp.nornero.android.alice.common.PlayerInterface;
import jp.nornero.android.eaglet.EagletInstaller;
import jp.nornero.android.gifplayer.GifPlayer;
import jp.nornero.cup.Config;

/**
 * The live wallpaper.
 * <p>
 * Installs the content, checks its trial term and plays the content's GIF on the wallpaper.
 */
public class LiveWallpaperService extends WallpaperService {
	private static final String LOG_TAG = "LiveWallpaperService";

	/**
	 * The content's settings file.
	 */
	private static final String CONFIG_FILENAME = "config.txt";

	/**
	 * Each call gives a new engine with its own player, flags and surface.
	 */
	@Override
	public Engine onCreateEngine() {
		Logging.v(LOG_TAG, "onCreateEngine() start");
		return new GifEngine();
	}

	/**
	 * Serves as the player's callback and the installer's, so load and authentication results
	 * arrive on the same object the host drives.
	 */
	private class GifEngine extends Engine implements PlayerInterface.Callback, EagletInstaller.Callback {
		/**
		 * Stays null until createPlayer runs while authorized; it is only used when mLoaded is
		 * set, and only the player's own callback sets that.
		 */
		private GifPlayer mPlayer = null;

		/**
		 * True once the trial term lets the content play.
		 */
		private boolean mAuthorized = false;

		/**
		 * True once the player has loaded the GIF; it plays when this and mVisible are both true.
		 */
		private boolean mLoaded = false;
		/**
		 * The host's latest visibility; play needs this as well as mLoaded.
		 */
		private boolean mVisible = false;

		/**
		 * Kept so that createPlayer can size the player even when it runs later from onFinish
		 * rather than from onSurfaceChanged.
		 */
		private SurfaceHolder mHolder = null;
		private int mWidth = 0;
		private int mHeight = 0;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Logging.v(LOG_TAG, "onCreate() start");

			EagletInstaller installer = new EagletInstaller(LiveWallpaperService.this);
			// A failed install is only logged; the trial status is still read and decides what
			// follows.
			try {
				installer.preInstall();
			} catch (IOException e) {
				Logging.e(LOG_TAG, "content install error: " + e);
			}

			EagletInstaller.Status status = installer.getStatus();
			Logging.d(LOG_TAG, "trial status: " + status);
			// VALID_TERM authorizes at once. NO_DATA starts authentication, and its onFinish sets
			// the flag. Any other status leaves the engine unauthorized, so no player is built.
			if (status == EagletInstaller.Status.VALID_TERM) {
				mAuthorized = true;
			} else if (status == EagletInstaller.Status.NO_DATA) {
				installer.authentificate(this);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			Logging.v(LOG_TAG, "onSurfaceChanged() start : " + width + "x" + height);
			mHolder = holder;
			mWidth = width;
			mHeight = height;

			// The first surface change builds the player if authorized; later ones only resize the
			// existing player.
			if (mPlayer == null) {
				createPlayer();
				// A new player has no data yet, so there is nothing to play; onDataLoaded starts
				// it.
				return;
			}
			try {
				// setPlayerSize pauses the player, so it plays on at the new size.
				mPlayer.setPlayerSize(holder, width, height);
				play();
			} catch (PlayerException e) {
				Logging.e(LOG_TAG, e.toString());
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			Logging.v(LOG_TAG, "onVisibilityChanged() start : " + visible);
			mVisible = visible;
			try {
				// Showing does nothing until the GIF has loaded, and hiding pauses only a loaded
				// player.
				if (visible) {
					play();
				} else if (mLoaded) {
					mPlayer.pause();
				}
			} catch (PlayerException e) {
				Logging.e(LOG_TAG, e.toString());
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			Logging.v(LOG_TAG, "onDestroy() start");
			if (mPlayer != null) {
				try {
					mPlayer.destroy();
				} catch (PlayerException e) {
					Logging.e(LOG_TAG, e.toString());
				}
			}
		}

		@Override
		public void onDataLoaded() {
			Logging.v(LOG_TAG, "onDataLoaded() start");
			// Set before play so that its check passes; if hidden, the GIF waits for the next
			// onVisibilityChanged(true).
			mLoaded = true;
			try {
				play();
			} catch (PlayerException e) {
				Logging.e(LOG_TAG, e.toString());
			}
		}

		@Override
		public void onStartConnection() {
			Logging.v(LOG_TAG, "onStartConnection() start");
		}

		@Override
		public void onFinish(boolean success) {
			Logging.v(LOG_TAG, "onFinish() start : " + success);
			// A false result leaves the engine unauthorized, and createPlayer then returns without
			// a player.
			mAuthorized = success;
			// Without a surface yet, the first onSurfaceChanged builds the player instead.
			if (mHolder != null) {
				createPlayer();
			}
		}

		private void play() throws PlayerException {
			// Otherwise does nothing, so callers need not check either flag.
			if (mLoaded && mVisible) {
				mPlayer.resume();
			}
		}

		/**
		 * Sets up the player from the installed settings file and starts loading the GIF.
		 */
		private void createPlayer() {
			// Leaves mPlayer null, so a later onSurfaceChanged tries again.
			if (!mAuthorized) {
				return;
			}
			try {
				InputStream in = new FileInputStream(new File(getFilesDir(), CONFIG_FILENAME));
				Config config;
				// The stream is closed even when the settings fail to parse.
				try {
					config = new Config(in);
				} finally {
					in.close();
				}

				mPlayer = new GifPlayer(LiveWallpaperService.this);
				mPlayer.setCallback(this);
				mPlayer.setPlayCount(Integer.parseInt(config.get(Config.KEY_ALICE_GIF_PLAY_COUNT)));
				// The rotation key set to VALUE_YES turns the picture 270 degrees; any other value
				// leaves it unturned.
				mPlayer.setDegrees(Config.VALUE_YES.equals(config.get(Config.KEY_ALICE_GIF_ROTATION)) ? GifPlayer.DEGREES_270 : GifPlayer.DEGREES_0);
				mPlayer.setFit(GifPlayer.FIT_PW_STANDARD);
				mPlayer.setPlayerSize(mHolder, mWidth, mHeight);
				// The GIF's file name comes from the settings, inside the same files directory;
				// when loading ends the player calls onDataLoaded.
				mPlayer.setDataSource(Uri.fromFile(new File(getFilesDir(), config.get(Config.KEY_ALICE_GIF_TYPE))));
			} catch (IOException e) {
				Logging.e(LOG_TAG, "settings read error: " + e);
			} catch (PlayerException e) {
				Logging.e(LOG_TAG, e.toString());
			}
		}
	}
}
