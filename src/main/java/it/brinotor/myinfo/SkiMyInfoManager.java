package it.brinotor.myinfo;

import android.content.Context;

import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers: the "my info" locations of the ski app (snow reports
 * of resorts).
 */
public class SkiMyInfoManager extends MyInfosManager {

	public SkiMyInfoManager(Context context) {
		super(context);
	}

	@Override
	protected String getFileName() {
		return "skimyinfos.ser";
	}

	@Override
	protected String getDefaultNamePrefix() {
		return context.getString(R.string.myinfo_default_name);
	}

	/** True when a stored location already shows this resort. */
	public boolean contains(NaviItemAppSkiResort resort) {
		if (resort == null)
			return false;
		for (MyInfoDescriptor d : getItems()) {
			NaviItemAppSkiResort r = d.getResort();
			if (r != null && r.resort_id != null && r.resort_id.equals(resort.resort_id))
				return true;
		}
		return false;
	}
}
