// Stand-in for the native engine libnavnative: the basemap downloader. For each region asked it
// asks the Java side whether the basemap is embedded; the others are reported downloaded (from
// the stand-in's empty temporary folder) and installed through the same callbacks the engine
// calls.
package galberio.navnetwork;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import galberio.EngineStandIn;
import galberio.navinterface.NavContext;
import it.brinotor.utils.StringRef;

@Implements(NavBasemapsDownloader.class)
public class ShadowNavBasemapsDownloader {
	@RealObject
	private NavBasemapsDownloader real;
	private NavContext context;
	private boolean configured;
	private String tempPath;
	private String[] urls;
	private int userMode;
	private int requests;

	@Implementation
	protected void init(NavBasemapsDownloader downloaderReference, NavContext navContext) {
		real = downloaderReference;
		context = navContext;
	}

	@Implementation
	protected int downloadBasemapsForRegions(final String[] regions) {
		if (!configured)
			return NavNetworkCodes.DWNLMGR_STATUS_CODE.eNOT_CONFIGURED;
		final int reqID = ++requests;
		EngineStandIn.later(new Runnable() {
			@Override
			public void run() {
				File dir = new File(tempPath, "req" + reqID);
				dir.mkdirs();
				String local = dir.getAbsolutePath() + "/";
				int total = regions.length, done = 0;
				EngineStandIn.call(real, "basemapsModuleDidReceiveStatusUpdateWithReqID", reqID,
						NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_STARTED);
				for (String region : regions) {
					StringRef path = new StringRef(), date = new StringRef();
					boolean embedded = (Boolean) EngineStandIn.call(real, "basemapsModuleIsBasemapEmbedded", region + ".zip", path, date);
					EngineStandIn.call(real, "basemapsModuleDidReceiveProgressUpdateWithReqID", reqID, ++done, total);
					if (!embedded)
						EngineStandIn.call(real, "basemapsModuleDidReceiveInstallUpdateWithPath", local,
								NavNetworkCodes.DWNLMGR_INSTALL_STATUS.RUNNING);
				}
				EngineStandIn.call(real, "basemapsModuleDidReceiveStatusUpdateWithReqID", reqID,
						NavNetworkCodes.DWNLMGR_REQUEST_STATUS.DOWNLOAD_ENDED);
				EngineStandIn.call(real, "basemapsModuleDidReceiveInstallUpdateWithPath", local,
						NavNetworkCodes.DWNLMGR_INSTALL_STATUS.FINISHED);
				dir.delete();
			}
		});
		return 0;
	}

	@Implementation
	protected int Configure(String Basemaps_TableName_4, String szAppBaseVersion_5, String szAppToken_6,
			String Temp_Basemap_Path_7, String Basemap_Path_8, int iApplicationGroup_9, String[] basemapUrls_10) {
		if (Temp_Basemap_Path_7 == null || Basemap_Path_8 == null || basemapUrls_10 == null || basemapUrls_10.length == 0)
			return NavNetworkCodes.DWNLMGR_STATUS_CODE.eDESTFOLDER_PATH_ERROR;
		tempPath = Temp_Basemap_Path_7;
		urls = basemapUrls_10;
		configured = true;
		return NavNetworkCodes.DWNLMGR_STATUS_CODE.eCONFIG_OK;
	}

	@Implementation
	protected void free() {
	}

	@Implementation
	protected void setUserMode(int iMode) {
		userMode = iMode;
	}
}
