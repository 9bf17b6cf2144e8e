package it.brinotor.flurry;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Locale;

import com.flurry.android.FlurryAgent;

import it.brinotor.target.TargetCostants;

/** Analytics helpers; the service only exists while analytics are on (TargetCostants.FLURRY_ENABLED). */
public class FlurryService extends Service {

	/** The product lists an event can come from. */
	public enum ProductListType {
		HORIZONTAL, VERTICAL
	}

	public static void stopServiceIfEnabled(Context context) {
		if (TargetCostants.FLURRY_ENABLED)
			context.stopService(new Intent(context, FlurryService.class));
	}

	/** Logs that a product of the given type was chosen at the given position of a list. */
	public static void logProductEvent(ProductListType listType, String internalType, int position) {
		FlurryAgent.logEvent("Products " + listType.name().toLowerCase(Locale.ROOT) + " list - " + internalType + " " + position
				+ " pressed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
