package jp.nornero.android.alice.common;

import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Player interface<br>
 */
public interface PlayerInterface {

    /**
     * Describe player status<br>
     * <b>プレイヤーの状態明示</b><br>
     *
     * <ul>
     * <li>NO_DATA : no data(memory) alloc. <b>end of play</b></li>
     * <li>PENDING : data waiting. <b>stop before load data</b>/ <b>休眠状態（preload enable)</b></li>
     * <li>PAUSED  : paused. <b>play end</b></li>
     * <li>PLAYING : playing </li>
     * <li>DESTROYED : destroyed. <b>no data(memory) alloc. and class method exception occur.</b>/ <b>完全破棄(プレイヤー中止) メソッド呼び出しで例外送出</b></li>
     * </ul>
     */
    public static enum Status {
        /**
         * Order runs from no data through loaded, paused and playing; DESTROYED is terminal and
         * further calls throw.
         */
        NO_DATA, /* destroy. no data(memory) / 完全休眠 */
        PENDING, /* wait. data load complete / 待機 */
        PAUSED, /* paused / 静止 */
        PLAYING, /* playing / 動作中 */
        DESTROYED /* destroy. no object / 完全破棄 */
    }

    /**
     * execute only pending / paused / playing<br>
     * <b>休眠以外で実行</b><br>
     *
     * @throws PlayerException Player disable use (destroyed)
     */
    void start() throws PlayerException;

    /**
     * execute only pending / paused<br>
     * <b>PENDING / PAUSED から再生リスタート</b><br>
     * if player was called stop(int) , only available called after start method.<br>
     * <b>pauseを命令通知した場合，start実行後</b><br>
     * onTouchEvent method，onDraw method does not reaction when playing method occurred ANR. pause method call by automatically.<br>
     * <b>ANR検出時onTouchEvent,onDrawメソッドなし,pauseメソッド命令あり</b><br>
     *
     * @throws PlayerException data none or pending(reach out pendign-time limit) or destroyed(dead play)
     */
    void resume() throws PlayerException;

    /**
     * execute only playing<br>
     * <b>動作中かつANR未発生にて実行</b><br>
     *
     * @throws PlayerException PlayerException.if player stop. reach out play limit time.
     */
    void pause() throws PlayerException;

    /**
     * execute only not NO_DATA / DESTROYED<br>
     * <b>NO_DATA / DESTROYED 以外にて実行</b><br>
     *
     * @param playerClear if false, pause time clear. otherwide not clear.
     * @throws PlayerException hang play
     */
    void pause(boolean playerClear) throws PlayerException;

    /**
     * execute only NO_DATA / DESTROYED<br>
     * <b>NO_DATA / DESTROYED から再生</b><br>
     * <ul>
     * <li>/<b>passive</b>/<b>受動再生状態の場合</b></li>
     * <li>if uri method not called , remain uri called remain uri.</li>
     * <li>/<b>除uriメソッドを呼び出すと</b>/<b>位処理にて入力呼び出しされた場合には</b></li>
     * </ul><br>
     *
     * @throws PlayerException not call load. not called seturi. exception
     */
    void restart() throws PlayerException;

    /**
     * execute not DESTROYED<br>
     * <b>SyncTask cancel, Player destroy.</b><br>
     * <b>非同期タスク中断，プレイヤー破棄</b><br>
     * private data and other structure(chache system etc) allocate clear return memory. <b>but asset and other's data not remove.</b><br>
     * <b>個人データ，一時データ等の開放ですが．Assetデータ等の参照データを解除することは出来ません</b><br>
     * remove data never occured from stop<br>
     * <b>完全停止のため，以後の再稼働は初期からの開始となります</b><br>
     *
     * @throws PlayerException playing now(pause(int) execute is nessesary)
     */
    void destroy() throws PlayerException;

    /**
     * @param uri playdata file uri(http is not posibled)
     * @throws PlayerException unknown data type. destroyed. hang play
     */
    void setDataSource(Uri uri) throws PlayerException;

    /**
     * @return Uri playing data uri
     * @throws PlayerException destroyed.
     */
    Uri getPlayingDataUri() throws PlayerException;

    /**
     * @return Rect player size. if size=android performance <b>not rect</b>
     */
    Rect getFrame();

    /**
     * @param holder    surface holder of the player
     * @param newWidth  new player width
     * @param newHeight new player height
     * @throws PlayerException other exception
     */
    void setPlayerSize(SurfaceHolder holder, int newWidth, int newHeight)
            throws PlayerException;

    /**
     * execute only PENDING<br>
     * <b>PENDING にて実行</b><br>
     * preload abort.no allbum data.<br>
     * <b>取得中断命令．データーは初期と同じ状態</b>
     * b>canceled data use method Ex[setDataSource] is nessesary</b>
     *
     * @throws PlayerException maybe use ex status
     */
    void cancelLoad() throws PlayerException;

    /**
     * @return AsyncTask.Status player load status. <b>but no data false SyncTask is dead false client implementation SyncTask data canceled</b>
     */
    AsyncTask.Status getLoadStatus();

    /**
     * execute only NO_DATA<br>
     * <b>player preload</b><br>
     *
     * event{@link Callback#onDataLoaded()} call after. NO use <b>Callback clear.</b><br>
     * <b>load complete preload. you use play only start method.Callback no use</b><br>
     *
     * @param callback call if preload not data
     * @throws PlayerException data other status
     */
    void setCallback(Callback callback) throws PlayerException;

    /**
     * execute only PLAYING<br>
     * event for player screen touch<br>
     * <br>
     * PLAYING状態で実行<br>
     * <b>プレイヤー画面タッチ通知</b><br>
     *
     * @param event throws MotionEvent all devise event. dimension DISP size.<br>
     * @throws PlayerException other status
     */
    public void onTouchEvent(MotionEvent event) throws PlayerException;

    /**
     * Callback player callback.<br>
     * <br>
     * <br>
     * <b>Player<br>
     * event key call main thread Thread Use HandlerMessage.post.
     *
     */
    public static interface Callback {
        /**
         * data preload success and player status go to PENDING<br>
         * event on preload success. more nessesary start event<br>
         * <b>データープリロード完了イベント</b>
         */
        void onDataLoaded();
    }

    /**
     * @return PlayerInterface.Player state
     */
    Status getStatus();
}
