package jp.nornero.android.alice.common;

/**
 * Player operation exception<br>
 * <b>Player コントロールエラー通知クラス</b><br>
 * {@link PlayerInterface} class and subclass throws this exception.
 *
 */
public class PlayerException extends Exception {

    /**
     * Fixed serial id keeps serialized instances compatible when fields change.
     */
    private static final long serialVersionUID = 8022023037186365459L;

    /**
     * Integer.MIN_VALUE marks "no code given"; constructors without a code leave it there.
     */
    private int mCode = Integer.MIN_VALUE;


    /**
     * Constructor<br>
     * <b>コンストラクタ</b>
     */
    public PlayerException() {

    }

    /**
     * Constructor<br>
     * <b>コンストラクタ</b>
     *
     * @param detailMessage exception message
     */
    public PlayerException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructor<br>
     * <b>コンストラクタ</b>
     *
     * @param detailMessage exception message
     * @param code          exception code
     */
    public PlayerException(String detailMessage, int code) {
        super(detailMessage);
        mCode = code;
    }

    /**
     * Get error code<br>
     * <b>exception code 取得</b><br>
     *
     * @return error code
     */
    public int getErrorCode() {
        return mCode;
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    public String toString() {
        // A code equal to Integer.MIN_VALUE cannot be told apart from no code, so it is never
        // printed.
        if (mCode != Integer.MIN_VALUE) {
            return super.toString() + " code = " + mCode;
        } else {
            return super.toString();
        }
    }
}
