/*
 * Plays an animated Movie on a SurfaceHolder. setDataSource() starts a load task, FileParseTask
 * for a Uri's file path or DataParseTask for a stream, that decodes off the main thread, swaps the
 * result into mMovie and calls onDataLoaded. start() creates a PlayHandler on the calling thread's
 * looper; the handler draws one frame per message, reposts itself every quarter frame interval,
 * and stops once disposed or past the play count. pause() and destroy() dispose the handler. Calls
 * follow the order constructor, setPlayerSize, setDataSource, wait for onDataLoaded, then start;
 * without a movie the handler stops at its first tick, and without a holder it draws nothing.
 */
package jp.nornero.android.gifplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.nornero.android.alice.common.Logging;
import jp.nornero.android.alice.common.PlayerException;
import jp.nornero.android.alice.common.PlayerInterface;

/**
 * The GifPlayer.
 * <p>
 * Gifファイルの再生を行います。<br>
 * Plays an animated image on a SurfaceHolder by redrawing frames from a handler loop on the
 * caller's looper.
 */
public class GifPlayer implements PlayerInterface {
	private static final String LOG_TAG = "GifPlayer";
	/**
	 * Fit modes choose the scale in draw(); any other value makes draw() throw on the first tick.
	 */
	public static final int FIT_NONE = 0;
	public static final int FIT_WIDTH = 1;
	public static final int FIT_HEIGHT = 2;
	public static final int FIT_PW_PREMIUM = 11;
	public static final int FIT_PW_STANDARD = 12;

	public static final int DEGREES_0 = 0;
	public static final int DEGREES_90 = 90;
	public static final int DEGREES_180 = 180;
	public static final int DEGREES_270 = 270;

	/**
	 * Divided by mFps to give the frame interval; with mFps 10 the handler reposts every 1000 / 10
	 * / 4 = 25 ms.
	 */
	private static final int BASE_MILSECOND = 1000;
	/**
	 * Reference stage sizes that the two PW fit modes measure the surface against.
	 */
	private static final int P_STAGE_WIDTH = 480;
	private static final int S_STAGE_WIDTH = 480;
	private static final int S_STAGE_HEIGHT = 800;

	/**
	 * Latest load task; each setDataSource() replaces it and first cancels it if it is still
	 * running.
	 */
	private FileParseTask mFileParseTask = null;

	/**
	 * GIFファイル再生用ハンドラ。
	 */
	private PlayHandler mHandler = null;

	/**
	 * MovieInputストリーム。
	 */
	private Movie mMovie = null;

	/**
	 * ステータス。
	 */
	private Status mStatus = PlayerInterface.Status.NO_DATA;

	/**
	 * GIFのデータパス。
	 */
	private Uri mGifUri = Uri.EMPTY;

	private Context mContext = null;

	/**
	 * 再生終了コールバック。
	 */
	private Callback mCallback = null;

	/**
	 * SurfaceHolderオブジェクト。
	 */
	private SurfaceHolder mHolder = null;

	/**
	 * Number of loops to play before the handler stops; 0 or below plays without end.
	 */
	private int mPlayCount = 1;

	/**
	 * 秒間フレーム数。
	 */
	private int mFps = 0;

	/**
	 * Surfaceの横幅。
	 */
	private int mWidth = 0;

	/**
	 * Surfaceの縦幅。
	 */
	private int mHeight = 0;

	/**
	 * One of the FIT_ constants; mDegrees holds a multiple of 90 checked by setDegrees().
	 */
	private int mFit = 0;
	private float mDegrees = 0;

