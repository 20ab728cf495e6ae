/*
 * Runs game component downloads in the background and reports on them. handleIntent reads the
 * extras of an incoming service Intent. With a game id it records a ConfigEntry in downloadMap and
 * starts a GameDownloadTask thread; without one it starts an UpdateCheckThread. The download side
 * uses downloadFile to fetch with HTTP range resume, publishProgress to broadcast progress and
 * drive updateNotification, and sendStatistics to report milestones. Static maps, the canceled,
 * hasError, notifyCancel and isActive flags and the wake lock are shared by instances and threads,
 * and downloadMap doubles as the lock for map checks and broadcasts. startAlarm schedules
 * repeating service intents, while startPendingDownload launches one queued entry from pendingMap.
 */
package com.galtenor.open;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.galtenor.open.notification.NotificationBuilder;

/**
 * Relies on ContextHelper for the context field and for broadcast, getPreferences and
 * getSystemServiceByName, which every method here reaches through this instance.
 */
public class DownloadComponentService extends ContextHelper {

	/**
	 * downloadMap : contain all downloading game information.
	 * canceled : true means downloading was canceled.
	 * wakeLock : keep cpu is working when downloading by service.
	 * pendingMap : downloads waiting to be started automatically.
	 * notifiedSet : games whose progress is published again when requested twice.
	 * networkType : 1: wifi; 2: mobile.
	 * notifyCancel : set when downloading is paused from the notification.
	 * hasError : set when an error was published.
	 * isActive : is service active or not.
	 * */
	static {
		// Loads the native code behind upgradeByPatch when the class initializes, so a missing
		// library fails at first use of the class rather than at the patch call.
		System.loadLibrary("applypatch");
	}
	/**
	 * Written by handleIntent and read by the download loop after every chunk, so setting it stops
	 * a running download after at most one more buffer is written.
	 */
	static boolean canceled = false;
    /**
     * Keyed by game id with ConfigEntry values; a key present means that game is downloading, and
     * handleIntent returns early for a second request with the same id.
     */
    final static Map downloadMap = new HashMap();
    /**
     * Holds ConfigEntry values for automatic starts; startPendingDownload prunes entries it cannot
     * run and removes the one it starts by its game id.
     */
    final static Map pendingMap = new HashMap();
    /**
     * When a game already in downloadMap is requested again without the check extra, its id being
     * here makes handleIntent publish progress 99 again.
     */
    final static HashSet notifiedSet = new HashSet();
    /**
     * Acquired when downloadMap goes from empty to one entry and released through releaseWakeLock.
     */
    static PowerManager.WakeLock wakeLock = null;
    private static String pendingName = null;
    /**
     * Updated by handleIntent only when the active network is connected as wifi or mobile; other
     * types leave the previous value.
     */
    static int networkType = 1;
    static boolean notifyCancel = false;
    static boolean hasError = false;
    static boolean isActive = false;
    Handler handler = new DownloadHandler(this);
    final Runnable checkRunnable = new UpdateCallback(this);
    DownloadListener listener;
    Notification notification;
    RemoteViews notificationView;
	private final int timeoutMillis = 300000;
	/**
	 * Set back to zero by resetBgCheckCount, which updateGameStatus calls.
	 */
	int bgCheckCount = 0;

    public DownloadComponentService(DownloadListener listener, Context context) {
        super(context);
        this.listener = listener;
    }
    
