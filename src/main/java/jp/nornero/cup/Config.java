/*
 * Reads "key: value" lines from a stream into this string map, and holds the key constants and the
 * Y/N and L/P value constants that callers use to look entries up. The stream constructor fills
 * the map as it is built, while the no-argument one leaves it empty. A line without a colon is
 * skipped, and a repeated key keeps its last value.
 */
package jp.nornero.cup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 設定ファイルから、設定情報を読み込むモジュール。
 * マップとして各キーに紐づく値が格納される。
 * 項目値は、本クラスに定義されたキーを使用して取り出す。
 */
public class Config extends HashMap<String, String> {
	
	/** シリアルバージョンUID */
	private static final long serialVersionUID = -3200189318695782669L;
	
	////////////////// 設定パラメータキー //////////////////////////
	/** 登場のタイプ */
	public static final String KEY_ALICE_TYPE = "Alice-Type";
	/** 登場のGIFファイル名 */
	public static final String KEY_ALICE_GIF_TYPE = "Alice-Gif-Type";
	/** 登場のGIFファイル回転設定フラグ */
	public static final String KEY_ALICE_GIF_ROTATION = "Alice-Gif-Rotation";
	/** 登場のGIFファイル繰返し再生回数 */
	public static final String KEY_ALICE_GIF_PLAY_COUNT = "Alice-Gif-PlayCount";
	/** 登場のSharp3D.jpg有効フラグ */
	public static final String KEY_ALICE_SHARP3D = "Alice-Sharp3D";
	/** 登場のPortrait.jpg有効フラグ */
	public static final String KEY_ALICE_PORTRAIT = "Alice-Portrait";
	/** 登場のLandscape.jpg有効フラグ */
	public static final String KEY_ALICE_LANDSCAPE = "Alice-Landscape";
	/** 退場の表示照会時間キー */
	public static final String KEY_DORMOUSE_DISPLAY_TIME = "Aos-DisplayTime";
	
	////////////////// 設定パラメータ定数値（文字列）///////////////////////
	/** Landscape */
	public static final String VALUE_LANDSCAPE = "L";
	/** Portrait */
	public static final String VALUE_PORTRAIT = "P";
	/** 指定項目が有効（Y） */
	public static final String VALUE_YES = "Y";
	/** 指定項目が無効（N） */
	public static final String VALUE_NO = "N";
	
	/**
	 * Only the first colon on a line splits it, so a value may itself contain colons.
	 */
	private static final String TAG_SEPARATER = ":";
	
	
	/**
	 * コンストラクタ
	 */
	public Config() {
		super();
	}
	
	/**
	 * @param in ストリーム
	 * @throws IOException 例外
	 */
	public Config(InputStream in) throws IOException {
		super();
		// The caller still owns the stream and must close it, because load leaves it open.
		this.load(in);
	}
	
	/**
	 * ストリームを読込み、設定値をマップに読み込む。
	 * ストリームは閉じない。
	 * 
	 * @param stream 読込対象InputStream
	 * @throws IOException 例外
	 */
	private void load(InputStream stream) throws IOException {
		// No charset is given, so bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		while ((line = reader.readLine()) != null) {
			// The limit of 2 keeps later colons in the value, so "a: b:c" gives key "a" and value
			// "b:c".
			String[] keyValue = line.split(TAG_SEPARATER, 2);
			// A blank line or a line with no colon splits into one element and adds nothing.
			if (keyValue.length > 1) {
				// A line starting with a colon, such as ":x", stores the value under the empty
				// key.
				this.put(keyValue[0].trim(), keyValue[1].trim());
			}
		}
	}
}
