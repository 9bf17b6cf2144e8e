/*
 * Static helpers shared across the app: display density and pixel conversions, bitmap placement on
 * a canvas, dialogs, file moves, copies and deletions, and crash reporting. Several track helpers
 * query a content provider through CONTENT_URI, reading its TYPE and EXTENDED_INFOS columns and
 * parsing the JSON held in EXTENDED_INFOS. Track file helpers derive sibling .nts and .snap names
 * by replacing the text after the last dot. getZippedTrackFile copies a track and its .nts
 * companion into one folder before zipping that folder. isTrackConversionRequired combines a
 * database check for .dat entries with a filesystem scan for leftover old or failed tracks.
 */
package it.brinotor.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.track.TrackInfoData;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

public class Utils {
    private final static String TAG = Utils.class.getSimpleName();
    /**
     * Provider URI used by the track queries below; isDbHasRecords instead asks
     * GeoItemsContentProvider for its URI.
     */
    private static final Uri CONTENT_URI = Uri.parse(String.format("content://%s", "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));

    /**
     * Casts the context to Activity, so an application or service context throws
     * ClassCastException; true only for a density strictly above 400 dpi.
     */
    public static boolean isOverXhdpi(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi > 400;
    }

    /**
     * Same check as isOverXhdpi with a caller-chosen threshold; a density equal to the threshold
     * returns false.
     */
    public static boolean hasDpiOverATreshold(Context context, int treshold) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi > treshold;
    }
    
    /**
     * Captures the full printStackTrace output, causes included, as a string instead of writing it
     * to standard error.
     */
    public static String getStackTraceFromPrint(Throwable throwable) {
        Writer stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }
    
    /**
     * Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density 2.625
     * gives 26.25 + 0.5 = 26.75, so 26 px.
     */
    public static int inPX(Context cx, int dp) {
        return (int) (dp * cx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Every caller shares this one private preferences file, so a key written through one caller
     * is visible to all others.
     */
    public static SharedPreferences getPrefs(Context cx) {
        return cx.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
    }

    /**
     * Cancelling the dialog with back or an outside touch calls the same listener with button1, as
     * the OK button would, so callers handle both paths in one place; with a null listener OK only
     * closes the dialog.
     */
    public static void displayOkDialog (Context context, int title, int message, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(title));
        alert.setMessage(context.getString(message));
        if (listener != null) {
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dlg) {
                    listener.onClick(dlg, android.R.id.button1);
                }
            });
        }
        alert.setPositiveButton(context.getString(R.string.ok), listener);
        alert.show();
    }
    
    /**
     * Scales so the bitmap's longer side fits squareSizeInDipForRatio, then centres that scaled
     * size in a square of squareSizeInDip. Example: a 100x50 bitmap, ratio size 44, square 88
     * gives ratio 0.44, scaled 44x22, x = 22, y = 33 and rect (22,33,66,55). With resize false the
     * bitmap is drawn unscaled at (x,y), but the returned rect still describes the scaled area.
     */
    public static Rect drawBitmapInSquare(Bitmap bitmap, int squareSizeInDip, int squareSizeInDipForRatio, Canvas canvas, int densityDpi, boolean resize){
        // The density set here is what Canvas compares with its own density when drawing the
        // bitmap without a destination rect in the else branch.
        bitmap.setDensity(densityDpi);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int maxsize = bitmapHeight > bitmapWidth ? bitmapHeight : bitmapWidth;
        float ratio = ((float)squareSizeInDipForRatio / (float)maxsize);
        int x = (squareSizeInDip - (int)(bitmapWidth*ratio)) / 2;
        int y = (squareSizeInDip - (int)(bitmapHeight*ratio)) / 2;
        Rect rect = new Rect(x, y, x + (int)(bitmapWidth*ratio), y + (int)(bitmapHeight*ratio));
        if (resize){
            canvas.drawBitmap(bitmap, null, rect, null);
        }else{
        	canvas.drawBitmap(bitmap, x, y, null);
        }
        return rect;
    }
    public static Rect checkIconDimensionAndDrawBitmapInSquare(Bitmap bitmap, int squareSizeInDip, Canvas canvas, float density, int densityDpi, boolean resize){
        int maxSize = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
        // Icons whose longer side, times density, is under half the square are fitted to 22
        // instead of the full square; e.g. a 16 px icon at density 2 gives 32, below 44 for an 88
        // square, so 22 is used. The int division drops the half for odd square sizes.
        int squareSizeInDipForRatio = maxSize * density < squareSizeInDip/2 ? 22 : squareSizeInDip;
        return drawBitmapInSquare(bitmap, squareSizeInDip, squareSizeInDipForRatio, canvas, densityDpi, resize);
    }

    /**
     * Reads metrics from the application-wide context, so unlike inPX it needs no caller context,
     * but that context must already be set.
     */
    public static float getDensity() {
        final float scale = BrinotorApplication.getAppContext().getResources().getDisplayMetrics().density;
        return scale;
    }

    public static int convertDiptoPix(final int dip) {
        final float scale = getDensity();
        return (int) (dip * scale + 0.5f);
    }
    public static int convertPixtoDip(final int pixel) {
        final float scale = getDensity();
        // Subtracts 0.5 and truncates toward zero: 26 px at density 2.625 gives 25.5 / 2.625 =
        // 9.71, hence 9 dip.
        return (int) (((float)pixel - 0.5f) / scale);
    }

    /**
     * The filter flag smooths rotated pixels, and for angles that are not multiples of 90 the
     * result grows to hold the rotated bounds.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackground(View view, Drawable background){
        if (view != null){
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable; a
            // null view is ignored on both paths.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * Returns false for any context; the argument is not read.
     */
    public static boolean isHDonTablet(Context context) {
        return false;
    }
    
    /**
     * Takes the modification time stored for the manifest entry inside the installed package file
     * as the build time. The Z is literal text: no time zone is set on the formatter, so the time
     * is written in the device's default zone.
     */
    public static String getBuildTimestamp(Context ctx) {
        String ts_str;
        SimpleDateFormat sf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
        
        try {
            ApplicationInfo app_info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
            
            ZipFile zf = new ZipFile(app_info.sourceDir );
            ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
            long time = ze.getTime();
            
            ts_str = sf.format(new Date(time));
            zf.close();
        } catch(Exception e) {
            Log.e( TAG, "Error extracting release timestamp, using past to update RPD files: " + e.toString());
            
            Calendar cal = Calendar.getInstance();
            cal.add( Calendar.YEAR, -1 );
            ts_str = sf.format( cal.getTime());
        }
        return ts_str;
    }
    
    /**
     * Returns a bearing where 0 lies along +y and 90 along +x, in the range 0 to below 360.
     * Example: (0,0) to (1,0) gives atan2(0,1) = 0, so 90; (0,0) to (-1,0) gives -180 + 90 = -90,
     * which becomes 270.
     */
    public static double getAngle(double x1, double y1, double x2, double y2) {
        double deltaY = y2 - y1;
        double deltaX = x2 - x1;
        double angle = -(Math.atan2(deltaY, deltaX) * 180.0/Math.PI) + 90.0;
        if (angle < 0) angle = 360 + angle;
        return angle;
    }

    public static double celsiusToFahrenheit(double celsiusDegree) {
        // Example: 100 C gives 900 / 5 + 32 = 212 F; fahrenheitToCelsius maps 212 back to 180 *
        // 5/9 = 100.
        double fahrenheit = ((9d * celsiusDegree) / 5d) + 32d;
        return fahrenheit;
    }

    public static double fahrenheitToCelsius(double fahrenheitDegree) {
        double celsius = (fahrenheitDegree - 32d) * (5d / 9d);
        return celsius;
    }

    /**
     * Matches by name prefix, so every file whose name starts with fileName is removed, not only
     * exact matches. A missing folder makes listFiles return null and nothing is deleted; true is
     * returned whatever the individual delete calls report.
     */
    public static boolean deleteAllFilesWithUUID(String folderPath, final String fileName){
        File dir = new File(folderPath);
        File[] toBeDeleted = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(fileName);
            }
        });
        if (toBeDeleted != null) {
            for (File f : toBeDeleted) {
                f.delete();
            }
        }
        return true;
    }

    /**
     * Suffix match on the name, so "dat" also matches "xdat", and directories with matching names
     * are included; null when the folder does not exist or cannot be listed.
     */
    public static File[] findAllFilesWithExt(String folderPath, final String strExt){
        File dir = new File(folderPath);
        File[] filesList = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(strExt);
            }
        });
        return filesList;
    }
    
    /**
     * Returns true even when deletions fail; matching directories are removed only when empty, as
     * File.delete cannot remove a non-empty directory.
     */
    public static boolean deleteAllFilesWithExtension(String folderPath, final String strExtension){
        File[] filesList = findAllFilesWithExt(folderPath, strExtension);
        if (filesList != null) {
            for (File f : filesList) {
                f.delete();
            }
        }
        return true;
    }

    /**
     * A null map and a missing key both yield null, so callers cannot tell them apart.
     */
    public static TrackInfoData getTrackInfoValue(HashMap<String, TrackInfoData> trackInfoData, String key) {
        if (trackInfoData == null)
            return null;
        else
            return trackInfoData.get(key);
    }

    /**
     * Returns a Calendar in the default zone holding the instant; no formatting is done.
     */
    public static Calendar getFormattedDate (long timeStamp){
        Date date = new Date(timeStamp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static long getStartTimeAsLong(Track track){
        Date startTime = getStartTime(track);
        // A track with no parsable start time maps to 0, the same value produced for an empty
        // start date.
        return startTime != null ? startTime.getTime() : 0;
    }
    
    public static Date getStartTime (Track track) {
        if (track != null){
            TrackInfoUtility trackInfoUtility = new TrackInfoUtility();
            // Asks TrackInfoUtility for the ski summary of this single track and takes the
            // full-string form of its start date entry.
            String startTime = getValidDataOf((TrackInfoData) trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI, new Track[]{track}).get("key_StartDate"), TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
            // An empty start date becomes the epoch rather than null, so callers receive Date(0)
            // here.
            if (startTime.isEmpty())
                return new Date(0);

            // The stored string is read as UTC; a string not matching this pattern is logged and
            // null is returned below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return dateFormat.parse(startTime);
            } catch (ParseException e) {
                Log.e(TAG, "Parse Exception: " + e.toString());
            }
        }
        return null;
    }     
    
    /**
     * Day/month/two-digit year; the 12-hour form uses an unpadded hour and a lowercase am/pm
     * marker. An empty start date is formatted as the epoch in the default zone, while a null
     * track or parse failure gives an empty string.
     */
    public static String getStartTime(Track track, boolean is24hrFormat){
        String s;
        Calendar cal = Calendar.getInstance();
        Date startTime = Utils.getStartTime(track);
        if (startTime != null){
            cal.setTime(startTime);
            if (is24hrFormat)
                s = String.format(Locale.getDefault(), "%td/%<tm/%<ty %<tH:%<tM:%<tS", cal);
            else
                s = String.format(Locale.getDefault(), "%td/%<tm/%<ty %<tl:%<tM:%<tS %<tp", cal);
        }else
            s = "";
        return s;
    }
    
    /**
     * Scans every running service the system reports, comparing fully qualified class names.
     */
    public static boolean isServiceRunning(Activity activity, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the file and its .nts and .snap siblings sharing the base name. A name with no dot,
     * or whose last dot is at index 0, deletes nothing, not even the file itself.
     */
    public static void removeNtfTrackFile (String trackFileName) {
        int dot = trackFileName.lastIndexOf('.');
        if (dot > 0) {
            String fileNameWithNoExt = trackFileName.substring(0, dot);

            File ntfFile = new File(trackFileName);
            if (ntfFile.exists())
                ntfFile.delete();

            File ntsFile = new File(fileNameWithNoExt + ".nts");
            if (ntsFile.exists())
                ntsFile.delete();

            File snapFile = new File(fileNameWithNoExt + ".snap");
            if (snapFile.exists())
                snapFile.delete();
        }
    }
    
    /**
     * Each id is resolved through buildGeoIconFromId; ids whose item no longer exists come back
     * null and are skipped with a warning. Any exception, including a failed cast to GeoPhoto, is
     * logged so one bad photo does not stop the loop.
     */
    public static Vector<GeoPhoto> getPhotosFromTrack(TrackItem track){
        Vector<GeoPhoto> photos = new Vector<GeoPhoto>();
        Vector<Integer> photosId = track.getPhotosId();
        for (int i = 0; i < photosId.size(); i++){
            try {
                GeoIcon photo = buildGeoIconFromId(BrinotorApplication.getAppContext(), photosId.elementAt(i));
                if (photo != null){
                    photos.add((GeoPhoto)photo);
                }else{
                    Log.w(TAG, "PHOTO IN TRACK WAS REMOVED");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while getting photo information from track", e);
            }
        }
        return photos;
    }

    public static boolean hasDatFileExtension() {
        Uri myUri = CONTENT_URI;
        Cursor countCursor = null;
        int count = 0;
        try {
            String whereCondition = "EXTENDED_INFOS LIKE '%.dat%' AND TYPE=3";
            // The count(*) projection makes the provider return a single row whose first column
            // holds the count.
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, new String[]{"count(*) AS count"}, whereCondition, null, null);
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        return count > 0;
    }

    public static int getActiveTrackDbId () {
        Uri myUri = CONTENT_URI;
        Cursor countCursor = null;
        int dbId = 0;
        try {
            // Matches the JSON text "temp":true written without spaces; only the first matching
            // row's _id is returned, and 0 means no row matched.
            String whereCondition = "EXTENDED_INFOS LIKE '%\"temp\":true%' AND TYPE=3";
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, null, whereCondition, null, null);
            if (countCursor.moveToFirst()) {
                dbId = countCursor.getInt(countCursor.getColumnIndex("_id"));
            }
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        return dbId;
    }

    public static String getTrackFilePath (int dbId) {
        Uri myUri = CONTENT_URI;
        Cursor countCursor = null;
        String extendedInfo = "";
        String trackData = "";

        try {
            // A failed query is logged and leaves extendedInfo empty.
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, null, "_ID=" + dbId, null, null);
            if (countCursor.moveToFirst()) {
                extendedInfo = countCursor.getString(countCursor.getColumnIndex("EXTENDED_INFOS"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during fetching track file name from dbId", e);
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        try {
            // An empty or malformed EXTENDED_INFOS, or one without a trackData key, throws
            // JSONException, which is logged, and the empty string is returned.
            JSONObject jsonObject = new JSONObject(extendedInfo);
            trackData = jsonObject.getString("trackData");
        } catch (JSONException e) {
            Log.e(TAG, "Exception during parsing extended info string", e);
        }

        return trackData;
    }

    /**
     * Moves by renameTo or copies through a 1 KB buffer into destinationFolder under the source
     * file name, overwriting any existing target. A missing source does nothing, and copy errors
     * are only logged, so callers get no signal of success.
     */
    public static void moveOrCopyFile (String fileFullPathName, String destinationFolder, boolean isCopy) {
        // The trailing slash lets the target path be built by plain concatenation below.
        if (!destinationFolder.endsWith("/"))
            destinationFolder += "/";

        File dir = new File(destinationFolder);
        if (!dir.exists())
            dir.mkdirs();

        File sourceFile = new File(fileFullPathName);
        if (sourceFile.exists()) {
            String targetFilePath = destinationFolder + sourceFile.getName();
            File targetFile = new File(targetFilePath);
            if (!isCopy) {
                sourceFile.renameTo(targetFile);
            } else {
                try {
                    InputStream in = new FileInputStream(sourceFile);
                    OutputStream out = new FileOutputStream(targetFile);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "FileNotFoundException while copying file", e);
                } catch (IOException e) {
                    Log.e(TAG, "IOException while copying file", e);
                }
            }

        }
    }
    
    /**
     * Copies the track, and for an .ntf file its .nts sibling, into the shared anonymous-track
     * folder, then zips that folder into uuid.zip_ntf. Returns the zip path, or null when zipping
     * fails.
     */
    public static String getZippedTrackFile (String trackFileName, String trackUuid) {
        String tempFolder = ApplicationCommonPaths.anonymousTrack;
        Utils.moveOrCopyFile(trackFileName, tempFolder, true);
        int dot = trackFileName.lastIndexOf('.');
        // The extension test ignores case, so a .NTF file also gets its .nts copied.
        if (dot > 0 && trackFileName.substring(dot + 1).equalsIgnoreCase("ntf")) {
            String ntsFileName = trackFileName.substring(0, dot) + ".nts";
            Utils.moveOrCopyFile(ntsFileName, tempFolder, true);
        }
        String zipFileName = trackUuid + ".zip_ntf";
        return TrackInfoUtility.zipTracks(tempFolder, zipFileName, Track.NaviTrackFormat.NAVI_TRACK_FORMAT_NTF) ? tempFolder + "/" + zipFileName : null;
    }

    public static boolean isDbHasRecords() {
        // Counts every row in the provider with no TYPE filter, using the provider's own URI
        // rather than CONTENT_URI.
        Uri myUri = GeoItemsContentProvider.getContentUri();
        Cursor countCursor = null;
        int count = 0;
        try {
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, new String[]{"count(*) AS count"}, null, null, null);
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        return count > 0;
    }

    /**
     * Sends a crash log built from the two strings without throwing anything; the work runs on a
     * new thread so the caller is not blocked, and a failure to start the thread is swallowed.
     */
    public static void doFakeCrash (final String message, final String exception) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    BrinotorApplication.setStackTrace("Exception: " + exception + " and " + message);
                    BrinotorApplication.sendCrashLog(null, BrinotorApplication.getStackTrace(), new Exception(exception));
                }
            });
            t.start();
        } catch (Exception e) {
        }
    }


    /**
     * Non-static inner class, so creating one needs an enclosing Utils instance. Sends the stack
     * trace of the first Throwable, followed by a line holding the constructor's string, as a
     * crash log on a background thread.
     */
    public class SendStackTraceForIssue extends AsyncTask<Throwable, Void, Void> {
        String jiraTicket;
        public SendStackTraceForIssue(String jiraTicket) {
            this.jiraTicket = jiraTicket;
        }
        @Override
        protected Void doInBackground(Throwable... params) {
            // Only params[0] is read; executing with no arguments throws
            // ArrayIndexOutOfBoundsException.
            BrinotorApplication.setStackTrace(getStackTraceFromPrint(params[0]) + "\n" + jiraTicket);
            BrinotorApplication.sendCrashLog(null, BrinotorApplication.getStackTrace());
            return null;
        }
    }

    /**
     * True when an old failed-tracks zip or folder exists under the zipped folder, or when that
     * folder directly holds any .dat file; a missing folder makes the scan return null and the
     * result false.
     */
    public static boolean hasFailedConvertedTracks () {
        String zipFilePath = ApplicationCommonPaths.rootPath + "/NavSkiEUFree/zipped";
        String oldFailedZipFiles = zipFilePath + "/OldFailedTracks.zip";
        File zipFile = new File(oldFailedZipFiles);
        String oldFailedTrackFolder = zipFilePath + "/OldFailedTracks/";
        File oldFailedTrackFolderFile = new File(oldFailedTrackFolder);
        if (zipFile.exists() || oldFailedTrackFolderFile.exists())
            return true;
        File[] oldTrackFiles = findAllOldTrackFiles(zipFilePath);
        return oldTrackFiles != null && oldTrackFiles.length > 0;
    }

    public static boolean isTrackConversionRequired() {
        // The database check runs first; the filesystem check runs only when it finds no .dat
        // entries.
        return hasDatFileExtension() || hasFailedConvertedTracks ();
    }

    /**
     * Only the top level is scanned, and names must end in .dat exactly, matching case.
     */
    private static File[] findAllOldTrackFiles(String dirName){
        File dir = new File(dirName);
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".dat");
            }
        } );

    }

}
