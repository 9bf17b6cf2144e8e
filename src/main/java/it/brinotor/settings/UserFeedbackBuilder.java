package it.brinotor.settings;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;

import java.util.Locale;

import it.brinotor.nativelib.NavManager;

/**
 * Missing class, written from its callers (MenuActivity "feedback"): the feedback e-mail to the
 * support address, with what support needs to reproduce a report: app version, device, Android
 * version, device id, and the map position (centre, as latitude/longitude, and scale) the user
 * was looking at.
 */
public class UserFeedbackBuilder {

	static final String FEEDBACK_ADDRESS = "help@company.example";

	private final String appVersion;
	private final Point screenCenter;
	private final String scaleText;
	private final String deviceId;

	public UserFeedbackBuilder(String appVersion, Point screenCenter, String scaleText, String deviceId) {
		this.appVersion = appVersion;
		this.screenCenter = screenCenter;
		this.scaleText = scaleText;
		this.deviceId = deviceId;
	}

	public Intent buildIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_ADDRESS });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - " + appVersion);
		intent.putExtra(Intent.EXTRA_TEXT, buildBody());
		return intent;
	}

	String buildBody() {
		StringBuilder sb = new StringBuilder("\n\n\n----\n");
		sb.append("App version: ").append(appVersion).append('\n');
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("Android: ").append(Build.VERSION.RELEASE).append('\n');
		sb.append("Device id: ").append(deviceId).append('\n');
		if (screenCenter != null && (screenCenter.x != 0 || screenCenter.y != 0)) {
			Location l = NavManager.mMtoLatLong(screenCenter);
			sb.append(String.format(Locale.US, "Map centre: %.5f %.5f", l.getLatitude(), l.getLongitude())).append('\n');
		}
		if (scaleText != null)
			sb.append("Map scale: ").append(scaleText).append('\n');
		return sb.toString();
	}
}
