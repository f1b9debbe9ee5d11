package jp.nornero.android.alice.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipInputStream;

/**
 * Application data installer
 * This abstract class implements "no original means" and "original path control".
 *
 */
public abstract class AbstractInstaller implements Cancelable {

    /**
     * SharedPreference の名前
     */
    public static final String PREFERENCES_NAME = "swf";

    /**
     * 前回挿入したコンテンツを識別するためのキー
     */
    public static final String ORIGINAL_DATA_PATH = "FILEPATH_ORG";

    /**
     * コンテンツの利用期限を表すキー
     */
    public static final String LIMIT_DATE = "LIMIT_DATE";

    /**
     * Used for assets, content resolver, private directories and the "swf" preferences.
     */
    protected Context mContext;

    /**
     * Read by expandData and install, so cancelling during install stops before the files
     * directory is replaced and the source path is recorded.
     */
    private boolean mCancelled;

    public AbstractInstaller(Context context) {
        mContext = context;
    }

    /**
     * install archive
     *
     * @param dataUri 発行元
     * @param name    データの種別
     * @throws IOException
     */
    public void install(Uri dataUri, String name) throws IOException {
        // The source path is recorded only after expansion succeeds, so a failed, empty or
        // cancelled install leaves isInstalled unchanged.
        ZipInputStream zin = null;

        try {
            zin = openZipInputStream(dataUri);
            expandData(zin);
            if (!isCancelled()) {
                setOriginalPath(dataUri.toString());
            }
        } finally {
            if (zin != null) {
                zin.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * 現在のデータの発行元を登録します
     */
    public void setOriginalPath(String originalPath) {
        setOriginalPath(originalPath, null);
    }

    /**
     * 現在のデータの発行元と利用期限を登録します
     */
    public void setOriginalPath(String originalPath, Date limit) {
        // A null limit removes any stored date, so hasAvailableRights becomes unconditionally
        // true.
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(ORIGINAL_DATA_PATH, originalPath);
        if (limit == null) {
            edit.remove(LIMIT_DATE);
        } else {
            edit.putLong(LIMIT_DATE, limit.getTime());
        }
        // commit writes synchronously, so the values are on disk when install returns.
        edit.commit();
    }

    /**
     * コンテンツの発行元を取得します
     *
     * @return コンテンツの発行元を表す文字列
     */
    public String getOriginalPath() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getString(ORIGINAL_DATA_PATH, null);
    }

    /**
     * コンテンツの利用可能期限をチェックします
     *
     * @return 利用期限が有効であれば true
     * リミットの定めがない場合に 無条件で true が帰る。
     */
    public boolean hasAvailableRights() {

        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A missing or non-positive limit means unlimited; otherwise valid up to and including the
        // stored millisecond.
        long limit = pref.getLong(LIMIT_DATE, -1);
        return (limit <= 0 || System.currentTimeMillis() <= limit);
    }

    /**
     * コンテンツが展開済みかチェックします
     *
     * @return コンテンツが展開済みなら true
     */
    public boolean isInstalled() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Installed simply means a source path was stored; the files themselves are not checked.
        final String originalPath = pref.getString(ORIGINAL_DATA_PATH, null);
        if (originalPath != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * データの出力元に応じたインプットストリームを {@link ZipInputStream} に準備し、それを返す。
     * おもに install メソッドから呼び出し、作成されたストリームの管理は install メソッドに一任する。
     *
     * @param dataUri 入力元の Uri
     * @return dataUri からストリームを取得して返す。
     * @throws IOException assets の内容を取り出した際に発生する、 IOException およびストリーム取得失敗時に追加で発生する例外を返す。
     */
    protected ZipInputStream openZipInputStream(Uri dataUri) throws IOException {
        ZipInputStream zin = null;
        final String scheme = dataUri.getScheme();
        final String path = dataUri.getPath();
        if (scheme.equals("file") && path.startsWith("/android_asset/")) {
            InputStream in = mContext.getAssets().open(path.substring("/android_asset/".length()));
            zin = new ZipInputStream(in);
        } else {
            zin = new ZipInputStream(mContext.getContentResolver().openInputStream(dataUri));
        }
        return zin;
    }

    /**
     * ZIP アーカイブを一時ディレクトリに展開し、永続ディレクトリの内容を削除してから一時ディレクトリをそこへ移動する。
     * 空のアーカイブが指定された場合は IOException を送出する。キャンセルされた場合は永続ディレクトリに手を付けない。
     *
     * @throws IOException 処理中に発生した例外。原因に応じて適宜ハンドリングする。
     */
    protected void expandData(ZipInputStream zin) throws IOException {
        // Unpacking into "tmp" first keeps the current files directory intact if unzipping fails
        // or is cancelled.
        File temporalDir = mContext.getDir("tmp", Context.MODE_PRIVATE);
        File filesDir = mContext.getFilesDir();
        if (!isCancelled()) {
            this.delete(temporalDir);
            ZipFolder dir = new ZipFolder(zin);
            final int count = dir.unzip(temporalDir, null);
            // An archive with no entries throws before the files directory is touched.
            if (count <= 0) {
                throw new IOException("no entry in zip");
            }
            // Cancellation between unzip and the swap leaves old content in place; the tmp copy
            // stays until the next install.
            if (!isCancelled()) {
                this.delete(filesDir);
                if (!temporalDir.renameTo(filesDir)) {
                    throw new IOException("cannot move " + temporalDir + " to " + filesDir);
                }
            }
        }
    }

    /**
     * 指定されたファイルを削除する。ディレクトリの場合はその中身を再帰的に全て削除する
     *
     * @param dir 削除するファイルまたはディレクトリ
     */
    protected void delete(File dir) {
        // A null list() means the path is not a readable directory (or does not exist), so it is
        // deleted directly.
        if (dir.isFile() || dir.list() == null) {
            dir.delete();
        } else {
            // The directory itself is kept; only its contents are removed.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    this.delete(file);
                }
                file.delete();
            }
        }
    }
}
