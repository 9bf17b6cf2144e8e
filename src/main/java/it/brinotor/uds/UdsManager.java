/*
 * Keeps a persistent queue of sync jobs between local items and a remote server, and runs that
 * queue from a background Service. onCreate restores the job cache from udsData.ser and registers
 * for connection changes. When the stored state is 2 and a connection exists, enable starts a
 * dispatcher thread; it first obtains the device and user tokens, then takes entries from the
 * cache and runs up to five UdsWorker jobs at a time, each holding a buffer permit. Workers report
 * back through UdsResponseHandler, which frees the permit and then requeues, retries or completes
 * the entry; when a change-list sync ends, syncDone schedules the next poll 90 seconds later. The
 * cache, tokens and running flag are shared by the dispatcher, the handler thread and callers, and
 * the cache file is read and written under the class lock.
 */
package it.brinotor.uds;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.MainActivityInterface;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.NOverlayView;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.route.RouteManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Started service that exposes itself through the static getInstance once onCreate has passed its
 * activity check.
 */
public class UdsManager extends Service {
    private static final String LOG = "UdsManager";
    private static final String TAG = UdsManager.class.getSimpleName();

    /**
     * Held softly so the service does not keep the activity alive; getCommonBase treats a cleared
     * or finishing activity as absent.
     */
    private static volatile SoftReference<MainActivityInterface> mActivity = null;
    /**
     * Set only in onCreate, and only after a CommonBase was available, so it stays null if the
     * service stopped itself at start.
     */
    private static volatile UdsManager mInstance = null;
    private volatile Context mContext = null;

    /**
     * Set to 2 by enable, to 1 by disable and to 0 after a 403 login reply; getListOfChanges and
     * the dispatcher read it, while the persisted copy comes from getUdsState.
     */
    private volatile int udsThreadsState;
    private volatile boolean isConnectionActive;

    /**
     * Gives one permit per running worker, five in all; it is created anew each time the
     * dispatcher passes token retrieval and released by the response handler when a worker reports
     * its entry.
     */
    private volatile Semaphore bufferSem;
    /**
     * Replaced by a fresh CacheLayerBlocking on activation without keeping changes, on an
     * inconsistent sync count and on a 403 login, so callers must not hold on to an old instance.
     */
    private volatile CacheLayerAbstract cache;

    private volatile AccountRequests mAccountRequests;
    private UdsConnectionNotifier mConnectionNotifier;
    private volatile String mDeviceToken;
    private volatile String mUserToken;

    private Thread workerCacheDispatcher;
    /**
     * Created in onCreate; carries the delayed restart, login and polling runnables, which are
     * cancelled by reference where needed.
     */
    private Handler udsActionsTimer;
    Handler mResponseHandler;
    /**
     * A single thread, so saves run one after another.
     */
    private ExecutorService saveDataExecutor = Executors.newSingleThreadExecutor();

    /**
     * Guards the running transition: enable proceeds only when this flips from false to true and
     * disable only when it flips from true to false, so repeated calls do nothing.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public static UdsManager getInstance() {
        return mInstance;
    }

    /**
     * Rebuilds mAccountRequests against the new activity when the service already exists; without
     * it the user-token login in syncTokenRetrieve cannot run.
     */
    public static void setMainActivity(MainActivityInterface activity) {
        mActivity = new SoftReference<MainActivityInterface>(activity);
        final Activity main = (Activity) mActivity.get();
        Log.w(LOG, "UdsManager is resetting MainActivity");
        if (mInstance != null && main != null) {
            mInstance.mAccountRequests = new AccountRequests(main, "UdsManager");
        }
    }

    /**
     * Destroys and clears the account requester; later token retrievals then skip the login and
     * release their wait at once.
     */
    public static void unsetMainActivity() {
        Log.w(LOG, "UdsManager is unsetting AccountRequests");
        if (mInstance != null && mInstance.mAccountRequests != null) {
            mInstance.mAccountRequests.destroy();
            mInstance.mAccountRequests = null;
        }
    }

