package it.brinotor.myinfo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;

/**
 * Missing class, written from its callers: the stored list of "my info" locations, kept in a file
 * of the app's private files. Each location's resort (transient in the descriptor) is stored beside it.
 */
public abstract class MyInfosManager {

	private static final String TAG = "MyInfosManager";

	protected final Context context;
	private Vector<MyInfoDescriptor> items;

	protected MyInfosManager(Context context) {
		this.context = context;
		items = load();
	}

	/** File name of the stored list. */
	protected abstract String getFileName();

	/** Prefix of the default location names. */
	protected abstract String getDefaultNamePrefix();

	public Vector<MyInfoDescriptor> getItems() {
		return items;
	}

	public int getLocationSize() {
		return items.size();
	}

	public MyInfoDescriptor getLocationAtIndex(int index) {
		return items.elementAt(index);
	}

	public MyInfoDescriptor getLastLocation() {
		return items.isEmpty() ? null : items.lastElement();
	}

	/** Adds a location and stores the list. */
	public void addItem(MyInfoDescriptor descriptor) {
		items.add(descriptor);
		save();
	}

	/** The first "prefix N" name (N from 1) that no stored location uses. */
	public String findName() {
		String prefix = getDefaultNamePrefix();
		for (int n = 1; ; n++) {
			String candidate = prefix + " " + n;
			boolean used = false;
			for (MyInfoDescriptor d : items)
				if (candidate.equals(d.getName()))
					used = true;
			if (!used)
				return candidate;
		}
	}

	/** Stores the list, with the descriptors' current state. */
	public void save() {
		Vector<NaviItemAppSkiResort> resorts = new Vector<NaviItemAppSkiResort>();
		for (MyInfoDescriptor d : items) {
			resorts.add(d.getResort());
			d.forceUnchanged();
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile()));
			try {
				out.writeObject(items);
				out.writeObject(resorts);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot save " + getFile(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private Vector<MyInfoDescriptor> load() {
		File f = getFile();
		if (f.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(f);
				try {
					ObjectInputStream in = new ObjectInputStream(fileIn);
					Vector<MyInfoDescriptor> loaded = (Vector<MyInfoDescriptor>) in.readObject();
					Vector<NaviItemAppSkiResort> resorts = (Vector<NaviItemAppSkiResort>) in.readObject();
					for (int i = 0; i < loaded.size() && i < resorts.size(); i++)
						loaded.elementAt(i).setCurrentResort(resorts.elementAt(i));
					return loaded;
				} finally {
					fileIn.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot load " + f, e);
			}
		}
		return new Vector<MyInfoDescriptor>();
	}

	private File getFile() {
		return new File(context.getFilesDir(), getFileName());
	}
}