    /**
     * Posts or refreshes the single notification with id 99. Resource ids are looked up by name at
     * runtime and getIdentifier yields 0 when a name is absent, so each view change is guarded by
     * an id check. The RemoteViews layout is built once and reused, and the Notification object is
     * rebuilt only when missing or at 100.
     */
    final void updateNotification(int progress, int notificationType, Intent intent) 
	{
		String packageName = context.getPackageName();
		if(notificationView == null)
		{
			int notificationLayoutId = context.getResources().getIdentifier(
					"lebian_dl_notification", "layout", packageName);
			// Without the custom layout, intermediate progress 1..99 is not shown at all; 0, 100
			// and negative values still go on to a plain notification.
			if (notificationLayoutId == 0 && progress > 0 && progress < 100)
				return;
			if (notificationLayoutId > 0) {
				notificationView = new RemoteViews(packageName, notificationLayoutId);
				// The stop button sends a copy of the incoming intent with canceldownloading true
				// and notificationdownload 3, which handleIntent handles by cancelling
				// notification 99. Request code 2 keeps it apart from the toggle's code 1, since
				// FLAG_UPDATE_CURRENT would otherwise overwrite one's extras with the other's.
				Intent stopIntent = new Intent(intent);
				stopIntent.putExtra("canceldownloading", true);
				stopIntent.putExtra("notificationdownload", 3);
				PendingIntent stopPendingIntent = PendingIntent.getService(context, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				int stopButtonId = context.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
				if (stopButtonId > 0)
					notificationView.setOnClickPendingIntent(stopButtonId, stopPendingIntent);
			}
		}
		
		// The toggle inverts the current state: with notificationType 2 (paused) it sends
		// canceldownloading false and notificationdownload 1 to resume; otherwise it sends true
		// and 2. For type 1 the extras are (true, 2), and handleIntent then shows the paused
		// notification.
		Intent toggleIntent = new Intent(intent);
		toggleIntent.putExtra("canceldownloading", !(notificationType == 2));
		toggleIntent.putExtra("notificationdownload", notificationType != 2 ? 2 : 1);
		if(progress >= 0)
		{
			// A negative progress leaves the extra out, so handleIntent reads its default of -1.
			toggleIntent.putExtra("downloadprogress", progress);
		}
		PendingIntent togglePendingIntent = PendingIntent.getService(context, 1, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int toggleButtonId = context.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
		if(toggleButtonId > 0)
		{
			if(notificationView != null)
			{
				notificationView.setOnClickPendingIntent(toggleButtonId, togglePendingIntent);
			}
		}
		
		PackageManager packagemanager = null; 
		ApplicationInfo applicationinfo = null;

		try 
		{
			packagemanager = context.getPackageManager();
			applicationinfo = packagemanager.getApplicationInfo(packageName, 0);
		}
		catch(android.content.pm.PackageManager.NameNotFoundException namenotfoundexception) 
		{
		}
		
		// The label and icon come from the app's own ApplicationInfo; a NameNotFoundException is
		// swallowed.
		String appLabel = (String)packagemanager.getApplicationLabel(applicationinfo);
		int iconId = 0;
		try
		{
			iconId = applicationinfo.icon;
		}
		catch (Exception e)
		{
		}
		
		String title = null;
		if(intent != null)
			title = intent.getStringExtra("notifytitle");
		String message = null;
		if(intent != null)
			message = intent.getStringExtra("notifymsg");
		NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 NotificationBuilder notificationbuilder = new NotificationBuilder(context);
        // An empty or missing notifymsg falls back to the downloaded status string, and an empty
        // title falls back to the app label.
        if(message == null || message.length() <= 0)
        {
        	message = context.getString(context.getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName));
        }
        if(title == null || title.length() <= 0)
        {
        	title = appLabel;
        }
        notificationbuilder.contentText = message;
        notificationbuilder.contentTitle = title;
        notificationbuilder.setIcon(iconId).prepare();
        // The same Notification is reused while progress changes so only its content view is
        // replaced. At 100 a fresh one is built, so the FLAG_ONGOING_EVENT set on earlier updates
        // is not carried into the finished notification.
        if(notification == null || progress == 100)
        	notification = notificationbuilder.build();
    	// At 100 the custom view is not attached, so the finished notification shows the builder's
    	// plain title and text.
    	if (notificationView != null && progress != 100) {
			int imageId = context.getResources().getIdentifier( "lebian_note_image", "id", packageName);
			if (imageId > 0)
				notificationView.setImageViewResource(imageId, iconId);
			int progressId = context.getResources().getIdentifier( "lebian_note_download_pb", "id", packageName);
			// Type 2 (paused) leaves the bar and percent text untouched, so the last values stay
			// on screen while paused.
			if (progressId > 0 && notificationType != 2 && progress >= 0)
				notificationView.setProgressBar(progressId, 100, progress, false);
			int tvId = context.getResources().getIdentifier( "lebian_note_down_tv", "id", packageName);
			if (tvId > 0 && notificationType != 2 && progress >= 0)
				notificationView.setTextViewText(tvId, progress + "%");
			int btnCancelId = context.getResources().getIdentifier( "lebian_note_down_stop", "id", packageName);
			if (btnCancelId > 0) {
				int cancelBgRes = context.getResources().getIdentifier("lebian_download_cancel", "drawable", packageName);
				notificationView.setImageViewResource(btnCancelId,cancelBgRes);
			}

			// The toggle image matches the action it will send: pause while running, resume when
			// the type is 2.
			int bgRes = context.getResources().getIdentifier( notificationType != 2 ? "lebian_download_pause" : "lebian_download_resume", "drawable", packageName);
			int btnResumeId = context.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
			if (btnResumeId > 0 && bgRes > 0)
				notificationView.setImageViewResource(btnResumeId, bgRes);
			
			notification.contentView = notificationView;
		}
    	
    	// Completion is cancelled on tap. Sound, vibration and lights are used only when bit
    	// 0x4000 of the flag extra is clear and the app is not the top activity; with the bit set,
    	// defaults stay as the builder left them.
    	if (progress == 100) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			int silent = (intent != null)?intent.getIntExtra("flag", 0):0;
			if((silent & 0x4000) != 0x4000)
			{
				if (ConfigManager.getInstance().isTopActivity(context.getPackageName()))
					notification.defaults = 0;
				else
					notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
							| Notification.DEFAULT_LIGHTS;
			}
		} else {
			// Running updates are ongoing and silent, so each progress refresh does not alert the
			// user.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.defaults = 0;
		}
    	notificationmanager.notify(99, notification);
    }

	/**
	 * Same as sendStatistics without the package and metadata map.
	 */
	final void reportStatistics(int action, int progress, String md5, boolean autoDownload) {
		sendStatistics(action, progress, md5, autoDownload, null);
	}

