/*
 * Tracks whether a limited usage term is still open and installs bundled asset content through the
 * base installer. The end of the term is a first-launch time stored under "first_launch_time" in
 * the "swf" preferences plus the day count from a "validity_days" string resource. The constructor
 * sets the starting status from those two values. authentificate() runs FirstLaunchTimeTask, which
 * fetches a launch date from a server, stores it and recomputes the end time. getStatus() then
 * compares the clock against that end time, and Callback reports the start and the outcome on the
 * main thread.
 */
package jp.nornero.android.eaglet;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.nornero.android.alice.io.AbstractInstaller;
import jp.nornero.android.ys.common.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EagletInstaller extends AbstractInstaller {

	public static enum Status { NO_DATA, AUTHORIZING, NETWORK_ERROR, VALID_TERM, INVALID_TERM };

	private static final String EAGLET_FIRST_LAUNCH_DATE_KEY = "first_launch_time";
	private static final String VALIDITY_DAYS = "validity_days";

	/**
	 * Stays NO_DATA when a day-count resource exists but no first-launch time is stored yet, until
	 * an authentication run completes.
	 */
	private Status mStatus = Status.NO_DATA;
	private FirstLaunchTimeTask mAuthTask = null;
	/**
	 * Epoch milliseconds at which the term ends; Long.MAX_VALUE when the app defines no day-count
	 * resource.
	 */
	private long mValidityTime;

	public EagletInstaller(Context context) {
		super(context);

		SharedPreferences pref = mContext.getSharedPreferences("swf", Context.MODE_PRIVATE);
		long firstLaunch = pref.getLong(EAGLET_FIRST_LAUNCH_DATE_KEY, 0);
		// getIdentifier returns 0 when the package has no string resource with that name, and that
		// case is treated as an unlimited term.
		int validityDaysId = context.getResources().getIdentifier(VALIDITY_DAYS, "string", mContext.getPackageName());

		if (validityDaysId == 0) {
			mValidityTime = Long.MAX_VALUE;
			mStatus = Status.VALID_TERM;
		} else if (firstLaunch > 0) {
			// INVALID_TERM here only marks that an end time is known; getStatus() re-evaluates it
			// against the clock. For example, a resource value of "30" adds 30 * 86,400,000 =
			// 2,592,000,000 ms to the stored first-launch time.
			mStatus = Status.INVALID_TERM;
			mValidityTime = (1000L * 60 * 60 * 24) * Integer.parseInt(context.getString(validityDaysId)) + firstLaunch;
		}
	}

	public void preInstall() throws IOException {
		preInstall(false);
	}

	/**
	 * With force set, the asset archive is installed again even when isInstalled() reports it is
	 * already present.
	 */
	public void preInstall(boolean force) throws IOException {
		if (force || !isInstalled()) {
			install(Uri.parse("file:///android_asset/" + mContext.getString(R.string.content_filename)), mContext.getString(R.string.mime_type_zip));
		}
	}

    /**
     * Only VALID_TERM and INVALID_TERM are recomputed; NO_DATA, AUTHORIZING and NETWORK_ERROR are
     * returned unchanged. The end time has its hours, minutes and seconds set to zero in local
     * time, so the term closes at the start of the end day rather than at the exact stored moment.
     */
    public Status getStatus() {
		if (mStatus == Status.VALID_TERM || mStatus == Status.INVALID_TERM) {
	    	Date nowDate = new Date(System.currentTimeMillis());
	    	Date validDate = new Date(mValidityTime);

	    	validDate.setHours(0);
	    	validDate.setMinutes(0);
	    	validDate.setSeconds(0);

	    	if (nowDate.before(validDate))
	    		mStatus = Status.VALID_TERM;
	    	else
	    		mStatus = Status.INVALID_TERM;
		}

		return mStatus;
    }

    /**
     * Each call builds a new task because an AsyncTask instance can be executed only once; the
     * callback also goes into execute(), but doInBackground does not read its parameters.
     */
    public void authentificate(Callback cb) {
    	mAuthTask = new FirstLaunchTimeTask(cb);

    	mAuthTask.execute(cb);
    }

	public interface Callback {
		public void onStartConnection();
		public void onFinish(boolean success);
	}


	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread;
	 * all three write the outer mStatus, and the worker also writes mValidityTime.
	 */
	private class FirstLaunchTimeTask extends AsyncTask<Object, Integer, Status> {
		private Callback mCallback;

		public FirstLaunchTimeTask(Callback cb) {
			mCallback = cb;
		}

		@Override
		protected void onPreExecute() {
			mStatus = EagletInstaller.Status.AUTHORIZING;

			if (mCallback != null) mCallback.onStartConnection();
		}

		@Override
		protected EagletInstaller.Status doInBackground(Object... params) {
			// 認証サーバから利用開始日を取得
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			// The request query carries the device id and the package name, URL-encoded as UTF-8.
			parameters.add(new BasicNameValuePair("imei", ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()));
			parameters.add(new BasicNameValuePair("package", mContext.getPackageName()));

			String query = URLEncodedUtils.format(parameters, "UTF-8");
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(mContext.getString(R.string.eaglet_auth_url) + "?" + query);
			JSONObject json = null;

			try {
				// Only the bytes returned by one read() call, at most 2048, are turned into the
				// JSON text.
				InputStream is = client.execute(request).getEntity().getContent();
				byte[] buf = new byte[2048];
				int len = is.read(buf);
				String jsonStr = new String(buf, 0, len);

				json = new JSONObject(jsonStr);
			} catch (ClientProtocolException e) {
				return EagletInstaller.Status.NETWORK_ERROR;
			} catch (IOException e) {
				return EagletInstaller.Status.NETWORK_ERROR;
			} catch (JSONException e) {
				return EagletInstaller.Status.NETWORK_ERROR;
			}

			// ローカルのSharedPreferenceに利用開始日を保存
			long localFirstLaunchTime = 0;

			try {
				String result = json.getString("Result");

				// A reply whose Result is anything but "OK" is also mapped to NETWORK_ERROR, so
				// callers cannot tell a refusal from a lost connection.
				if (!"OK".equals(result)) return EagletInstaller.Status.NETWORK_ERROR;

				Time launchDate = new Time();

				launchDate.parse(json.getString("LaunchDate"));

				// normalize(true) returns epoch milliseconds for the parsed date, ignoring
				// daylight-saving state.
				localFirstLaunchTime = launchDate.normalize(true);
			} catch (JSONException e) {
				return EagletInstaller.Status.NETWORK_ERROR;
			}

			SharedPreferences pref = mContext.getSharedPreferences("swf", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			editor.putLong(EAGLET_FIRST_LAUNCH_DATE_KEY, localFirstLaunchTime);

			editor.commit();

			// 有効時間を設定
			mValidityTime = (1000L * 60 * 60 * 24) * Integer.parseInt(mContext.getString(mContext.getResources().getIdentifier(VALIDITY_DAYS, "string", mContext.getPackageName()))) + localFirstLaunchTime;

			// This check uses the exact end time; a later getStatus() call compares against that
			// day's midnight instead.
			return (System.currentTimeMillis() > mValidityTime)? EagletInstaller.Status.INVALID_TERM : EagletInstaller.Status.VALID_TERM;
		}

		@Override
		protected void onPostExecute(EagletInstaller.Status result) {
			mStatus = result;

			if (mCallback != null) {
				// VALID_TERM reports success; INVALID_TERM and NETWORK_ERROR report failure; no
				// other value comes from doInBackground.
				switch (result) {
				case VALID_TERM:
					mCallback.onFinish(true);
					break;
				case INVALID_TERM:
					mCallback.onFinish(false);
					break;
				case NETWORK_ERROR:
					mCallback.onFinish(false);
					break;
				default:
					throw new RuntimeException("hero is dead.");
				}
			}
		}
	}
}
