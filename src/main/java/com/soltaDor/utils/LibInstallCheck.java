/*
 * Runs once in the background to make sure every native library packed in the APK exists on disk.
 * A library counts as present if it is in the installed native-library directory or already copied
 * into a private cache directory. A version file in that cache directory records the app version
 * code the cache was built for. When the version changes, the cache is emptied before the APK is
 * scanned, so libraries copied for an older build are not reused. `loadLibrary` is a separate
 * wrapper that logs load failures instead of throwing them.
 */
package com.soltaDor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibInstallCheck {
    /**
     * Any Throwable from `System.loadLibrary`, including `UnsatisfiedLinkError`, is printed and
     * swallowed, so callers cannot tell whether the load succeeded.
     */
    public static void loadLibrary(String libName) {
    	try{
    		System.loadLibrary(libName);
    	}catch(Throwable e){
    		e.printStackTrace();
    	}
    }
    private static final String CACHE_LIB_DIR = "cache_lib";
    private static final String VERSION_FILE = "version";
    /**
     * Returns -1 when the version file is missing or unreadable, so the first run after install
     * never matches a real version code.
     */
    private static int getVersionCode(File cache_lib_dir){
    	File version_file = new File(cache_lib_dir,VERSION_FILE);
    	int ver = -1;
    	ObjectInputStream in = null;
    	try {
			in = new ObjectInputStream(new FileInputStream(version_file));
			ver = in.readInt();
		}catch (Exception e) {
					} finally{
						if( in != null) {
							try {
								in.close();
							} catch (IOException e) {
							}
						}
					}
				return ver;
		}
	
		/**
		 * Write errors are ignored; the only effect is that the next `check` sees a mismatch and
		 * clears and refills the cache again.
		 */
		private static void setVersionCode(File cache_lib_dir, int ver){
			File version_file = new File(cache_lib_dir,VERSION_FILE);
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new FileOutputStream(version_file));
				out.writeInt(ver);
			}catch (Exception e) {
			} finally{
				if( out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
	}

    /**
     * Work runs on a new thread because opening and copying from the APK is blocking file I/O.
     * Failures are only printed, and the caller gets no completion signal.
     */
    public static void check(final Context context){
    	new Thread(new Runnable() {
			@Override
			public void run() {
					PackageInfo pi;
					ZipFile  zfile = null;
					try {
						ApplicationInfo ai = context.getApplicationInfo();
						// delete older files when app was updated 
						File cache_lib_dir = context.getDir(CACHE_LIB_DIR, 0);
						int old_ver = getVersionCode(cache_lib_dir);
						pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
				        // The cache is wiped only when the stored version differs from the
				        // installed one. For example, a stored 41 against an installed 42 deletes
				        // every cached file.
				        if( old_ver != pi.versionCode ) {
				        	File files[] = cache_lib_dir.listFiles();
				            for(int i=0; i<files.length; i++){
				            	files[i].delete();
				            } 
				        }
				        String lib_dir = ai.nativeLibraryDir;
				    	String apk_name = ai.publicSourceDir;
				    	
			            zfile = new ZipFile(apk_name);
			            Enumeration<? extends ZipEntry> zlist = zfile.entries();
			            while (zlist.hasMoreElements()) {
			                ZipEntry ze = zlist.nextElement();
			                String ze_name = ze.getName();
			                // The prefix check also matches ABI folders whose names start with
			                // "armeabi", such as "lib/armeabi-v7a". Only the file name after the
			                // last slash is kept, so the first entry seen under a given name is
			                // the one copied.
			                if( !ze.isDirectory() && ze_name.startsWith("lib/armeabi") ){
			                	String lib_name = ze_name.substring(ze_name.lastIndexOf("/") + 1);			                	
			            		File lib = new File(lib_dir, lib_name);

			            		// check whether library existes in cache dir;
			            		File cache_lib = new File(cache_lib_dir, lib_name);
			            		boolean lib_exists = lib.exists() || cache_lib.exists();
			            		if ( !lib_exists) {

				                	// copy to library to cache dir
				                	InputStream in = zfile.getInputStream(ze);
				    	            FileOutputStream out =  new FileOutputStream(cache_lib);
				    	            try {
					    	            byte bytes[] = new byte[1024];
					    	            int count;
					    	            while((count=in.read(bytes)) != -1) 
					    	            	out.write(bytes,0,count);		                	
				    	            } finally {
				    	            	in.close();
				    	            	out.close();
				    	            }

				    	            // Only the owner is given execute permission.
				    	            cache_lib.setExecutable(true, true);
				            	}
			                }
			            }

				        // The version is recorded only after the scan completes. If an exception
				        // aborts the scan, the version is not updated, so the next run redoes the
				        // work.
				        setVersionCode(cache_lib_dir, pi.versionCode);
					} catch (Exception e) {
						e.printStackTrace();
					}finally {
						if( zfile != null) {
							try {
								zfile.close();
							} catch (IOException e) {
							}
						}							    	            }
			}
		}).start();
    }
}
