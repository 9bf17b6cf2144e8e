/*
 * Helpers for the Android screens: photo capture and import, alert dialogs, unit conversion, track
 * smoothing and the ski console pop-ups. A camera shot starts with camera(), whose returned file
 * URI must later be handed to processImage() with the activity result. processImage() copies a
 * picked image onto that URI if needed, then writes a rotated, downscaled JPEG beside it, stores a
 * GeoPhoto in the database and adds the image to the gallery. Any failure along the way is
 * reported in the background through SendStackTraceForIssue and yields null.
 */
package it.brinotor.common;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hcs.utils.Pair;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.TrackInfoData;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class Utils {

	/**
	 * Log tag for messages written by these helpers.
	 */
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Sends the stack trace of the given throwable as a crash log, tagged with an issue key.
	 */
	public class SendStackTraceForIssue extends AsyncTask<Throwable, Void, Void> {
		/**
		 * Text appended on its own line after the stack trace so the report can be grouped.
		 */
		String ANDM;

		public SendStackTraceForIssue(String jiraTicket) {
			ANDM = jiraTicket;
		}

		@Override
		protected Void doInBackground(Throwable... params) {
			// Only the first throwable is used. The trace is stored in the application first
			// because the next line reads it back through getStackTrace().
			BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(params[0]) + "\n" + ANDM);
			BrinotorApplication.sendCrashLog(null, BrinotorApplication.getStackTrace());
			return null;
		}
	}

	/**
	 * Fills the number-of-runs label with whatever getValidDataOf returns for the full-string key
	 * of the given track info.
	 */
	public static void setSKIRuns(View layout, TrackInfoData runs) {

		TextView numberOfRunTextView = (TextView) layout.findViewById(R.id.number_of_runs);
		String str = getValidDataOf(runs, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);

		numberOfRunTextView.setText(str);
	}

	/**
	 * Starts the system camera with an output file under the photos folder and returns that file's
	 * URI to the caller.
	 */
	public static Uri camera(Activity activity) {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// The name is the current time in milliseconds, so calls within the same millisecond would
		// share one file.
		String photoPath = ApplicationCommonPaths.photosPath
				+ "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";

		File pho = new File(ApplicationCommonPaths.photosPath);
		try {
			pho.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "Error obtaining a photo", e);
		}

		Uri picture = Uri.fromFile(new File(photoPath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);

		// The camera writes to EXTRA_OUTPUT, so the caller must keep the returned URI and pass it
		// to processImage() as picture.
		activity.startActivityForResult(intent, 8);
		return picture;

	}
	
	public static void showCameraErrorAlert(Activity mActivity){
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setTitle(mActivity.getString(R.string.error));
		alert.setMessage(mActivity.getString(R.string.errorsavepic));
		try {
			// Showing a dialog on a finishing activity would fail, so the alert is then dropped.
			if (!mActivity.isFinishing())
				alert.show();
		} catch (WindowManager.BadTokenException e) {
			// The activity window is no longer valid: nothing to show.
		} 
	}
	
	public static void showGpsNoSignalAlert(Activity mActivity){
		AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
		ad.setTitle(mActivity.getString(R.string.alert_no_gps_signal));
		ad.setMessage(mActivity.getString(R.string.alert_wait_gps_signal));
		ad.setPositiveButton((mActivity.getString(R.string.ok)),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();

			}
		});
		// Same guard as the other alerts: nothing is shown once the activity is finishing.
		if (!mActivity.isFinishing()) {
			ad.show();
		}
	}
	
	public static void showGpsDisabledAlert(Activity mActivity) {
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setTitle(mActivity.getString(R.string.alert_gps_not_enabled));
		alert.setMessage(mActivity.getString(R.string.alert_gps_sett_ll_use));
		alert.setButton(mActivity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!mActivity.isFinishing()) {
			alert.show();
		}
	}

	/**
	 * Resolves a content URI to a file path through the media store's DATA column.
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity mActivity) {
		String[] proj = {
				MediaStore.Images.Media.DATA
		};

		Cursor cursor = mActivity.managedQuery(contentUri, proj, null, null, null);
		int column_index;
		try {
			column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		} catch (NullPointerException ignore) {
			// A null cursor surfaces as a NullPointerException above. The query is then repeated
			// on the external images table and its first row is used.
			cursor = mActivity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
			column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			// NullPointerException ignorata
		}
		// Only the first row's path is returned.
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Returns the saved GeoPhoto, or null after reporting the exception. mSavedLastX and
	 * mSavedLastY are map coordinates used only when there is no GPS fix.
	 */
	public static GeoPhoto processImage(Intent data, Activity mActivity, Uri picture, int mSavedLastX, int mSavedLastY) {
		// SendStackTraceForIssue is an inner, non-static class, so an enclosing instance is needed
		// to create it.
		Utils utils = new Utils();
		GeoPhoto toReturn = null;
		try {		  
			if (data != null) {
				if (data.getData() != null) {
					Uri urifromIntent = data.getData();
					String uryFromPicture = picture.toString();
					String uryFromIntent = urifromIntent.toString();
					// the intent points to another image: copy it to the picture's path
					if (uryFromPicture.compareTo(uryFromIntent) != 0)
					{
						File futureFile;
						String pathImageOriginal;
						try {
							pathImageOriginal = Utils.getRealPathFromURI(urifromIntent, mActivity);
							futureFile = new File(picture.getPath());
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						}
						Bitmap bitmap = BitmapFactory.decodeFile(pathImageOriginal);
						OutputStream out = null;

						boolean success = false;
						try {
							out = mActivity.getContentResolver().openOutputStream(Uri.fromFile(futureFile));
							// JPEG quality 70. A false return is turned into an exception so it is
							// reported like the other failures.
							success = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
							if (!success) throw new Exception("!destBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						} catch (NullPointerException e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						} catch (Exception e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						} finally {
							if (out != null) {
								out.close();
							}
							// Runs whether the copy succeeded or not, freeing the decoded
							// original.
							bitmap.recycle();
						}
					}
				}
			}

			String absolutePath = picture.getPath();

			Point gpsPoint = new Point(0, 0);
			double altitude = 0;
			try {
				// Without a readable location the whole import is abandoned.
				NLocationManager nlocationmanager = NLocationManager.getInstance();
				gpsPoint = nlocationmanager.getLastGpsPoint();
				altitude = nlocationmanager.getLastGpsPointAltitude();
			} catch (Exception e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			}
			int x = gpsPoint.x;
			int y = gpsPoint.y;

			// Se da gps non ricevo nulla, ma ho una x ed y della mappa allora uso quelle
			if (gpsPoint.equals(0, 0)) {
				if ((mSavedLastX != 10000) && (mSavedLastY != 10000)) {
					x = mSavedLastX;
					y = mSavedLastY;
				}
			}

			File f;
			try {
				f = new File(absolutePath);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			}

			// Drops ".jpg" from the name. For example, /photos/123.jpg gives the base /photos/123
			// and the small copy /photos/123_small.jpg. Every ".jpg" in the name is removed, not
			// only a trailing one.
			String pathToSave = new File(f.getParentFile().getAbsolutePath(), f.getName().replace(".jpg", "")).getAbsolutePath();
			String pathSmall = pathToSave + "_small.jpg";

			// bitmap factory
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Reads only the dimensions into opt.outWidth and opt.outHeight, without allocating
			// pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(absolutePath, opt);

			boolean isExifInterfaceAvailable = true;
			try {
				// Any Throwable, including a missing class, turns rotation handling off rather
				// than failing the import.
				CommonBase.ExifInterfaceWrapper.checkAvailable();
			} catch (Throwable t) {
				isExifInterfaceAvailable = false;
				t.printStackTrace();
			}

			int rotate = 0;
			if (isExifInterfaceAvailable) {
				CommonBase.ExifInterfaceWrapper exif = null;
				try {
					exif = new CommonBase.ExifInterfaceWrapper(absolutePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (exif != null) {
					int orientation = exif.getAttributeInt("Orientation", 0);

					// Standard EXIF orientation codes: 6 turns the image by 90, 8 by 270 and 3 by
					// 180. Any other value leaves rotate at 0.
					switch (orientation) {
					case 6:
						rotate = 90;
						break;
					case 8:
						rotate = 270;
						break;
					case 3:
						rotate = 180;
						break;
					}
				}
			}

			Bitmap srcBitmap;
			File outFile;
			try {
				outFile = new File(pathSmall);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			}

			boolean resize = false;
			int newW = 0;
			int newH = 0;
			// The longer side is brought down to 840. For example, 4000x3000 gives scale 4.76,
			// newH 630 and inSampleSize 4, so the decode yields 1000x750. An image no larger than
			// 840 on its long side is decoded as is.
			if (opt.outWidth > opt.outHeight) {
				newW = 840;
				float scale = (float) opt.outWidth / newW;
				if (scale > 1.0f) {
					newH = (int) (opt.outHeight / scale);
					resize = true;
					opt = new BitmapFactory.Options();
					opt.inInputShareable = true;
					opt.inPurgeable = true;
					opt.inSampleSize = (int)scale;
					srcBitmap = BitmapFactory.decodeFile(absolutePath, opt);
				} else {
					srcBitmap = BitmapFactory.decodeFile(absolutePath);
				}
			} else {
				newH = 840;
				float scale = (float) opt.outHeight / newH;
				// On the portrait branch a scale of exactly 1.0 still takes the resize path,
				// unlike the landscape branch.
				if (scale < 1.0f) {
					srcBitmap = BitmapFactory.decodeFile(absolutePath);
				} else {
					newW = (int) (opt.outWidth / scale);
					resize = true;
					opt = new BitmapFactory.Options();
					opt.inInputShareable = true;
					opt.inPurgeable = true;
					opt.inSampleSize = (int)scale;
					srcBitmap = BitmapFactory.decodeFile(absolutePath, opt);
				}
			}

			boolean rotatePhoto = rotate != 0;
			Bitmap destBitmap;
			if (rotatePhoto || resize) {
				Matrix matrix = new Matrix();
				if (resize) {
					// opt now holds the sampled decode's size. In the 4000x3000 example that is
					// 840/1000 by 630/750, or 0.84 each way, giving 840x630.
					float scaleWidth = (float) newW / opt.outWidth;
					float scaleHeight = (float) newH / opt.outHeight;
					matrix.postScale(scaleWidth, scaleHeight);
				}
				if (rotatePhoto) {
					matrix.postRotate(rotate);
				}
				try {
					// Applies the matrix to the whole decoded bitmap. Without a resize, opt still
					// carries the full bounds from the first pass, which match the plain decode.
					destBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, opt.outWidth, opt.outHeight, matrix, true);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
					return null;
				}
			} else {
				destBitmap = srcBitmap;
			}

			boolean success = false;
			OutputStream outStream = null;
			try {
				outStream = mActivity.getContentResolver().openOutputStream(Uri.fromFile(outFile));
				success = destBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
				if (!success) throw new Exception("!destBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			} finally {
				if (outStream != null) {
					outStream.close();
				}
				try {
					if (destBitmap != null)
						destBitmap.recycle();
					if (srcBitmap != null)
						srcBitmap.recycle();
					// Requests a collection after freeing the large bitmaps.
					Runtime.getRuntime().gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The GeoPhoto keeps the base path without extension, plus the fix or map coordinates
			// and altitude chosen above.
			toReturn = new GeoPhoto(x, y, altitude, -1, R.drawable.camera_black_,
					Utils.getFirstNameForKind(1, mActivity.getApplicationContext()),
					Long.toString(new Date().getTime()),
					pathToSave, mActivity.getString(R.string.add_descr_here));

			// The record is written before the gallery insert, so a gallery failure still leaves
			// it stored but returns null.
			toReturn.commitOnDb(mActivity.getApplicationContext());

			MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), pathSmall, null, null);

		} catch (Exception e) {
			e.printStackTrace();
			utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
			return null;
		}
		return toReturn;
	}

	/* Convert speed values */
	public static double convertSpeedValue(double speedValue, int speedUnit) {
		// Input is taken in m/s. Unit 1 gives km/h, 2 knots and 3 mph. Any other unit returns -1.
		double result = -1;

		switch (speedUnit) {
		case 1:
			// To Km/Hour
			result = speedValue * 3.6;
			break;
		case 2:
			// To nautical mile/hour
			result = speedValue * 1.9435611405359934;		
			break;
		case 3:
			// To Miles/hour
			result = speedValue * 2.237408231974978;
			break;
		}
		return result;
	}

	/* Convert altitude values */
	public static double convertAltitudeValue(double altitudeValue, int altitudeUnit) {
		// Unit 3 converts metres to feet and 1 keeps metres. Any other code, including 2, returns
		// -1.
		double result = -1;
		switch (altitudeUnit) {
		case 3:
			// To feet
			result = altitudeValue *  3.280839895;
			break;
		case 1:
			// Already in meters
			result = altitudeValue;
			break;
		}
		return result;
	}

	/**
	 * Returns one or two points between point0 and point1, followed by point1, for drawing a
	 * smoother line. For example, (0,0) to (10,10) gives m=0.5, q=0 and deltaX=3, producing
	 * (3,1.5), (7,8.5) and (10,10).
	 */
	public static Vector<Pair<Long, Double>> calculateSmoothingPointsBetweenPoint(
			Pair<Long, Double> point0, Pair<Long, Double> point1) {
		long x0 = point0.first;
		long x1 = point1.first;
		double y0 = point0.second;
		double y1 = point1.second;

		Pair<Long, Double> x = null;
		Pair<Long, Double> y = null;
		Vector<Pair<Long, Double>> seq = new Vector<>();

		// calcolo i punti 30% a sx e 30% a dx: x1-x0; y1-y0
		if (x1 < x0) {
			// A pair that runs backwards in x gets no intermediate points.
			seq.add(point1);
		} else {
			double x1_x0 = x1 - x0;
			double y1_y0 = y1 - y0;

			double m = 0.0;
			if (x1_x0 != 0) {
				// Half the segment's slope, so the inserted points sit below a straight line on a
				// rise and above it on a fall.
				m = (y1_y0 / x1_x0) / 2.0;
			}
			double q = y0 - m * x0;

			double percent = 0.3;
			double deltaX = x1_x0 * percent;

			// A flat segment gets no intermediate points, only point1.
			if (Math.abs(y1_y0) > 0.0) {
				double tx = x0 + deltaX;
				// Both start as the x value; ty then becomes m*(x0+deltaX)+q on the halved-slope
				// line through point0.
				double ty = x0 + deltaX;
				ty *= m;

				ty += q;
				x = new Pair<>((long)tx, ty);

				tx = x1 - deltaX;
				// The second point lies on the halved-slope line through point1, deltaX before x1.
				ty = -m * deltaX;

				ty += y1;

				y = new Pair<>((long)tx, ty);
			}

			if (x != null) {
				seq.add(x);
			}
			if (y != null) {
				seq.add(y);
			}

			// point0 is never returned, so consecutive calls can be chained without duplicating
			// points.
			seq.add(point1);
		}

		return seq;
	}

	public static Dialog createSkiTrackSpeedDialog(Activity activity) {

		// The four checkboxes below act as a radio group. The chosen tag, 0 to 3, is stored in
		// settings.consoleDisplayedSpeed and selects the console speed title.
		Dialog myBaloon = Utils.createDialog(activity, R.layout.skitrackroundedspeed);




		/**
		 * Create the list of CheckBoxes (radioButtons)
		 */
		final CheckBox maxSpeedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_max);
		// Tags are the keys stored in settings and switched on in the listener.
		maxSpeedCheckbox.setTag(0);
		final CheckBox lastSpeedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_last);
		lastSpeedCheckbox.setTag(1);
		final CheckBox avgSpeedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_avg);
		avgSpeedCheckbox.setTag(2);
		final CheckBox speedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_now);
		speedCheckbox.setTag(3);


		/**
		 * Add the list to manage the check event
		 */
		final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
		checkboxes.add(maxSpeedCheckbox);
		checkboxes.add(lastSpeedCheckbox);
		checkboxes.add(speedCheckbox);
		checkboxes.add(avgSpeedCheckbox);



		/**
		 * The listener for the CheckBoxes
		 */


		final SettingsData settings = SettingsData.getInstance(activity);


		CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

				if (isChecked) {

					// Unchecking the others fires this listener again with isChecked false. One
					// box is still checked then, so nothing is re-checked.
					for (CheckBox myCheckbox : checkboxes) {
						if (myCheckbox != buttonView) {
							myCheckbox.setChecked(false);
						}
					}

					int key = (Integer)buttonView.getTag();
					settings.consoleDisplayedSpeed = key;

					// The title lives in the activity's layout, not in the dialog.
					TextView title = (TextView)activity.findViewById(R.id.track_console_speed_title);
					switch (key) {
					case 0:
						title.setText(R.string.max_speed_ski);
						break;
					case 1:
						title.setText(R.string.ski_last_speed);
						break;
					case 2:
						title.setText(R.string.ski_avg_speed);
						break;
					case 3:
						title.setText(R.string.speed);
						break;
					default:
						break;
					}

				} else {
					// Stops the user from clearing the last checked box by re-checking it.
					if (!Utils.isAtLeastOneCheckboxChecked(checkboxes)) {
						buttonView.setChecked(true);
					}
				}
				try {
					// Forces a location update so the console redraws with the chosen speed.
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch (IllegalStateException e) {
					// The NLocationmanager is not yet running.
				}

			}
		};





		/**
		 * Registration of listeners and initialization of values
		 */
		for (CheckBox myCheckbox : checkboxes) {
			// The listener is attached before the initial state is set, so any box whose state
			// changes here already runs it. A stored value outside 0 to 3 leaves every box
			// unchecked.
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = (Integer)myCheckbox.getTag();
			myCheckbox.setChecked(key == settings.consoleDisplayedSpeed);
		}



		// RETURN
		return myBaloon;
	}

	private static boolean isAtLeastOneCheckboxChecked(
			List<CheckBox> checkboxes) {
		for (CheckBox checkbox : checkboxes) {
			if (checkbox.isChecked()) {
				return true;
			}
		}
		return false;
	}

	public static Dialog createSkiTrackRunsDialog(Context context) {

		// Only the layout differs from the speed dialog; no views are wired here.
		Dialog myBaloon = createDialog(context, R.layout.skitrackroundedruns);
		return myBaloon;
	}

	/**
	 * Builds a cancelable dialog around the given layout with a transparent window background.
	 */
	private static Dialog createDialog(Context context, int layout_id) {
		Dialog dialog = new Dialog(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Any finger release that reaches the dialog closes it, as well as the back key.
				if(event.getAction() == MotionEvent.ACTION_UP){

					dismiss();
					return true;
				}
				return false;
			}

		};
		// Clears the default window background so only the inflated layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));


		LayoutInflater baloonInflater = dialog.getLayoutInflater();
		View v = baloonInflater.inflate(layout_id, null);
		dialog.setContentView(v);
		dialog.setCancelable(true);
		return dialog;
	}
}
