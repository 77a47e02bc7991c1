package telvirex.co.jp.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeNotificationManager extends BroadcastReceiver
{
    // notification setting private key string
    private static final String TICKER = "ticker";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String ID = "id";
    private static final String COLOR = "color";
    private static final String SOUND ="sound";
    private static final String VIBRATE = "vibrate";
    private static final String LIGHT = "light";
    private static final String S_ICON = "s_icon";
    private static final String L_ICON = "l_icon";

    // static private field for notification
    private static boolean IsRepeatNotification = false;

    private static String CreatedChannel = "";
    private static String DefaultChannel = "default";
    private static String APP_SHARE_PREFERENCE = "LOCAL_PUSH";

    /**
     * <summary>set the repeating notification type or not</summary>
     * <param name="repeat">less than 1 set no repeatable</param>
     */
    public static void SetRepeat(int repeat)
	{
		// notification type
		IsRepeatNotification = repeat > 0;
	}

    /**
     * <summary>set notification</summary>
     * <param name="id">notification ID for unique id</param>
     * <param name="millis">millisecond time length from current time</param>
     * <param name="ticker">ticker text</param>
     * <param name="title">notification title text</param>
     * <param name="message">notification message text</param>
     * <param name="color">ARGB notifiaction background color<param>
     * <param name="bicon">large icon resource name</param>
     * <param name="sicon">small icon resource name</param>
     */
    public static void SetNotification(int id, long millis, long interval, int color, String ticker, String title, String message, String bicon, String sicon, String channel, int isSound, int vibe, int light)
    {
        // The Unity activity must exist when this is called from the game.
        Activity act = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(act, NativeNotificationManager.class);
		intent.putExtra(ID, id);

		// 取得した設定値を保存
        SharedPreferences preference = act.getSharedPreferences(APP_SHARE_PREFERENCE + id, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Each id keeps its own settings. A new call for the same id replaces that id's settings.
        editor.clear();
		editor.putString(TICKER, ticker);
		editor.putString(TITLE, title);
		editor.putString(MESSAGE, message);
		editor.putString(L_ICON, bicon);
		editor.putString(S_ICON, sicon);
		editor.putInt(ID, id);
		editor.putInt(COLOR, color);
        // Any value above 0 enables the feature. Zero or a negative value disables it.
        editor.putBoolean(SOUND, isSound > 0);
        editor.putBoolean(LIGHT, light > 0);
        editor.putBoolean(VIBRATE, vibe > 0);
		// commit() writes synchronously, so the settings are stored before the alarm below can
		// fire and read them back.
		editor.commit();

		// The mode is whatever SetRepeat last set, and it stays in effect for later calls until
		// changed.
		if (IsRepeatNotification)
        {
			// The request code id is what tells these PendingIntents apart: the id extra doesn't,
			// as extras don't count when intents are matched. CancelNotification must pass the same id. Example:
			// millis 60000 and interval 3600000 fire in one minute, then hourly.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, interval, PendingIntent.getBroadcast(act, id, intent, 0));
        }
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, PendingIntent.getBroadcast(act, id, intent, 0));
		}
		else
        {
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, PendingIntent.getBroadcast(act, id, intent, 0));
		}
	}

    /**
     * <summary>cancel notification</summary>
     * <param name="id">Identifier of notification to cancel</param>
     */
    public static void CancelNotification(int id)
	{
		Activity act = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(act, NativeNotificationManager.class);
		// This matches the alarm only because the request code and intent target are the same ones
		// SetNotification used. It cancels the alarm, not a notification already shown.
		alarmManager.cancel(PendingIntent.getBroadcast(act, id, intent, 0));
	}

    /// <summary>receiver notification intent</summary>
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Resources res = context.getResources();
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new NotificationCompat.Builder(context, DefaultChannel);
        }
        else
        {
            builder = new NotificationCompat.Builder(context);
        }
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 保存した通知設定を読み込む
        SharedPreferences preference = context.getSharedPreferences(APP_SHARE_PREFERENCE + intent.getIntExtra(ID, 0), Activity.MODE_PRIVATE);
        String ticker = preference.getString(TICKER, "");
        String title = preference.getString(TITLE, "");
        String message = preference.getString(MESSAGE, "");
        // When nothing has been saved, the id is 0 and the texts are empty.
        int id = preference.getInt(ID, 0);
        int color = preference.getInt(COLOR, 0);
        boolean sound = preference.getBoolean(SOUND, false);
        boolean vibe = preference.getBoolean(VIBRATE, false);
        boolean light = preference.getBoolean(LIGHT, false);
        String lIcon = preference.getString(L_ICON, "");
        String sIcon = preference.getString(S_ICON, "");

		String packageName = context.getPackageName();
		Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		// dummy intent
		stackBuilder.addNextIntent(packageIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent that opens the app's launch activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, packageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // チャンネルの作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // CreatedChannel lives only in memory, so this runs again after each process restart.
            // Android lets a later call update only an existing channel's name and description.
            // Its importance, lights, vibration and sound stay as first created. The name comes
            // from the title of the notification being shown.
            MakeChannel(notificationManager, DefaultChannel, title, DefaultChannel + " @local push ",NotificationManager.IMPORTANCE_HIGH, light, color, vibe, null, sound);
        }

		// builder setting
		builder.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			;

        // ARGB(Lollipop以上)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setColor(color);
        }
		if(null != ticker && ticker.length() > 0)
		{
			builder.setTicker(ticker);
		}
		if (null != sIcon && sIcon.length() > 0)
		{
			int smallIconId = res.getIdentifier(sIcon, "drawable", context.getPackageName());
			builder.setSmallIcon(smallIconId);
		}
		if (null != lIcon && lIcon.length() > 0)
		{
			int largeIconId = res.getIdentifier(lIcon, "drawable", context.getPackageName());
			builder.setLargeIcon(BitmapFactory.decodeResource(res, largeIconId));
		}
		if (sound)
		{
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
        if (vibe)
		{
			// The pattern waits 1000 ms, then vibrates for 1000 ms.
			builder.setVibrate(new long[] {1000, 1000});
		}
        if (light)
        {
            // The light stays on for 3000 ms, then off for 3000 ms.
            builder.setLights(Color.GREEN, 3000, 3000);
        }
		notificationManager.notify(id, builder.build());
	}

	/**
	 * <summary>make notification channel for android 8 or above</summary>
	 * <param name="manager">android manager used for creating channel</param>
	 * <param name="channelId">id for channel</param>
	 * <param name="channelName">channel name, which will be shown on settings</param>
	 * <param name="channelDescription">description for channel, which will be shown on settings</param>
	 * <param name="level">importance leve of channel , which indicates which sound feature we are using</param>
	 * <param name="enableLight">if light feature should be enabled</param>
     * <param name="lightColor"> if light is enabled, which will set light color</param>
	 * <param name="enableVibration">if vibration should be enabled</param>
	 * <param name="pattern">if vibration is enabled, which will set vibration pattern</param>
	 * <param name="enableSound">if sound should be enabled</param>
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
    public static void MakeChannel(
			NotificationManager manager,
			String channelId,
			String channelName,
			String channelDescription,
			int level,
			boolean enableLight,
            int lightColor,
			boolean enableVibration,
			long[] pattern,
			boolean enableSound)
	{
		// RequiresApi is only a lint check, so this guards callers on older versions at runtime.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			Log.d("LocalPush", "Channel creation is only necessary on android 8 and above");
			return;
		}

		// Only the last created channel id is remembered, and it resets when the process ends.
		if (NativeNotificationManager.CreatedChannel.equals(channelId))
        {
            Log.d("LocalPush", "Channel is already created:" + channelId);
            return;
        }
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, level);
		notificationChannel.enableLights(enableLight);
		notificationChannel.setLightColor(lightColor);
		notificationChannel.enableVibration(enableVibration);
		notificationChannel.setDescription(channelDescription);
		if (enableVibration)
		{
			if (pattern == null)
			{
				// This matches the pattern the builder uses before Android 8.
				pattern = new long[]{1000, 1000};
			}
			notificationChannel.setVibrationPattern(pattern);
		}
		if (!enableSound)
		{
			// Without this, the channel plays the default notification sound.
			notificationChannel.setSound(null, null);
		}
		manager.createNotificationChannel(notificationChannel);
		NativeNotificationManager.CreatedChannel = channelId;
    }
}

// end of class
