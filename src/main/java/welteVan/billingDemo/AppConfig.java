/*
 * Loads key=value billing settings from the app_config.properties asset once, into one shared
 * instance, and returns them as trimmed strings, string arrays or a flag. The first
 * getInstance(Activity) call does the load, and the no-argument getInstance returns null until
 * that call has run. A missing or unreadable file is only logged, so every key then reads as
 * empty.
 */
package welteVan.billingDemo;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * 类功能:计费配置，读取 assets/app_config.properties
 */
public class AppConfig {
	public static final String CHANNEL_MM = "mm";
	private static AppConfig instance;
	private final Properties properties = new Properties();

	private AppConfig(Activity activity) {
		try {
			InputStream is = activity.getAssets().open("app_config.properties");
			try {
				properties.load(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e("AppConfig", "app_config.properties: " + e);
		}
	}

	public static AppConfig getInstance(Activity activity) {
		if (instance == null) {
			instance = new AppConfig(activity);
		}
		return instance;
	}

	public static AppConfig getInstance() {
		return instance;
	}

	private String get(String key) {
		// Absent keys read as "" instead of null, so callers can split or compare the result
		// without a null check.
		return properties.getProperty(key, "").trim();
	}

	// 计费点 0..10 的计费代码
	public String[] getGcPaycodes() {
		// The value is split on commas and the entries are not trimmed, so "a, b" gives "a" and "
		// b"; an empty value gives a one-element array holding "".
		return get("gc_paycodes").split(",");
	}

	public String[] getMmPaycodes() {
		return get("mm_paycodes").split(",");
	}

	public String getMmAppId() {
		return get("mm_app_id");
	}

	public String getMmAppKey() {
		return get("mm_app_key");
	}

	public boolean isExitEnabled() {
		// Only "true", in any letter case, enables exit; an absent key gives false.
		return Boolean.parseBoolean(get("exit_enabled"));
	}

	public String getGcMoreGamesUrl() {
		return get("gc_more_games_url");
	}

	public String getMmMoreGamesUrl() {
		return get("mm_more_games_url");
	}

	// 使用的计费渠道：gc 或 mm
	public String getChannel() {
		return get("channel");
	}
}