    /**
     * Returns null when no activity was set, the soft reference was cleared or the activity is
     * finishing.
     */
    public CommonBase getCommonBase() {
        if (mActivity == null) {
            return null;
        }
        final MainActivityInterface activity = mActivity.get();
        if (activity == null || ((Activity) activity).isFinishing()) {
            return null;
        }
        return activity.getBase();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without an activity base the service stops at once and leaves mInstance, the cache and
        // the handlers unset.
        if (getCommonBase() == null) {
            Log.e(LOG, "null CommonBase");
            stopSelf();
        } else {
            Log.w(LOG, "onCreate()");
            long start = System.currentTimeMillis();

            mContext = getApplicationContext();

            mInstance = this;

            mResponseHandler = new UdsResponseHandler();

            udsThreadsState = getUdsState();
            File path = new File(ApplicationCommonPaths.appPath, "udsData.ser");
            if (path.exists()) {
                // Uses the same lock as saveCache, so a load never overlaps a write of the same
                // file.
                synchronized (UdsManager.class) {
                    cache = CacheLayerAbstract.loadCacheLayer(path);
                }

            }
            // A missing file and an unreadable file both leave cache null here, and both fall back
            // to an empty cache.
            if (cache == null) {
                Log.w(LOG, "Unable to load udsData.ser (might be first start)");
                cache = new CacheLayerBlocking();
            } else {
                Log.i(LOG, "udsData.ser successfully loaded," + cache.size(false) + " items in queue, " + cache.size(true) + " in buffer");
            }
            isConnectionActive = ConnectionBroadcastReceiver.isConnectionEnabled(mContext);
            mConnectionNotifier = new UdsConnectionNotifier();
            ConnectionBroadcastReceiver.addNotifier(mConnectionNotifier);

            udsActionsTimer = new Handler();
            Log.w(LOG, "UDS state is " + udsThreadsState);
            // Resumes syncing on its own only when the persisted state says syncing was on; enable
            // still requires an active connection.
            if(udsThreadsState == 2)
                enable();
            Log.d(LOG, "UDS init done in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Tears down in order: unregister from connection events, cancel a pending restart, stop
     * dispatching, wait up to five seconds for the dispatcher thread, then write the cache once
     * more. NullPointerExceptions from disable and saveCache are caught so the remaining steps
     * still run.
     */
    @Override
    public void onDestroy() {
        Log.w(LOG, "onDestroy()");

        if(mAccountRequests != null)
            mAccountRequests.destroy();
        ConnectionBroadcastReceiver.removeNotifier(mConnectionNotifier);

        if(udsActionsTimer != null)
            udsActionsTimer.removeCallbacks(restartUds);

        mResponseHandler = null;
        try {
            disable();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        try {
            // Joining lets the interrupted dispatcher put back an entry it was holding before the
            // final save reads the cache.
            if (workerCacheDispatcher != null){
                workerCacheDispatcher.join(5000);
            }
        } catch (InterruptedException e) {
        }
        finally {
            try {
                saveCache();
            } catch (NullPointerException e) {}
            saveDataExecutor.shutdown();
            mAccountRequests = null;
            mConnectionNotifier = null;
            Log.w(LOG, "onDestroy() - exiting");
            super.onDestroy();
        }
    }

    /**
     * Reads the persisted UDS_STATE, which defaults to 0 when never written; it needs mContext, so
     * it works only after onCreate has set it.
     */
    public int getUdsState() {
        final SharedPreferences mPreferences = mContext.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", MODE_PRIVATE);
        return mPreferences.getInt("UDS_STATE", 0);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    private boolean setUdsState(int state) {
        final SharedPreferences mPreferences = mContext.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", MODE_PRIVATE);
        return mPreferences.edit().putInt("UDS_STATE", state).commit();
    }

    /**
     * Switches syncing on. The UUIDs that the old cache marked as synced are read first; without
     * keepChanges the cache is replaced and each of those items is deleted from the local
     * database. The set is emptied in both cases, and enable then starts the dispatcher.
     */
    public synchronized void activate(boolean keepChanges) {
        FlurryAgent.logEvent("Settings - Sync my data ON");
        Set<String> synchedItems = cache.getPastSynchedItems();
        if (!keepChanges) {
            cache = new CacheLayerBlocking();
            for (String uuid : synchedItems) {
                removeItemFromDb(uuid);
            }
        }
        synchedItems.clear();
        enable();
    }

    public synchronized void enable() {
        // Both conditions are needed: with no connection nothing starts, and a second call while
        // running does nothing.
        if (isConnectionActive && isRunning.compareAndSet(false, true)) {
            // A dispatcher thread that is still alive is reused rather than started twice.
            if ( workerCacheDispatcher == null || !workerCacheDispatcher.isAlive()) {
                setMultithreadedCacheDispatcher();
                workerCacheDispatcher.start();
            }
            udsThreadsState = 2;
            int objInSync = cache.getSyncItems().size();
            int objInQueue = cache.size(true) + cache.size(false);
            // More UUIDs awaiting download than entries queued or buffered means the sync list
            // cannot complete, so the cache is rebuilt; for example, 3 sync items with 1 queued
            // entry triggers this.
            if (objInSync > objInQueue) {
                Log.e(LOG, "Cache sync state inconsistent");
                cache = new CacheLayerBlocking();
            }
            // With nothing pending, the sync semaphore is released so the getListOfChanges call
            // below can acquire it.
            if (objInSync == 0 && objInQueue == 0) {
                cache.releaseSyncSemaphore();
            }
            Log.d(LOG, "objInSync:" + objInSync + ", objInQueue:" + objInQueue);
            getListOfChanges();
        }
    }

    public synchronized void disable() {
        // Acts only when syncing was on; the interrupt makes the dispatcher leave its blocking
        // wait and shut down its worker pool, and the cache is saved at once.
        if (isRunning.compareAndSet(true, false)) {
            udsThreadsState = 1;
            udsActionsTimer.removeCallbacks(getListOfChanges);
            if (workerCacheDispatcher != null && workerCacheDispatcher.isAlive()) {
                workerCacheDispatcher.interrupt();
            }
            saveCache();
        }
    }

    synchronized boolean getConnectionState() {
        return isConnectionActive;
    }

    /**
     * Connection changes start or stop syncing only when the persisted state is 2; the type
     * argument is not used.
     */
    synchronized void setConnectionState(boolean isActive, int type) {
        isConnectionActive = isActive;
        if (getUdsState() == 2) {
            if (isActive) {
                enable();
            } else {
                disable();
            }
        }
    }

    /**
     * Returns false when writing the file failed; the class lock keeps this from running alongside
     * a load or another save.
     */
    private boolean saveCache() {
        synchronized (UdsManager.class) {
            final File savePath = new File(ApplicationCommonPaths.appPath, "udsData.ser");
            final boolean saveDone = CacheLayerAbstract.saveCacheLayer(cache, savePath);
            if (!saveDone) {
                Log.e(LOG, "udsData.ser NOT saved!");
            }
            else {
                Log.i(LOG, "udsData.ser saved,  + "+cache.size(false)+" items in queue, "+cache.size(true)+" in exec buffer");
            }
            return saveDone;
        }
    }

    /**
     * Hands the save to the single-thread executor, so it runs off the caller's thread and in
     * submission order.
     */
    public void saveCacheAsync() {
        synchronized (UdsManager.class) {
            saveDataExecutor.execute(new Runnable() {
                public void run() {
                    saveCache();
                }
            });
        }
    }
    String getDeviceToken(){
        return mDeviceToken;
    }

    String getUserToken (){
        return mUserToken;
    }

    /**
     * Blocking: returns true at once if usable tokens are already cached, otherwise fetches the
     * missing ones and waits. The semaphore starts at -1, so acquire passes only after two
     * releases: one from the device-token branch and one from the user-token branch, each released
     * once when it finishes, fails or is skipped. A concurrent caller that finds isGettingToken
     * set returns false instead of waiting, and an interrupt while waiting also returns false.
     */
    private boolean syncTokenRetrieve() {
        if (!tokenLazyRetrieve()) {
            if (!isConnectionActive) {
                return false;
            }

            if (!isGettingToken.compareAndSet(false, true)) {
                return false;
            }

            final Semaphore blockThread = new Semaphore(-1);

            if (mDeviceToken == null ) {
                GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {

                    @Override
                    public void onGetTokenSucceed() {
                        Log.i(LOG, " token retrieved");
                        blockThread.release();
                    }

                    @Override
                    public void onGetTokenError() {
                        Log.e(LOG, "error retrieving the token");
                        blockThread.release();
                    }
                });
            }
            else blockThread.release();

            // A login is tried only when stored credentials exist; otherwise this branch counts as
            // done at once.
            if ( mUserToken == null && AccountConstants.getUsername() != null && AccountConstants.getPassword() != null) {
                Log.d(LOG, "starting AccountRequests login for user token");
                AccountRequests.LoginResultListenerInterface mList = new AccountRequests.LoginResultListenerInterface() {
                    @Override
                    public void getLoginResult(int status) {
                        Log.i(LOG, "Got token login callback with status: " + status);
                        // A 403 login reply switches syncing off: the restart is cancelled, the
                        // running flag cleared, state 0 persisted and the queued jobs dropped.
                        if (status == 403) {
                            udsActionsTimer.removeCallbacks(restartUds);
                            disable();
                            udsThreadsState = 0;
                            setUdsState(0);
                            cache = new CacheLayerBlocking();
                        }
                        mAccountRequests.stopRequestsThread();
                        blockThread.release();
                    }};
                if (mAccountRequests != null) {
                    mAccountRequests.startRequestsThread();
                    mAccountRequests.setResultListener(mList);
                    // The login is posted 2.5 seconds later on the service handler, after the
                    // request thread was started; if the requester was cleared in the meantime,
                    // the wait is released instead.
                    udsActionsTimer.postDelayed(new Runnable() {
                        public void run() {
                            if(mAccountRequests != null )
                                mAccountRequests.doLogin(AccountConstants.getUsername(), AccountConstants.getPassword());
                            else
                                blockThread.release();
                        }
                    }, 2500);
                }
                else {
                    Log.d(LOG, "AccountRequests null, cannot retrieve user token");
                    blockThread.release();
                }
            }
            else blockThread.release();
            try {
                Log.d(LOG, "syncTokenRetrieve() waiting for tokens");
                blockThread.acquire();
                isGettingToken.set(false);
                Log.d(LOG, "syncTokenRetrieve() passed block");
            } catch (InterruptedException e) {
                isGettingToken.set(false);
                return false;
            }
            // Re-reads the tokens, so a failed fetch or an unconfirmed email still yields false.
            return tokenLazyRetrieve();
        }
        return true;
    }

    /**
     * Runs syncTokenRetrieve on a new thread and returns that thread, or returns null when there
     * is no connection.
     */
    private Thread asyncTokenRetrieve() {
        if (!isConnectionActive) {
            return null;
        }
        Thread retriever = new Thread( new Runnable() {
            public void run() {
                syncTokenRetrieve();
            } });
        retriever.start();
        return retriever;
    }

    /**
     * Refreshes both cached tokens from their sources; returns true only when both exist and the
     * account email is confirmed.
     */
    private boolean tokenLazyRetrieve() {
        mDeviceToken = GetToken.GETTOKENINSTANCE.getToken();
        mUserToken = AccountConstants.getUserToken();
        Log.i(LOG, "device_token present:" + (mDeviceToken != null) + ", user_token present:" + (mUserToken != null));
        return (mDeviceToken != null && mUserToken != null && AccountConstants.getEmailConfirmed());
    }

    private final Runnable restartUds = new Runnable() {
        public void run() {
            enable();
        }
    };


    /**
     * Set while one syncTokenRetrieve call is fetching tokens.
     */
    private final AtomicBoolean isGettingToken = new AtomicBoolean();

    /**
     * Enqueues an opcode 101 change-list request only while syncing runs and the cache's sync
     * semaphore could be taken; the semaphore then stays held until syncDone releases it. The last
     * completed sync date is copied into the cached date so that syncDone can commit it.
     */
    boolean getListOfChanges() {
        boolean added = false;
        // Send message to uds-server to ask for list of changed items
        if (udsThreadsState == 2 && isRunning.get()) {
            Log.d(LOG, "Try to acquire sync semaphore for getListOfChanges");
            if (cache.acquireSyncSemaphore()) {
                cache.getSyncItems().clear();
                cache.setCachedSyncDate(cache.getLastSyncDate());
                CacheEntry ce = new CacheEntry((short)101, null);
                Log.i(LOG, "getListOfChanges() - Enqueue entry " + ce.getJobUUID());
                added = cache.add(ce,  false);
            }
        }
        return added;
    }

    /**
     * Wraps the request so the same instance can be posted to and removed from the handler.
     */
    private final Runnable getListOfChanges = new Runnable() {
        public void run() {
            getListOfChanges();
        }
    };

    /**
     * Commits the sync date cached at request time, saves, frees the sync semaphore and polls
     * again in 90 seconds.
     */
    private void syncDone() {
        Log.i(LOG, "UDS Successful SYNC");
        cache.setLastSyncDate(getCachedSyncDate());
        saveCache();
        cache.releaseSyncSemaphore();
        udsActionsTimer.postDelayed(getListOfChanges, 90000);
    }

    /**
     * Enqueues an opcode 102 download for one item at the back of the queue; a null UUID is
     * ignored and returns false.
     */
    public boolean getObject(String itemUUID) {
        boolean added = false;
        if (itemUUID != null){
            CacheEntry ce = new CacheEntry((short)102, itemUUID);
            Log.d(LOG, "getObject() - Enqueue entry " + ce.getItemUUID());
            added = cache.add(ce, false);
        }
        return added;
    }

    // Special bulk version!
    int getObject(List<String> list) {
        // Only UUIDs that were enqueued join the sync list, whose size is returned; the response
        // handler removes each finished one and calls syncDone when the list is empty.
        for (String item : list){
            if (getObject(item)){
                cache.getSyncItems().add(item);
            }
        }
        return cache.getSyncItems().size();
    }

    /**
     * Enqueues an opcode 100 upload. While the persisted state is 1, every sync type other than 3
     * is remembered in the past-synced set, which activate later uses to delete those items when
     * changes are not kept.
     */
    public boolean syncObject(String itemUUID, short objType, short syncType, double modDate) {
        CacheEntry ce = new CacheEntry((short)100, objType, syncType, itemUUID, modDate);
        Log.d(LOG, "syncObject() - Enqueue entry " + ce.getItemUUID());
        boolean added = cache.add(ce, false);
        if (getUdsState() == 1 && syncType != 3)
            cache.getPastSynchedItems().add(itemUUID);
        return added;
    }

    public int countPastSynchedItems(){
        return cache.getPastSynchedItems().size();
    }

    public double getLastSyncDate(){
        return cache.getLastSyncDate();
    }

    public void setLastSyncDate(double syncDate){
        cache.setLastSyncDate(syncDate);
    }

    public void setCachedSyncDate(double date) {
        cache.setCachedSyncDate(date);
    }

    protected double getCachedSyncDate() {
        return cache.getCachedSyncDate();
    }

    /**
     * Puts a job back at the front or the back of the queue; does nothing while cache is null.
     */
    private void repostTask(CacheEntry ce, boolean atFront) {
        if (cache != null) {
            cache.add(ce, atFront);
            if (atFront) {
                Log.i(LOG, "Putting back op in front: " + ce.toString());
            }
            else {
                Log.i(LOG, "Putting back op in queue: " + ce.toString());
            }
        }
    }

    /**
     * Looks up the local id by UUID before committing. If the commit fails, a space is appended to
     * the name and the commit is retried once, and the result of that retry is returned. After a
     * first-time success, the cast to GeoPhoto throws for other item types and the catch ignores
     * it, so only photos have their small image added to the media store.
     */
    synchronized boolean commitItemOnDb(GeoItems item) {
        boolean result = true;
        if (item == null){
            result = false;
        } else {
            int id = Utils.getDbIdFromUUID(getApplicationContext(), item.getUuid());
            item.dbId = id;
            if (!item.commitOnDb(mContext, true)) {
                item.setName(item.getName() + " ");
                result = item.commitOnDb(mContext, true);
            } else {
                try {
                    GeoPhoto photo = (GeoPhoto)item;
                    String filename = photo.getPhotoPath().concat("_small.jpg");
                    MediaStore.Images.Media.insertImage(mContext.getContentResolver(), filename, null,null);
                } catch (Exception e) { }
            }
        }
        return result;
    }

    synchronized boolean removeItemFromDb(String uuid) {
        return removeItemFromDb(uuid, (short) 0);
    }

    /**
     * Returns false when the UUID has no local row (id -1). Type 2 is deleted as a Route and any
     * other type as a plain GeoItems, which is what the one-argument overload gets by passing type
     * 0.
     */
    synchronized boolean removeItemFromDb(String uuid, short itemType) {
        boolean removed = false;
        int id = Utils.getDbIdFromUUID(getApplicationContext(), uuid);
        if (id != -1) {
            GeoItems item;
            if (itemType == 2) {
                item = new Route(id);
            }
            else {
                item = new GeoItems(0, 0, id);
            }
            removed = item.removeFromDb(mContext, true);
        }
        return removed;
    }

    /**
     * Returns null when the UUID has no local row.
     */
    synchronized GeoItems getItemFromDb(String uuid) {
        int dbId = Utils.getDbIdFromUUID(getApplicationContext(), uuid);
        return (dbId == -1 ? null : Utils.buildGenericItemFromId(mContext, dbId, false));
    }

    /**
     * Runs on the looper of the thread that ran onCreate, so worker results are applied one at a
     * time.
     */
    class UdsResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every reported entry leaves the buffer and frees one worker permit before the code
            // is examined, so a requeued entry waits for a permit again.
            boolean hasEntry = (msg.obj != null && msg.obj instanceof CacheEntry);
            CacheEntry entry = null;
            if (hasEntry) {
                entry = (CacheEntry) msg.obj;
                cache.removeFromBuffer(entry);
                bufferSem.release();
            }
            Log.d(LOG, "Got message from Worker, code: " + msg.what + ", id: " + (hasEntry ? entry.getItemUUID() : "none"));
            switch (msg.what) {
                // Codes 1 and 2 put the job back first in line and stop syncing.
                case 1:
                case 2:
                    if (hasEntry) {
                        repostTask(entry, true);
                        if (isRunning.get()) {
                            disable();
                        }
                    }
                    break;
                case 3:
                    if (hasEntry) {
                        repostTask(entry, true);
                    }
                    break;
                // Code 7 puts the job back, drops the stored user token and restarts syncing 5
                // seconds later, so the next dispatcher run logs in again for a new token.
                case 7:
                    if (hasEntry) {
                        repostTask(entry, true);
                    }
                    if (isRunning.get() && mUserToken != null) {
                        udsActionsTimer.postDelayed(restartUds, 5000);
                        disable();
                        AccountConstants.setUserToken(null);
                        tokenLazyRetrieve();
                    }
                    break;
                case 15:
                    if (hasEntry) {
                        // The refused device token is renewed. The entry is queued again only
                        // after a successful refresh.
                        getTokenIfUnauthorized(entry);
                    }
                    break;

                // For code 10 on an opcode 102 entry, unless a route is being edited: an update to
                // the active route is redrawn through the activity result path, and sync type 3
                // clears that route instead. Icon updates refresh the markers. Any exception here,
                // including one from a message without an entry, is printed, and the completion
                // handling below still runs.
                case 10:
                    try {
                        if (entry.getOpCode() == 102) {
                            if(entry.getObjType() == 2) {
                                if (!NOverlayView.editingRoute) {
                                    Route activeR = getCommonBase().getActiveRoute();
                                    if (entry.getSyncType() == 3) {
                                        if (activeR != null && entry.getItemUUID().equals(activeR.getUuid())) {
                                            RouteManager.clearRoute();
                                            getCommonBase().getMainView().getOverlayView().removeActiveRoute();
                                        }
                                    } else if (activeR != null && entry.getItemUUID().equals(activeR.getUuid())) {
										Intent intent = new Intent();
										Bundle extras = new Bundle();
										extras.putInt("ID", Utils.getDbIdFromUUID(getApplicationContext(), entry.getItemUUID()));
										intent.putExtras(extras);
										getCommonBase().onActivityResult(20, 5, intent);
										Log.w("UdsManager", "DISPLAYING UPDATED ROUTE");
									}
                                }
                            }
                            else if(entry.getObjType() == 1) {
                                getCommonBase().getMainView().getOverlayView().refreshMarkers();
                                Log.w("UdsManager", "REFRESHING MARKERS");
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Falls through to the common completion handling
                case 12:
                case 13:
                case 14:

                    // On completion, a download leaves the sync list and the last one ends the
                    // sync, a finished change-list request ends the sync directly, and an upload
                    // cancels the pending poll and asks for changes at once.
                    if (hasEntry) {
                        if (entry.getOpCode() == 102) {
                            cache.getSyncItems().remove(entry.getItemUUID());
                            if (cache.getSyncItems().size() == 0) {
                                syncDone();
                            }
                        }
                        else if (entry.getOpCode() == 101) {
                            // Sync successful
                            syncDone();
                        }
                        else if (entry.getOpCode() == 100) {
                            // Schedule "get new changes" (periodic)
                            udsActionsTimer.removeCallbacks(getListOfChanges);
                            udsActionsTimer.post(getListOfChanges);
                        }
                    }
                    break;

                // Failures are retried at the front. A job other than 101 gives up once
                // incrementAttempt returns more than 10, for example 11, and is recorded as
                // failed; a change-list request is always retried.
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                    if (hasEntry) {
                        if (entry.getOpCode() != 101) {
                            if (entry.incrementAttempt() > 10) {
                                cache.addToFailed(entry.getItemUUID());
                                if (entry.getOpCode() == 102) {
                                    cache.getSyncItems().remove(entry.getItemUUID());
                                    if (cache.getSyncItems().size() == 0) {
                                        syncDone();
                                    }
                                }
                            } else {
                                repostTask(entry, true);
                            }
                        }
                        else {
                            repostTask(entry, true);
                        }
                    }
                    break;
            }
            Log.d(LOG, "syncItemList size:" + cache.getSyncItems().size());
        }
    }

    /**
     * Builds the dispatcher thread without starting it; enable starts it.
     */
    private void setMultithreadedCacheDispatcher() {
        workerCacheDispatcher = new Thread(new Runnable() {
            public void run() {
                Log.i(LOG,"Starting MultithreadedCacheDispatcher");
                Log.d(LOG, "syncItemList size:" + cache.getSyncItems().size());

                //Note: this might return false, but the calls will be put in the cache
                boolean hasTokens = syncTokenRetrieve();
                // An interrupt during token retrieval, such as one from disable, ends the thread
                // without dispatching.
                if (Thread.interrupted()) {
                    Log.d(LOG, "CacheDispatcherThread interrupted in tokenRetrieve join()");
                } else if (!hasTokens) {
                    // No auth params, reschedule dispatcher
                    if (udsThreadsState != 0) {
                        udsActionsTimer.postDelayed(restartUds, 5000);
                    }
                    disable();
                } else {
                    ExecutorService pool = Executors.newFixedThreadPool(5);
                    bufferSem = new Semaphore(5);
                    // When we restart the dispatcher, jobs that were discarded
                    // in the middle have to be redone
                    LinkedList<CacheEntry> tempBuffer = cache.getQueue(true);
                    Log.i(LOG, "Dispatching " + tempBuffer.size() + " items from buffer");
                    for (CacheEntry x : tempBuffer) {
                        try { bufferSem.acquire();
                        } catch (InterruptedException e) {
                            Log.d(LOG,"CacheDispatcherThread interrupted in acquire() for tempBuffer");
                            pool.shutdownNow();
                            return;
                        }
                        pool.execute(new UdsWorker(x));
                    }
                    //Main loop
                    CacheEntry entry = null;
                    while (!Thread.interrupted()) {
                        // Blocks until an entry is queued; an interrupt here leaves nothing held.
                        try { entry = cache.get(false, true);
                        } catch (InterruptedException e) {
                            Log.d(LOG,"CacheDispatcherThread interrupted while blocked for take()");
                            pool.shutdownNow();
                            return;
                        }
                        try { bufferSem.acquire();
                        } catch (InterruptedException e) {
                            Log.d(LOG, "CacheDispatcherThread interrupted while blocked for acquire()");
                            // The entry has already left the queue, so it goes back to the front
                            // instead of being lost.
                            cache.add(entry, true);
                            pool.shutdownNow();
                            return;
                        }
                        // Buffered before the worker runs, so an unfinished job is redispatched
                        // from the buffer on the next start.
                        cache.addToBuffer(entry);
                        pool.execute(new UdsWorker(entry));
                    }
                    Log.i(LOG,"MultithreadedCacheDispatcher interrupted");
                    pool.shutdownNow();
                }
            }
        });
    }

    /**
     * Forwards connectivity events to setConnectionState; a lost connection passes type -1.
     */
    private class UdsConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {
        @Override
        public void onConnectionActive(int type) {
            setConnectionState(true, type);
        }

        @Override
        public void onConnectionGone() {
            setConnectionState(false, -1);
        }
    }

    /**
     * Returns the current time in seconds with a fraction; for example, 1500 ms becomes 1.5.
     */
    public static double getUdsSystemTime() {
        return System.currentTimeMillis() / 1000.0;
    }
    /**
     * Maps an item to its type code: photo 4, icon 1, route 2, track 3, anything else -1. The
     * order of the tests decides the code for a class that matches more than one of them.
     */
    public static short getObjType(GeoItems item){
        Log.d(TAG, String.format("%s ('%s') [%d] instanceof %s", item.getUuid(), item.getName(), item.dbId, item.getClass().getSimpleName()));
        return item instanceof GeoPhoto ? (short) 4 :
                item instanceof GeoIcon  ? (short) 1 :
                        item instanceof Route     ? (short) 2 :
                                item instanceof TrackItem ? (short) 3 :
                                        (short) -1;
    }

    /**
     * Called by the handler for code 15. A refresh is requested only when the token read back
     * after invalidation is null or empty, and on success the cached tokens are reloaded before
     * the job goes back to the front.
     */
    private void getTokenIfUnauthorized(final CacheEntry entry){
        // The server refused the device token: it is dropped, so that a new one is asked for and used.
        GetToken.GETTOKENINSTANCE.invalidateToken();
        mDeviceToken = GetToken.GETTOKENINSTANCE.getToken();
        if (getDeviceToken() == null || getDeviceToken().isEmpty()) {
            GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
                @Override
                public void onGetTokenSucceed() {
                    Log.i(TAG, " token retrieved");
                    tokenLazyRetrieve();
                    repostTask(entry, true);
                }

                @Override
                public void onGetTokenError() {
                    Log.i(TAG, "error while retreving device token");

                }
            });
        }
    }
}