	public GifPlayer(Context context) throws PlayerException {
		Logging.v(LOG_TAG, "GifPlayer() start");
		if (context == null) {
			throw new PlayerException("Illegal Argument. context is null.");
		}

		this.mContext = context;

		Logging.v(LOG_TAG, "## GifPlayer() start ##");
		create();
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#setPlayerSize(android.view.SurfaceHolder, int, int)
	 */
	public void setPlayerSize(SurfaceHolder holder, int movieWidth, int movieHight) throws PlayerException {
		// Zero sizes are rejected. Once data is set, a resize pauses and blanks the surface, so
		// playback stays stopped until start() is called again.
		Logging.v(LOG_TAG, "setPlayerSize() start");
		if (holder == null || movieWidth == 0 || movieHight == 0) {
			throw new PlayerException("Illegal Argument. param is out of range!");
		}

		this.mHolder = holder;
		this.mWidth = movieWidth;
		this.mHeight = movieHight;

		Logging.d(LOG_TAG, "mWidth: "+mWidth);
		Logging.d(LOG_TAG, "mHeight: "+mHeight);

		if (mStatus != PlayerInterface.Status.NO_DATA) {
			// リサイズで一度止める
			this.pause();
		}
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#setDataSource(android.net.Uri)
	 */
	public void setDataSource(Uri uri) throws PlayerException {
		Logging.v(LOG_TAG, "setDataSource() start : "+uri);
		
		// This compares by identity, so it rejects only the shared Uri.EMPTY instance.
		if (uri == null || uri == Uri.EMPTY) {
			throw new PlayerException("Illegal Argument. Uri is empty.");
		}

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale load can no
		// longer replace the movie.
		if (mFileParseTask != null && mFileParseTask.getStatus() != AsyncTask.Status.FINISHED) {
			mFileParseTask.cancel(true);
		}

		// タスクを開始
		Logging.v(LOG_TAG, "mFileParseTask start.");
		mFileParseTask = new FileParseTask();
		mFileParseTask.execute(uri);
		// The Uri is recorded before decoding finishes, so getPlayingDataUri() reports it even
		// when the load later fails.
		this.mGifUri = uri;
	}

	/**
	 * Set GifPlayer Data Source.
	 *
	 * 動画データをストリームからセットします。<br>
	 * フレームサイズなどの取得のためPrepare処理を実施します。
	 * 処理は非同期で行われるため、終了検知にはPlayerInterface.Callbackを使用します。<br>
	 *
	 * @param is グラフィックデータ内容
	 * @throws PlayerException
	 */
	public void setDataSource(InputStream is) throws PlayerException {
		// Same flow as the Uri overload, but the recorded Uri is reset to EMPTY because a stream
		// has none.
		if (mFileParseTask != null && mFileParseTask.getStatus() != AsyncTask.Status.FINISHED) {
			mFileParseTask.cancel(true);
		}

		// ### タスクを開始 ###
		Logging.v(LOG_TAG, "mFileParseTask start.");
		mFileParseTask = new DataParseTask();
		mFileParseTask.execute(is);
		this.mGifUri = Uri.EMPTY;
	}


	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#onTouchEvent(android.view.MotionEvent)
	 */
	public void onTouchEvent(MotionEvent event)  throws PlayerException {
		Logging.v(LOG_TAG, "onTouchEvent() start");

		return;
	}
	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#start()
	 */
	public void start()  throws PlayerException {
		// The handler is bound to Looper.myLooper(), so frames are drawn on the thread that calls
		// start(), and the first message is sent at once.
		Logging.v(LOG_TAG, "start() start");

		//FIXME　Statusのスルーチェックを行う
		this.mStatus = PlayerInterface.Status.PLAYING;

		if (mStatus == Status.NO_DATA) {
			throw new PlayerException("Gif Player has no data.");
		}

		// A running handler is kept; starting twice does not create a second draw loop. A stopped
		// one, with no movie or past its play count, is replaced.
		if (mHandler == null || !mHandler.mNext){
			mHandler = new PlayHandler(Looper.myLooper());
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#restart()
	 */
	public void restart() throws PlayerException {
		// A paused handler has already been discarded, so the new one starts with mMovieStart 0;
		// playback and the play count begin again from the first frame.
		Logging.v(LOG_TAG, "restart() start");
		this.start();
		return;
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#pause()
	 */
	public void pause()  throws PlayerException {
		Logging.v(LOG_TAG, "pause() start");
		this.pause(true);

		return;
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#pause(boolean)
	 */
	public void pause(boolean clearFlg)  throws PlayerException {
		// Disposing only clears mNext, so a message already queued returns without drawing; with
		// clearFlg set, the surface is painted black.
		Logging.v(LOG_TAG, "pause( " + clearFlg + " ) start");

		if (mStatus == Status.NO_DATA) {
			throw new PlayerException("Gif Player has no data.");
		}

		if (mHandler != null){
			mHandler.disposeHandler();
			mHandler = null;
		}

		this.mStatus = PlayerInterface.Status.PAUSED;

		if (clearFlg) {
			//画像のクリア
			clearImage();
		}
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#resume()
	 */
	public void resume()  throws PlayerException {
		Logging.v(LOG_TAG, "resume() start");
		this.start();
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#destroy()
	 */
	public void destroy()  throws PlayerException {
		// The handler is disposed before the movie is released, so a queued tick sees mNext false
		// and never touches the released movie.
		Logging.v(LOG_TAG, "destroy() start");
		mStatus = PlayerInterface.Status.DESTROYED;

		// Threadが起動している場合はキャンセル
		if (mFileParseTask != null && mFileParseTask.getStatus() != AsyncTask.Status.FINISHED) {
			mFileParseTask.cancel(true);
			mFileParseTask = null;
		}

		// Handlerを無効化
		if (mHandler != null){
			mHandler.disposeHandler();
			mHandler = null;
		}

		// リソース解放
		mGifUri = Uri.EMPTY;
		if (mMovie != null) {
			mMovie.release();
			mMovie = null;
		}

	}

	/**
	 * Cancels the task even if it has finished and drops it, so getLoadStatus() reports PENDING
	 * afterwards.
	 */
	public void cancelLoad() {
		Logging.v(LOG_TAG, "cancelLoad() start");
		// Threadが起動している場合はキャンセル
		if (mFileParseTask != null) {
			mFileParseTask.cancel(true);
			mFileParseTask = null;
		}
	}

	@Override
	public Uri getPlayingDataUri() {
		Logging.v(LOG_TAG, "getPlayingDataUri() start : "+mGifUri);
		return mGifUri;
	}


	public Status getStatus() {
		Logging.v(LOG_TAG, "getStatus() start");
		return mStatus;
	}

	public android.os.AsyncTask.Status getLoadStatus() {
		Logging.v(LOG_TAG, "getLoadStatus() start");
		return (mFileParseTask == null)? AsyncTask.Status.PENDING : mFileParseTask.getStatus();
	}

	/* (非 Javadoc)
	 * @see jp.nornero.android.alice.common.PlayerInterface#getFrame()
	 */
	public Rect getFrame() {
		// Built from the sizes given to setPlayerSize(), with its origin at 0,0.
		return new Rect(0, 0, mWidth, mHeight);
	}

	/**
	 * set callback on finish playing
	 *
	 * @param callback	コールバックオブジェクト
	 */
	public void setCallback(Callback callback) throws PlayerException {
		Logging.v(LOG_TAG, "setCallback() start");
		if (callback == null) {
			throw new PlayerException("Illegal Argument. callback is null.");
		}

		this.mCallback = callback;

		return;
	}

	public void setPlayCount(int playCount) {
		this.mPlayCount = playCount;
	}

	public int getFit() {
		return mFit;
	}

	public void setFit(int fit) {
		this.mFit = fit;
	}

	public float getDegrees() {
		return mDegrees;
	}

	public void setDegrees(float degrees) {
		// Only multiples of 90 pass; draw() further accepts just 0, 90, 180 and 270.
		if ((degrees % 90) != 0) {
			throw new IllegalArgumentException("invalid degrees: cannot device 90");
		}
		this.mDegrees = degrees;
	}

	private class PlayHandler extends Handler {
		private static final String HANDLER_TAG = "PlayHandler";

		/**
		 * Wall-clock time of the first tick; 0 means no tick has run yet.
		 */
		private long mMovieStart = 0;
		/**
		 * Once false, it stays false; a new PlayHandler is needed to play again, and start() makes
		 * one.
		 */
		private boolean mNext = true;

		public PlayHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mNext == false) {
				Log.i(HANDLER_TAG, "PlayHandler is disposed");
			} else if (mMovie == null) {
				Log.e(HANDLER_TAG, "mMovie is null!!");
				mNext = false;
			} else {
				int duration = Math.max(mMovie.duration(), 1); // avoid division by zero!
				long now = System.currentTimeMillis();

				if (mMovieStart == 0) {
					mMovieStart = now;
					Log.d(HANDLER_TAG, "mPlayCount: " + mPlayCount);
				}

				// 再生済みかを判定
				if (mPlayCount > 0
						&& (mMovieStart + (long) duration * mPlayCount) <= now) {
					// Reached once mPlayCount loops have elapsed; for example, a 2000 ms movie
					// with count 3 ends at the first tick at or after start + 6000 ms.
					mNext = false;
				}else {
					// With no surface yet, none after a failed post, or no canvas from it, this tick
					// draws nothing and the loop goes on.
					Canvas canvas = (mHolder == null) ? null : mHolder.lockCanvas();

					if (canvas == null) {
						Log.e(HANDLER_TAG, "canvas is null!!");
						// Retries at the normal quarter-frame interval instead of ending the loop.
						this.sendMessageDelayed(this.obtainMessage(), (BASE_MILSECOND / mFps) / 4);
						return;
					}

					canvas.drawColor(Color.BLACK);
					// Position within the current loop; for example, 4500 ms elapsed with a 2000
					// ms duration sets 500.
					mMovie.setTime((int) ((now - mMovieStart) % duration));

					draw(canvas, mMovie, mFit, mDegrees);

					try {
						// On failure the holder is dropped, so later ticks skip drawing until
						// setPlayerSize() supplies a new one.
						mHolder.unlockCanvasAndPost(canvas);
					} catch (IllegalArgumentException e) {
						Log.w(HANDLER_TAG, "unlockCanvasAndPost() IllegalArgumentException occur.");
						//　なかったことにする。
						mHolder = null;
					}
				}

				if (mNext) {
					this.sendMessageDelayed(this.obtainMessage(), (BASE_MILSECOND / mFps) / 4);
				} else {
					Log.d(HANDLER_TAG, "draw end! Player thread quit. !mStatus.equals(Status.PLAYING)");
				}
			}
		}

		public void disposeHandler() {
			mNext = false;
		}

		/**
		 * Picks a uniform scale from the fit mode, then rotates by degrees and shifts the result
		 * so the movie sits centred on the canvas. FIT_WIDTH with a 720-wide surface and a
		 * 480-wide movie gives 720 / 480 = 1.5.
		 */
		private void draw(Canvas canvas, Movie movie, int fit, float degrees) {
			float scale;

			switch (fit) {
			case FIT_NONE:
				scale = 1.0f;
				break;
			case FIT_WIDTH:
				scale = (float) mWidth / (float) movie.width();
				break;
			case FIT_HEIGHT:
				scale = (float) mHeight / (float) movie.height();
				break;
			// Measures against a 480 by 480 square. At 0 or 180 degrees, a landscape frame showing
			// a landscape movie scales by height, so a height of 720 gives 1.5; every other case
			// scales by width. A 90 or 270 degree turn swaps these choices.
			case FIT_PW_PREMIUM: {
				float texWidth = P_STAGE_WIDTH;
				float texHeight = P_STAGE_WIDTH;
				Rect frame = GifPlayer.this.getFrame();

				if ((degrees % 180) == 0) {
					if ((frame.width() > frame.height()) && (movie.width() > movie.height())) {
						scale = (float) mHeight / texHeight;
					} else {
						scale = (float) mWidth / texWidth;
					}
				} else {
					if ((frame.width() > frame.height()) && (movie.width() > movie.height())) {
						scale = (float) mWidth / texWidth;
					} else {
						scale = (float) mHeight / texHeight;
					}
				}
			}
			break;
			// Measures against a 480 by 800 portrait stage and takes the smaller of the two
			// ratios. For example, a portrait movie on a 720 by 1280 surface gives 1.5 and 1.6, so
			// 1.5 is used. Unless the frame exceeds the movie in some dimension, the scale is
			// capped at 1.0.
			case FIT_PW_STANDARD: {
				float texWidth = S_STAGE_WIDTH;
				float texHeight = S_STAGE_HEIGHT;
				boolean isMagnify = false;
				Rect frame = GifPlayer.this.getFrame();
				float scaleW, scaleH;

				if ((degrees % 180) == 0) {
					if (movie.width() < movie.height()) {
							scaleW = (float) mWidth / texWidth;
							scaleH = (float) mHeight / texHeight;
						} else {
							scaleW = (float) mHeight / texWidth;
							scaleH = (float) mWidth / texHeight;
						}

						if ((frame.width() > movie.width()) || (frame.height() > movie.height())) {
							// 内枠より動画が小さい場合は拡大
							isMagnify = true;
						}
				} else {
					if (movie.width() < movie.height()) {
							scaleW = (float) mHeight / texWidth;
							scaleH = (float) mWidth / texHeight;
						} else {
							scaleW = (float) mWidth / texWidth;
							scaleH = (float) mHeight / texHeight;
						}


						if ((frame.width() > movie.height()) || (frame.height() > movie.width())) {
							// 内枠より動画が小さい場合は拡大
							isMagnify = true;
						}
				}

				scale = Math.min(scaleW, scaleH);
				if (!isMagnify) {
					// 1.0より大きい場合は1.0で合わせるように
					scale = Math.min(scale, 1.0f);
				}
			}
			break;
			default:
				throw new IllegalArgumentException("unkown fit algorithm.");
			}

			// The scale applies first to movie coordinates, then the rotation about the origin,
			// then the postTranslate shift.
			Matrix matrix = new Matrix();

			matrix.setRotate(degrees);
			matrix.preScale(scale, scale);

			switch ((int) degrees) {
			case DEGREES_0:
				// For example, a 720-wide canvas with a 480-wide movie at scale 1 gives an x
				// offset of (720 - 480) / 2 = 120.
				matrix.postTranslate((canvas.getWidth() - (int) (scale * movie.width())) / 2, (canvas.getHeight() - (int) (scale * movie.height())) / 2);
				break;
			case DEGREES_90: {
				int width = (int) (scale * movie.height());
				int height = (int) (scale * movie.width());

				// After a 90 degree turn the image lies left of the origin, so its width is added.
				matrix.postTranslate((canvas.getWidth() - width) / 2 + width, (canvas.getHeight() - height) / 2);
				break;
			}
			case DEGREES_180: {
				int width = (int) (scale * movie.width());
				int height = (int) (scale * movie.height());

				// After a 180 degree turn the image lies above and left of the origin.
				matrix.postTranslate((canvas.getWidth() - width) / 2 + width, (canvas.getHeight() - height) / 2 + height);
				break;
			}
			case DEGREES_270: {
				int width = (int) (scale * movie.height());
				int height = (int) (scale * movie.width());

				// After a 270 degree turn the image lies above the origin, so its height is added.
				matrix.postTranslate((canvas.getWidth() - width) / 2, (canvas.getHeight() - height) / 2 + height);
				break;
			}

			default:
				throw new IllegalArgumentException("unkown degrees.");
			}

			mMovie.draw(canvas, matrix, null);
		}
	}

	/**
	 * Initialize.
	 *
	 * 初期化を行います。<br>
	 * 各メンバ変数の初期化を行います。<br>
	 */
	private void create() throws PlayerException {
		// mFps is later a divisor in the frame interval, so it must stay non-zero.
		Logging.v(LOG_TAG, "create() start");

		//内部ステータスの設定
		this.mStatus = PlayerInterface.Status.PENDING;
		//FPS設定 とりえずリテラルを埋め込む<FIXME >
		this.mFps = 10;
	}

	/**
	 * Returns whatever Movie.decodeStream yields, or null when the file cannot be opened; the
	 * stream is closed in every case.
	 */
	private Movie readBuffer(String gifPath){
		Log.v(LOG_TAG, "readBuffer() start");

		FileInputStream gifData = null;
		Movie movie = null;
		try {
			File gifFile = new File(gifPath);
			gifData = new FileInputStream(gifFile);

			movie = Movie.decodeStream(gifData);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			if (gifData != null){
				try {
					gifData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return movie;

	}

	/**
	 * onPreExecute releases the current movie at once, so a handler still running during a load
	 * finds mMovie null and stops.
	 */
	private class FileParseTask extends AsyncTask<Object, Integer, Movie> {

		@Override
		protected void onPreExecute() {
			// Movieを解放
			if (mMovie != null) {
				mMovie.release();
				mMovie = null;
			}
		}

		@Override
		protected Movie doInBackground(Object... params) {
			Log.v(LOG_TAG, "##FileParseTask#doInBackground() start");

			if (isCancelled()) return null;

			// パラメータを取得
			Uri uri = (Uri) params[0];

			Log.v(LOG_TAG, "##mUri =  " + uri.getPath());

			// Only the path part of the Uri is read, so it must name a local file.
			Movie movie = readBuffer(uri.getPath());

			// A movie decoded after cancellation is released here, because onPostExecute will not
			// run to take it.
			if (isCancelled() && movie != null) {
				movie.release();
			}

			return movie;
		}

		@Override
		protected  void onPostExecute(Movie result) {
			Log.v(LOG_TAG, "##FileParseTask#onPostExecute() start");

			// On failure a toast is shown, the callback is not called and the status is left as it
			// was.
			if (result == null) {
				// 壊れたファイルを読み込んだ場合だと思われる。
				Log.e(LOG_TAG, "Gif contents read error: file is crashed. ");
				Toast.makeText(mContext, "Gif contents read error", Toast.LENGTH_LONG).show();

				mMovie = null;
			} else {
				if (mMovie != null) {
					mMovie.release();
				}

				mMovie = result;
				// Status returns to PENDING, so start() has to be called again to show the new
				// movie.
				mStatus = PlayerInterface.Status.PENDING;

				if (mCallback != null) {
					mCallback.onDataLoaded();
				}
			}
		}
	}

	/**
	 * Reuses the parent's pre- and post-steps but builds the Movie from a stream; an IOException
	 * returns null and follows the failure path.
	 */
	private class DataParseTask extends FileParseTask {
		@Override
		protected Movie doInBackground(Object... params) {
			Log.v(LOG_TAG, "##FileParseTask#doInBackground() start");

			if (isCancelled()) return null;

			// パラメータを取得
			InputStream is = (InputStream) params[0];
			Movie movie = null;

			try{
				// MovieInputStreamを準備
				movie = new Movie(is);
			} catch (IOException e) {
				return movie;
			}

			if (isCancelled()) {
				movie.release();
			}

			return movie;
		}
	}

	/**
	 * 画像クリア
	 */
	private void clearImage() {
		// Paints the surface black; a failed post drops the holder just as a playback tick does.
		Log.v(LOG_TAG, "clearImage() start");
		if (mHolder != null) {
			Canvas canvas = mHolder.lockCanvas();
			if (canvas != null) {
				// 真っ黒を指定
				canvas.drawColor(Color.BLACK);

				try {
					mHolder.unlockCanvasAndPost(canvas);
				} catch (IllegalArgumentException e) {
					Log.w(LOG_TAG, "unlockCanvasAndPost() IllegalArgumentException occur.");
					//　なかったことにする。
					mHolder =null;
				}
			}
		}
	}
}
