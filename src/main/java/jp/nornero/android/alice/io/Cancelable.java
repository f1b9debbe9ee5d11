package jp.nornero.android.alice.io;

/**
 * キャンセル処理の共通インターフェース
 *
 */
public interface Cancelable {

    /**
     * 処理のキャンセル状態をセットします
     *
     * @param mayInterruptIfRunning 割り込み ('Interrupt()' method) による中断許可
     */
    void cancel(boolean mayInterruptIfRunning);

    /**
     * 処理がキャンセル状態であるかチェックします
     *
     * @return キャンセル状態なら true
     */
    boolean isCancelled();
}