	/**
	 * Sends one report as an HTTP POST whose only payload is the query string: action, then data
	 * holding the JSON (chid, md5, optional uid) Base64-encoded and URL-encoded. Action 2 adds
	 * auto, gver (taken from the progress argument) and, when given, pkg and cpmeta; action 3 adds
	 * progress. The call blocks on the network, and every exception is logged and swallowed, so a
	 * failed report never stops a download.
	 */
	final void sendStatistics(int action, int progress, String md5, boolean autoDownload, Map cpInfo) {
		try {
			ConfigManager configmanager = ConfigManager.getInstance();
			String domainUrl = null;
			{
				// A non-empty spare domain from GameUtil replaces the default host.
				String domain = GameUtil.getSpareDomain(context);
				if(domain != null && domain.length() > 0) {
					domainUrl = "http://" + domain + "/sdkstatistics.php";
				}
			}
			String url = domainUrl != null ? domainUrl : "http://statistics.example/sdkstatistics.php";
			StringBuilder stringBuilder = new StringBuilder(url).append("?action=" + action);// statistics action
			JSONObject json = new JSONObject();
			json.put("chid", GameUtil.getIntance().getApkMainCh());// main chid
			json.put("md5", md5);
			String uid = configmanager.getUid();
			if (uid != null)
				json.put("uid", uid);// user id
			if(action == 2) {
				json.put("auto", autoDownload);
				json.put("gver", progress);
				if(cpInfo != null) {
					json.put("pkg", cpInfo.get("pkg"));
					json.put("cpmeta", cpInfo.get("cpmeta"));
				}
			}
			if(action == 3) {
				json.put("progress", progress);
			}
			// Base64.DEFAULT wraps lines with newlines, which the URL encoding turns into escapes
			// so the query stays valid.
			stringBuilder.append("&data=" + URLEncoder.encode(Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT), "UTF-8"));
			HttpPost post = new HttpPost(stringBuilder.toString());
			HttpResponse response = new DefaultHttpClient().execute(post);
			if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				Log.d("DownloadComponentService", "notifyDlResult result:" + EntityUtils.toString(response.getEntity())
						+ ", response = " + response);
			}
			else {
				Log.d("DownloadComponentService", "notifyDlResult error getStatusCode:" + response.getStatusLine().getStatusCode());
			}
		} catch(Exception e) {
			Log.d("DownloadComponentService", "notifyDlResult HttpPost Exception:");
			e.printStackTrace();
		}
	}

	/**
	 * The game version travels in the progress slot and is sent as gver under action 2.
	 */
	static void reportDownloadResult(DownloadComponentService service, int gameVersion, String md5, boolean autoDownload,
			Map cpInfo) {
		service.sendStatistics(2, gameVersion, md5, autoDownload, cpInfo);
	}

	/**
	 * Streams url into savePath, resuming from the length of an existing file with a Range
	 * request. The download phase is reported as 0..90 percent, with milestones sent to the
	 * statistics endpoint. Any Throwable, checked or not, is rethrown unchanged through
	 * sneakyThrow.
	 */
	static void downloadFile(DownloadComponentService service, String url, String savePath, String gameId,
			String version, String level, boolean autoDownload, String gamePkg, String md5, int notificationType,
			Intent intent) {
		try {
			hasError = false;
			byte[] buffer = new byte[1024];
			File file = new File(savePath);
			URL downloadUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Accept-Encoding", "identity");
			int downloaded;
			if (file.exists()) {
				downloaded = (int) file.length();
				// resume from the end of the partial file
				connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
				// Sends the range request; any code other than 206 means the server did not serve
				// the requested tail.
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
					connection.disconnect();
					// This second connection only reads the content length, not the body. If that
					// length equals what is on disk, the file is already complete: 95 is published
					// and the method returns. With 5,000,000 bytes on disk and a server length of
					// 5,000,000, no bytes are fetched.
					HttpURLConnection fullConnection = (HttpURLConnection) downloadUrl.openConnection();
					fullConnection.setConnectTimeout(60000);
					fullConnection.setReadTimeout(60000);
					fullConnection.setRequestProperty("Accept-Encoding", "identity");
					if (downloaded == fullConnection.getContentLength()) {
						service.publishProgress(gameId, 95, version, level, gamePkg, notificationType, intent);
						fullConnection.disconnect();
						return;
					}
					// After 504, 503 or 502 the partial file is kept so a later attempt can
					// resume; any other failing code deletes it, so the next attempt starts from
					// zero.
					if (responseCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT && responseCode != HttpURLConnection.HTTP_UNAVAILABLE
							&& responseCode != HttpURLConnection.HTTP_BAD_GATEWAY) {
						file.delete();
					}
					int errorId = service.context.getResources()
							.getIdentifier("lebian_Download_Error", "string", service.context.getPackageName());
					// The error broadcast goes out before the exception, so listeners see it and
					// hasError is true before the calling task unwinds.
					service.publishError(gameId, service.context.getResources().getString(errorId));
					throw new RuntimeException("Download failed, retCode=" + responseCode + ", " + downloaded
							+ ", total=" + fullConnection.getContentLength());
				}
			} else {
				file.getParentFile().mkdirs();
				downloaded = 0;
			}
			// For a 206 reply the content length covers only the remaining bytes, so adding
			// downloaded gives the full size. With 3,000,000 bytes on disk and 7,000,000
			// remaining, total is 10,000,000.
			int total = connection.getContentLength() + downloaded;
			BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// Mode rw keeps the existing bytes, and seeking to the old length appends the new data
			// after them.
			raf.seek(downloaded);
			// Only a fresh start sets startDownload and reports action 1; publishProgress removes
			// the key at 100. MODE_MULTI_PROCESS on API 11 and later lets other processes read the
			// flag.
			if (downloaded == 0) {
				service.getPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit()
						.putBoolean("startDownload", true).commit();
				service.reportStatistics(1, 0, md5, autoDownload);
			}
			int lastPercent = 0;
			while (true) {
				int read = stream.read(buffer);
				if (read == -1) {
					break;
				}
				downloaded += read;
				raf.write(buffer, 0, read);
				// Cancel is checked after the chunk is written, so bytes already read stay on disk
				// and the next attempt resumes after them.
				if (canceled) {
					Log.d("DownloadComponentService", "downloadFile canceled gameId " + gameId);
					break;
				}
				// downloading is shown as at most 90 percent
				int percent = (int) ((float) downloaded / total * 100.0F * 0.9F);
				if (percent != lastPercent && connection.getContentLength() > 0) {
					// report statistics when passing 20, 40, 60 and 80 percent
					if (lastPercent < 80 && percent >= 80) {
						service.reportStatistics(3, 80, md5, autoDownload);
					} else if (lastPercent < 60 && percent >= 60) {
						service.reportStatistics(3, 60, md5, autoDownload);
					} else if (lastPercent < 40 && percent >= 40) {
						service.reportStatistics(3, 40, md5, autoDownload);
					} else if (lastPercent < 20 && percent >= 20) {
						service.reportStatistics(3, 20, md5, autoDownload);
					}
					// Progress is broadcast only when the integer percent changes and the reply
					// gives a positive length, so at most about 91 updates are sent.
					service.publishProgress(gameId, percent, version, level, gamePkg, notificationType, intent);
				}
				// A downloaded-bytes broadcast follows every read, taken under the downloadMap
				// lock so it is serialized with publishError and with map changes.
				synchronized (downloadMap) {
					Intent downloadedIntent = new Intent(
							service.context.getPackageName() + ".action.downloadcomponent.downloaded");
					downloadedIntent.putExtra("gameid", gameId);
					downloadedIntent.putExtra("downloaded", downloaded);
					service.broadcast(downloadedIntent);
				}
				lastPercent = percent;
			}
			// Reached both at end of stream and after a cancel.
			connection.disconnect();
			stream.close();
			raf.close();
		} catch (Throwable thrown) {
			// sneakyThrow always throws itself; the outer throw only satisfies the compiler, so
			// checked exceptions such as IOException reach the caller undeclared.
			throw sneakyThrow(thrown);
		}
	}

    /**
     * Broadcasts progress to receivers in this package only. At 100 it clears startDownload, and
     * it updates the notification unless notificationType is negative (the silent forced or
     * automatic downloads) or canceled is set. Negative values such as -2 are broadcast as given.
     */
    final void publishProgress(String gameId, int progress, String version, String level, String gamePkg, int notificationType, Intent intent) 
    {
    	Log.d("DownloadComponentService", "publishProgress progress:" + progress + " gameId:" + gameId + " version:" + version
			+ " level:" + level + " pkg:" + gamePkg);
		Intent progressIntent = 
	        new Intent("com.galtenor.open.action.downloadcomponent.progress");
	    progressIntent.setPackage(context.getPackageName());
	    progressIntent.putExtra("gameid", gameId);
	    progressIntent.putExtra("progress", progress);
	    progressIntent.putExtra("version", version);
	    progressIntent.putExtra("level", level);
	    progressIntent.putExtra("pkg", gamePkg);
	    broadcast(progressIntent);
	    if(progress == 100)
	    {
	        android.content.SharedPreferences.Editor editor = 
	        getPreferences("excl_lb_gameInfo", 
	        		Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
	        .edit();
	        editor.remove("startDownload");
	        editor.commit();
	    }
		if (notificationType >= 0 &&  !canceled)
		{
			updateNotification(progress, notificationType, intent);
		}
    }
    
    /**
     * Reads a ConfigEntry from tmpfile, drops the last extension from its savePath and writes it
     * to cfgPath. For example, .../3rd/game.apk.tmp becomes .../3rd/game.apk, moved under
     * /3rd/ready/ when ConfigManager reports an upgrade for the game. A savePath with no dot makes
     * substring throw, and that exception is caught and logged like any other.
     */
    static void updateCfgFile(String tmpfile, String cfgPath)
    {
    	try
		{
			ConfigManager configmanager = ConfigManager.getInstance();
			ConfigEntry configentry = ConfigManager.readConfig(tmpfile);
			File dstFile = new File(cfgPath);
			if(!dstFile.exists()) {
				dstFile.getParentFile().mkdirs();
			} else {
				// The old destination is removed first, so the exists check below reflects only
				// the new write.
				dstFile.delete();
			}
			String savePath = configentry.savePath;
			configentry.savePath = savePath.substring(0,savePath.lastIndexOf('.'));
			if(configmanager.isUpgrade(configentry.gameId)) {
				configentry.savePath = configentry.savePath.replace("/3rd/", "/3rd/ready/");
			}
			Log.d("DownloadComponentService", "updateCfgFile dstFile = " + cfgPath + ",savePath = " + configentry.savePath);
			ConfigManager.writeConfig(cfgPath, configentry, false);
			// tmpfile is deleted only when the destination exists after the write.
			if(dstFile.exists()) {
				File downloadFile = new File(tmpfile);
				downloadFile.delete();
			}
		}
		catch(Exception exception)
		{
			Log.e("DownloadComponentService", "writeToFile Exception");
			exception.printStackTrace();
			return;
		}
    }
    
    /**
     * The action is the package name followed directly by the fixed suffix, with no package
     * restriction on the intent, so receivers must match that exact string. hasError is set under
     * the downloadMap lock together with the broadcast.
     */
    final void publishError(String gameId, String errorMsg)
    {
    	synchronized (downloadMap)
    	{
	    	Log.d("DownloadComponentService", "publishError gameId:" + gameId + ", error=" + errorMsg);
	        Intent intent = new Intent(context.getPackageName() + "com.galtenor.open.downloadcomponent.error");
	        intent.putExtra("gameid", gameId);
	        intent.putExtra("error", errorMsg);
	        broadcast(intent);
	        hasError = true;
    	}
    	
    }

    public native boolean upgradeByPatch(String origPath, String oldMd5, String newPath, String newMd5, String patchPath, int flag);

	/**
	 * Tests bit value 4. When it is set, an entry may start on a mobile network in
	 * startPendingDownload, and handleIntent passes saveStatus false.
	 */
	static boolean isFlagSet(int flag) {
		return (flag & 4) != 0;
	}

	/**
	 * An unheld lock is left in place along with its reference.
	 */
	static void releaseWakeLock() {
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Repeats every 10 minutes by default, every 20 seconds for id 5 and every 8 hours for id 6.
	 * The id is the PendingIntent request code, so each id is a separate alarm, and cancelling
	 * first makes a repeat call restart the schedule instead of adding a second one.
	 */
	final void startAlarm(int id) {
		Log.d("DownloadComponentService", "startAlarm " + id);
		long delayMs = 600000; // 10 minutes
		if(id == 5) {
			delayMs = 20000; // 20s
		}
		else if(id == 6) {
			delayMs = 28800000; // 8 hours
		}
		Intent alarmIntent = new Intent("com.galtenor.open.action.gameverchk");
		alarmIntent.setPackage(context.getPackageName());
		alarmIntent.putExtra("alarmcheck", true);
		alarmIntent.putExtra("alarmid", id);
		// With flags 0 an existing matching PendingIntent keeps its extras; they are the same here
		// because alarmid equals the request code.
		PendingIntent pendingintent = PendingIntent.getService(context, id, alarmIntent, 0);
		AlarmManager alarmmanager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmmanager.cancel(pendingintent);
		alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+delayMs, delayMs, pendingintent);
	}

	/**
	 * Always returns false.
	 */
	static boolean resetCanceled() {
		canceled = false;
		return false;
	}

	/**
	 * Under the pendingMap lock, drops entries that cannot start now: on mobile those without flag
	 * 4, those whose size exceeds free space in the target folder, and those already in
	 * downloadMap. The first survivor is started and any other survivors stay queued. When none
	 * remains, the 20-second alarm 5 is cancelled.
	 */
	static void startPendingDownload(DownloadComponentService service) {
		Log.d("DownloadComponentService", "pendingMap.size=" + pendingMap.size());
		synchronized (pendingMap) {
			boolean onMobileNetwork = service.isOnMobileNetwork();
			ConfigEntry selected = null;
			Iterator iterator = pendingMap.entrySet().iterator();
			while (iterator.hasNext()) {
				ConfigEntry value = (ConfigEntry) ((Map.Entry) iterator.next()).getValue();
				// on a mobile network only entries with flag 4 are kept
				if (onMobileNetwork && !isFlagSet(value.flags)) {
					iterator.remove();
					continue;
				}
				File parentFile = new File(value.savePath).getParentFile();
				parentFile.mkdirs();
				if (GameUtil.getFreeSpace(parentFile) < value.size) {
					Log.d("DownloadComponentService",
							"left=" + GameUtil.getFreeSpace(parentFile) + ", value.size=" + value.size);
					iterator.remove();
					continue;
				}
				synchronized (downloadMap) {
					if (downloadMap.containsKey(value.gameId)) {
						iterator.remove();
						continue;
					}
				}
				if (selected == null) {
					selected = value;
				}
			}
			if (selected != null) {
				// Everything before jar/ in savePath becomes the base, so /x/jar/a.bin with
				// gameLib lib gives /x/downloading/lib.cfg; a savePath without jar/ makes
				// substring throw.
				String cfgPath = selected.savePath.substring(0, selected.savePath.indexOf("jar/")) + "downloading/"
						+ selected.gameLib + ".cfg";
				if (!new File(cfgPath).exists()) {
					ConfigManager.writeConfig(cfgPath, selected, false);
				}
				// The extras use the same keys handleIntent reads, so the service processes this
				// entry like a manual request with autodl and flag from the entry.
				Intent intent = new Intent("com.galtenor.open.action.gameverchk");
				intent.setPackage(service.context.getPackageName());
				intent.putExtra("gameid", selected.gameId);
				intent.putExtra("version", selected.version);
				intent.putExtra("level", selected.level);
				intent.putExtra("forceUpdate", selected.forceUpdate);
				intent.putExtra("gamename", selected.gameName);
				intent.putExtra("gamelib", selected.gameLib);
				intent.putExtra("urlpath", selected.urlPath);
				intent.putExtra("savePath", selected.savePath);
				intent.putExtra("patch", selected.patch);
				intent.putExtra("omd5", selected.oldMd5);
				intent.putExtra("nmd5", selected.newMd5);
				intent.putExtra("dmd5", selected.downloadMd5);
				intent.putExtra("autodl", selected.autoDownload);
				intent.putExtra("flag", selected.flags);
				if (selected.title != null) {
					intent.putExtra("notifytitle", selected.title);
				}
				if (selected.msg != null) {
					intent.putExtra("notifymsg", selected.msg);
				}
				Log.d("DownloadComponentService",
						"start an autodownload " + selected.gameId + ", dmd5=" + selected.downloadMd5);
				service.context.startService(intent);
				// Removed after the start; handleIntent adds the id to downloadMap, so later
				// passes would drop it anyway.
				pendingMap.remove(selected.gameId);
			} else {
				Log.d("DownloadComponentService", "cancelAlarm 5");
				// PendingIntent matching ignores extras, so the same action, package and request
				// code 5 find the intent from startAlarm(5) even without alarmid.
				Intent intent = new Intent("com.galtenor.open.action.gameverchk");
				intent.setPackage(service.context.getPackageName());
				intent.putExtra("alarmcheck", true);
				PendingIntent pendingintent = PendingIntent.getService(service.context, 5, intent, 0);
				((AlarmManager) service.context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingintent);
			}
		}
	}

	static void startCheckAlarm(DownloadComponentService service) {
		// Schedules the 8-hour repeating check.
		service.startAlarm(6);
	}

	static boolean resetError() {
		hasError = false;
		return false;
	}

	static long getNextTimeOpen(DownloadComponentService service) {
		// Returns -1 when the key was never stored.
		return service.getPreferences("excl_lb_soUpdate", Context.MODE_PRIVATE).getLong("NextTimeOpen", -1L);
	}

	static boolean resetNotifyCancel() {
		notifyCancel = false;
		return false;
	}

	static int resetBgCheckCount(DownloadComponentService service) {
		service.bgCheckCount = 0;
		return 0;
	}

	/**
	 * Returns true only for a connected TYPE_MOBILE network. No network, another type or an
	 * exception gives false, so pending entries are not filtered for mobile while offline.
	 */
	final boolean isOnMobileNetwork() {
		try {
			ConnectivityManager connectivitymanager = (ConnectivityManager) getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isConnected()) {
				if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

    /**
     * Removes every info downloadstatus element from userinfo.cfg by writing the remaining text to
     * a .tmp file and renaming it over the original. It does nothing when the file is missing, and
     * all exceptions are swallowed.
     */
    private void clearDownloadStatus() {
		String infoFilepath = getStorageRoot() + "game_res/userinfo.cfg";
		File userinfoFile = new File(infoFilepath);
		File tmpfile;
		Log.d("DownloadComponentService", "clearDownloadStatus");
		try {
			if(!userinfoFile.exists()) {
				return;
			}
			String tmpFilepath = infoFilepath.replace(".cfg", ".tmp");
			tmpfile = new File(tmpFilepath);
			StringBuilder stringBuilder = new StringBuilder();
			if(tmpfile.exists()) {
				tmpfile.delete();
				tmpfile.createNewFile();
			} else {
				tmpfile.createNewFile();
			}
			InputStream is = null;
			OutputStream outputstream = null;
				try{
					is = new FileInputStream(userinfoFile);
					byte buffer[] = new byte[1024];
					do {
						int read = is.read(buffer);
						if(read <= 0) {
							break;
						}
						stringBuilder.append(new String(buffer, 0, read, "UTF-8"));
					} while(true);
				} finally {
					is.close();
				}
				int startIndex = stringBuilder.indexOf("<info downloadstatus=");
				while(startIndex >= 0) {
					int endIndex = stringBuilder.indexOf(">", startIndex + 1);
					// The deletion runs one past the closing bracket to take the newline
					// saveDownloadStatus writes, so a whole element plus its line break goes. The
					// next search restarts at startIndex because the remaining text has shifted
					// left.
					stringBuilder.delete(startIndex, endIndex + 2);
					startIndex = stringBuilder.indexOf("<info downloadstatus=", startIndex);
				}
				try {
					outputstream  = new FileOutputStream(tmpfile);
					RandomAccessFile raf = new RandomAccessFile(tmpfile, "rw");
					byte bytes[] = stringBuilder.toString().getBytes();
					raf.write(bytes);
					raf.close();
				} finally {
					outputstream.close();
				}
			// The rename result is not checked.
			tmpfile.renameTo(userinfoFile);
		} catch(Exception exception) {
			return;
		}
    }
    
    /**
     * Uses a hidden folder named after the package on mounted external storage. It switches to
     * /data/data/<package>/ only when external free space is under 10 MiB and internal free space
     * is over 20 MiB; with both low it stays external, and unmounted storage always uses internal.
     */
    private String getStorageRoot() {
		String root;
		String packageName = context.getPackageName();

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))// sdcard exist
		{
			root = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			// With 4096-byte blocks and 2000 available, 8,192,000 bytes is under 10,485,760, so
			// internal space is checked.
			if((availCount * blockSize) < 10 * 1024 * 1024)
			{
				File dataDir = Environment.getDataDirectory();
				StatFs sf2 = new StatFs(dataDir.getPath());
				long blockSize2 = sf2.getBlockSize();
				long availCount2 = sf2.getAvailableBlocks();
				if((availCount2 * blockSize2) > 20 * 1024 * 1024)
				{
					root = "/data/data/" + packageName + "/";
				}
			}
		}
		else
		{
			root = "/data/data/" + packageName + "/";
		}
		return root;		
    }
    
    /**
     * Adds an info downloadstatus element before the last closing userinfo tag. When the tag is
     * missing or the file does not exist, the element is appended. The same temp-file-and-rename
     * path is used and exceptions are swallowed.
     */
    final void saveDownloadStatus(int status) {
		String infoFilepath = getStorageRoot() + "game_res/userinfo.cfg";
		File userinfoFile = new File(infoFilepath);
		File tmpfile ;
		Log.d("DownloadComponentService", "saveDownloadStatus status = " + status);
		
		try
		{
			String s = infoFilepath.replace(".cfg", ".tmp");
			tmpfile = new File(s);
			StringBuilder stringbuilder = new StringBuilder();
			if(tmpfile.exists()) {
				tmpfile.delete();
				tmpfile.createNewFile();
			} else {
				tmpfile.createNewFile();
			}
			InputStream is = null;
			OutputStream outputstream = null;
			
			if (!userinfoFile.exists()) {
				stringbuilder.append("<info downloadstatus=\"" + status + "\"/>" + "\n");
			} else {
				try{
					is = new FileInputStream(userinfoFile);
					byte buffer[] = new byte[1024];
					do {
						int read = is.read(buffer);
						if(read <= 0) {
							break;
						}
						stringbuilder.append(new String(buffer, 0, read, "UTF-8"));
					} while(true);
				} finally {
					is.close();
				}
				String infoString = stringbuilder.toString();				
				int startIndex = infoString.lastIndexOf("</userinfo>");
				 // A closing tag at index 0 also falls to the append branch.
				 if (startIndex > 0)
					 stringbuilder.insert(startIndex, "<info downloadstatus=\"" + status + "\"/>" + "\n");
				 else
				 stringbuilder.append("<info downloadstatus=\"" + status+ "\"/>" + "\n");
			}
			try{
				outputstream  = new FileOutputStream(tmpfile);
				RandomAccessFile raf1 = new RandomAccessFile(tmpfile, "rw");			
				byte bytes[] = stringbuilder.toString().getBytes();
				raf1.write(bytes);
				raf1.close();
			} finally {
				outputstream.close();
			}
			tmpfile.renameTo(userinfoFile);
		} catch(Exception exception) {
			return;
		}

	}

    /**
     * Dispatches every service Intent. Notification clicks and cancel requests go to the else
     * branch below; a game id starts a download thread unless one is already running for it; no
     * game id starts an update check.
     */
    public final void handleIntent(Intent inComingIntent) {
		String url = inComingIntent.getStringExtra("urlpath");
		String gamePath = inComingIntent.getStringExtra("savePath");
		String gameId = inComingIntent.getStringExtra("gameid");
		String gamePkg = inComingIntent.getStringExtra("gamelib");
		String gameName = inComingIntent.getStringExtra("gamename");
		boolean isPatch = inComingIntent.getBooleanExtra("patch", false);
		String oldMd5 = inComingIntent.getStringExtra("omd5");
		String newMd5 = inComingIntent.getStringExtra("nmd5");
		String curMd5 = inComingIntent.getStringExtra("dmd5");
		String version = inComingIntent.getStringExtra("version");
		String level = inComingIntent.getStringExtra("level");
		String forceUpdate = inComingIntent.getStringExtra("forceUpdate");
		int flags = inComingIntent.getIntExtra("flag", 0);
		// Flag bit 4 turns status saving off for the task.
		boolean saveStatus = !isFlagSet(flags);
		String gameTitle = inComingIntent.getStringExtra("notifytitle");
		String gameMsg = inComingIntent.getStringExtra("notifymsg");
		boolean autoDl = inComingIntent.getBooleanExtra("autodl", false);
		boolean hasCancel = inComingIntent.getBooleanExtra("check", false);

		// canceled is taken from the intent only when not already set, when the service is
		// inactive, or when no game id is given, so a game request cannot clear a pending cancel
		// while a download is active.
		if(!canceled || !isActive || gameId == null) {
			canceled = inComingIntent.getBooleanExtra("canceldownloading", false);
		}
		boolean checkPeriod = inComingIntent.getBooleanExtra("checkPeriod", false);
		boolean queryUpdate = inComingIntent.getBooleanExtra("queryUpdate", false);
		boolean periodCheck = inComingIntent.getBooleanExtra("alarmcheck", false);
		int alarmid = inComingIntent.getIntExtra("alarmid", 0);
		int downloadStatus = inComingIntent.getIntExtra("notificationdownload", -1);
		int notificationType;
		// An explicit notificationdownload wins; forced (forceUpdate "1") or automatic downloads
		// run silent with -1, which publishProgress skips; anything else shows type 1.
		if(downloadStatus >= 0) {
			notificationType = downloadStatus;
		}
		else if(forceUpdate != null && forceUpdate.equals("1") || autoDl) {
			notificationType = -1;
		} else {
			notificationType = 1;
		}
		int progress = inComingIntent.getIntExtra("downloadprogress", -1);
		if (!canceled) {
			Log.d("DownloadComponentService", "gameId:" + gameId + " check:"+hasCancel + " gameLib:"+gamePkg
					+ " url:"+url + "  savePath:"+ gamePath+ " dmd5:"+curMd5 + " autodl:"+autoDl + " alarmId:"+alarmid);
			GameUtil util = GameUtil.getIntance();
			ConfigManager configManager = ConfigManager.getInstance();
			if(gameId != null) {
				synchronized (downloadMap) {
					// A repeat request never starts a second thread. A manual request switches the
					// running entry to manual with the new flags, and both branches then return.
					if (downloadMap.containsKey(gameId)) {
						Log.d("DownloadComponentService", "already in map " + gameId);
						if (!autoDl) {
							ConfigEntry tmpEntry = (ConfigEntry) downloadMap.get(gameId);
							tmpEntry.autoDownload = autoDl;
							tmpEntry.flags = flags;
						}
						if (!hasCancel) {
							synchronized (notifiedSet) {
								if (notifiedSet.contains(gameId)) {
									publishProgress(gameId, 99, version, level, gamePkg, notificationType, inComingIntent);
								}
							}
							return;
						} else {
							return;
						}
					}
					// The first download takes a partial wake lock and starts the 20-second alarm
					// 5; any old lock is released first, so only one is held.
					if (downloadMap.size() == 0) {
						PowerManager powermanager = (PowerManager) getSystemServiceByName(
								Context.POWER_SERVICE);
						if (wakeLock != null) {
							wakeLock.release();
							wakeLock = null;
						}
						wakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadComponentService");
						wakeLock.acquire();
						startAlarm(5);
					}
					ConfigEntry configentry = new ConfigEntry(gameId, gamePkg, gameName,
							url, gamePath, null, 0L, version, level, "1",
							forceUpdate, isPatch, oldMd5, newMd5,
							curMd5, autoDl, flags, gameTitle, gameMsg);
					downloadMap.put(gameId, configentry);
					Log.d("DownloadComponentService", "put into downloadMap " + gameId);
				}
				// Records the network type before the task starts.
				ConnectivityManager connectivitymanager = (ConnectivityManager) getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
				if (networkinfo != null && networkinfo.isConnected())
				{
					if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI)
						networkType = 1;
					else if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE)
						networkType = 2;
				}
				// Old status markers are cleared before the new task runs.
				this.clearDownloadStatus();
				GameDownloadTask task = new GameDownloadTask(this, gamePath, gamePkg, notificationType, progress,
						inComingIntent, saveStatus, url, gameId, version, level, autoDl, isPatch, newMd5, curMd5,
						util, oldMd5, configManager, flags, gameTitle, gameMsg);
				// The task runs on its own thread, keeping the blocking download off the caller.
				new Thread(task).start();
			} else {
				// Without a game id, the same intent drives an update check using the alarm and
				// check extras.
				UpdateCheckThread updateCheck =  new UpdateCheckThread( this, configManager,  periodCheck,  alarmid, hasCancel,  checkPeriod,  queryUpdate);
				updateCheck.start();
			}
		} else {
			Log.d("DownloadComponentService", "gameId:" + gameId + " mCancel:" + canceled
					+ ", now = " + isActive
					+ ", nd = " + downloadStatus
					+ ", nt = " + notificationType);
			// Clearing the cancel on an inactive service keeps the next intent from being blocked
			// by it.
			if (!isActive) {
				canceled = false;
			}
			// Value 3 comes from the stop button: the notification is removed and -2 is broadcast
			// with type -1, so no notification is posted again.
			if (downloadStatus == 3) {
				NotificationManager nfManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
				nfManager.cancel(99);
				publishProgress(gameId, -2, version, level, gamePkg, -1,inComingIntent);
			} else if(downloadStatus >= 0) {
				// set before the paused notification shows, so that the stopping task leaves it
				notifyCancel = true;
				updateNotification(-1, 2, inComingIntent);
				publishProgress(gameId, -2, version, level, gamePkg, -1,inComingIntent);
			}
		}
	}

	/**
	 * Releases the wake lock and nothing else.
	 */
	static void releaseResources() {
		releaseWakeLock();
	}

	/**
	 * Clears hasError and notifyCancel.
	 */
	static void resetFlags() {
		resetError();
		resetNotifyCancel();
	}

	// no download left: the service is no longer active and a cancel has been consumed
	static void updateServiceState() {
		synchronized (downloadMap) {
			if (downloadMap.size() == 0) {
				isActive = false;
				resetCanceled();
			}
		}
	}

	// a cancelled download has stopped: the cancel has been consumed
	static void publishStopped() {
		Log.d("DownloadComponentService", "publishStopped");
		resetCanceled();
	}

	// broadcasts the end of a download task
	final void publishStop() {
		// Limited to receivers in this package.
		Intent intent = new Intent("com.galtenor.open.action.downloadcomponent.stop");
		intent.setPackage(context.getPackageName());
		broadcast(intent);
	}

	// the game is in front: the background check count starts again
	final void updateGameStatus() {
		// Sets bgCheckCount to zero through resetBgCheckCount.
		resetBgCheckCount(this);
	}

	// first update check: the saved download status is cleared and the periodic check scheduled
	final void convertRecord2Init() {
		clearDownloadStatus();
		// Uses the 8-hour alarm 6.
		startCheckAlarm(this);
	}

	// records the device in game_res/userinfo.cfg, where saveDownloadStatus adds its entries
	final void saveDeviceInfo() {
		File userinfoFile = new File(getStorageRoot() + "game_res/userinfo.cfg");
		// An existing file is left as is, so markers added by saveDownloadStatus survive. Since
		// getStorageRoot chooses by free space, a later call may resolve to a different root.
		if (userinfoFile.exists()) {
			return;
		}
		userinfoFile.getParentFile().mkdirs();
		try {
			OutputStream outputstream = new FileOutputStream(userinfoFile);
			try {
				outputstream.write(("<userinfo>\n<device model=\"" + Build.MODEL + "\" sdk=\"" + Build.VERSION.SDK_INT
						+ "\"/>\n</userinfo>\n").getBytes("UTF-8"));
			} finally {
				outputstream.close();
			}
		} catch (Exception e) {
			Log.d("DownloadComponentService", "saveDeviceInfo failed: " + e);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown unchanged and
		// the method never returns normally.
		throw (T) thrown;
	}
}
