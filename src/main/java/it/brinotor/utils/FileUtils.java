/*
 * Helpers for files on local storage: emptying a directory, creating a file together with its
 * parent directories, and unpacking zip archives from a file path, an InputStream or an app asset.
 * Both extractFile methods check each entry's resolved target with isInsideDir before writing, and
 * stop at the first entry that falls outside the destination. I/O errors are caught rather than
 * rethrown, so callers learn of failure only through a boolean result or, for the void methods,
 * not at all.
 */
package it.brinotor.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    static final private String TAG = FileUtils.class.getSimpleName();
        
    /**
     * Deletes only the direct children of dir, without recursing, so a non-empty subdirectory
     * stays and its failure is only logged. The result is false only when dir exists but is a
     * plain file; a missing dir and failed deletions still return true.
     */
    static public boolean cleanupDir (File dir) {
        boolean r = true;
        if ( dir.exists()) {
            if (!dir.isDirectory()) {
                Log.e(TAG, "dir is a file:" + dir.getName());
                r = false;
            } else {
                String[] filenames=dir.list();
                for (int i=0; i<filenames.length; i++) {
                    File fm = new File(dir, filenames[i]);  
                    try {
                        if (fm.delete() == false)
                            Log.e(TAG, "cannot delete:" + filenames[i]);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception:" +  e.toString() + " while deleting" + filenames[i]);
                    }
                }
            }
        }
        return r;
    }
    
    static public boolean createDir(File dir) {
        return dir.mkdirs();
    }
    
    static public boolean createFileWithFullPath(File file) {
        if (file.exists()) 
            return false;
        final String fileName = file.getName();
        if (fileName == null)
            throw new IllegalArgumentException(String.format("File name part missing in %s", file.toString()));
        final String parentDirName = file.getParent();
        final File parentDir = new File(parentDirName);
        // An already existing parent makes mkdirs return false, hence the isDirectory check before
        // giving up.
        if (createDir(parentDir) != true && !parentDir.isDirectory())
            return false;
        boolean created = false;
        try {
            created = file.createNewFile();
        } catch (IOException e) {
        }
        return created;
    }

    /**
     * Paths are built by plain concatenation, so destPath must end with a separator, e.g.
     * "/data/maps/" + "tiles.zip". The archive's own folder becomes the base directory that every
     * entry must stay inside.
     */
    static public boolean extractFile(String destPath, String zipName){
        InputStream is = null;
        try {
            is = new FileInputStream(destPath + zipName);
            final File baseDir = new File(destPath + zipName).getAbsoluteFile().getParentFile();
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));          
            ZipEntry mZipEntry = null;
        
            byte[] buffer = new byte[1024];
            while((mZipEntry = zis.getNextEntry()) != null){
                String fileName = mZipEntry.getName(); 
                if (!isInsideDir(baseDir, new File(destPath + fileName))) {
                    throw new IOException("Zip entry outside destination: " + fileName);
                }
                // File entries below get no parent directories created, so their folder must
                // already exist or come earlier in the archive as a directory entry. Otherwise
                // FileOutputStream throws and the method returns false.
                if (mZipEntry.isDirectory()) {
                    File fmd = new File(destPath + fileName);
                    fmd.mkdirs();
                    continue;
                }        
                FileOutputStream fout = new FileOutputStream(destPath + fileName);
                try {
                    int count = 0;
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }        
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }
            
            zis.close();
        } catch(IOException e) {
            Log.d(TAG, "Exception during unzipping " + e);
            return false;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException ignore) {
                    Log.e(TAG, "Exception during unzipping ", ignore);
                }
        }
        return true;
    }
    
    
    /**
     * Entries are resolved under destPath with File(parent, name), and any existing file is
     * deleted before writing. The Context is not used, and errors are only logged.
     */
    static public void extractFile(InputStream in, Context mContext, String destPath) {
		final int BUFFER = 1024;
		File f = new File(destPath);
		ZipInputStream zin = new ZipInputStream(in);

		ZipEntry entry;
		try {
			while((entry = zin.getNextEntry()) != null) {
						
				// directory entries are skipped, only files are written
				File file = new File(f, entry.getName());
				// An escaping entry ends the loop through the catch below; files written before it
				// stay on disk.
				if (!isInsideDir(f, file)) {
					throw new IOException("Zip entry outside destination: " + entry.getName());
				}
				if (!entry.isDirectory()) {
					if (file.exists()) file.delete();
					// Parent folders are made per file, so archives without directory entries
					// still unpack.
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
					try {
						int count;
						byte data[] = new byte[BUFFER];
						while ((count = zin.read(data, 0, BUFFER)) != -1) {
						   dest.write(data, 0, count);
						}
						dest.flush();
					} finally {
						dest.close();
					}
				}
			}
			zin.close();
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.toString());
		} finally {
			try {
				zin.close();
			} catch (IOException ignore) {
			}
		}
	}
    
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps out sibling folders that share a prefix: for dir
        // "/data/maps", "/data/maps2/a" fails the check while "/data/maps/a" passes. Canonical
        // paths already have ".." and symlinks resolved.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Copies the single entry named inFromZipName out of an asset zip into toFilePath, then logs
     * the elapsed milliseconds.
     */
    static public void unzip(Context context, String fromFilePath, String inFromZipName, String toFilePath) {
        long startTime = System.currentTimeMillis();
        File navCk = new File(toFilePath);
        // The target is deleted and recreated empty first, so a missing entry or a failed read
        // leaves an empty file. If the name appears twice, the later copy overwrites the earlier
        // one.
        if (navCk.exists())
            navCk.delete();
        Log.d(TAG, "unzip 1: " + new File(toFilePath).exists());
    	try {
            navCk.createNewFile();
            InputStream inputStream = context.getAssets().open(fromFilePath);
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            try {
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                if (!inFromZipName.equals(ze.getName())) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(navCk);
                try {
                    Log.d(TAG, "unzip 2: " + new File(toFilePath).exists());
                    byte[] buffer    = new byte[1024];
                    int     length     = 0;
                    while((length = zipInputStream.read(buffer))>0) {
                        fout.write(buffer, 0, length);
                    }
                    zipInputStream.closeEntry();
                } finally {
                    fout.close();
                }
            }
            } finally {
                zipInputStream.close();
            }
        } 
        catch(Exception e) {
            e.printStackTrace();
        }
        
        long finishTime = System.currentTimeMillis();
        Log.d(TAG, "unzip time: " + (finishTime - startTime));
    }
}
