/*
 * Static file helpers for the log code: copyFile duplicates one file through NIO channels,
 * getLocalSendDir names a "sendlog" folder under the app's internal files directory, makeZipFile
 * packs a list of files into one archive under caller-given entry names, and
 * removeDirectoryAndFile deletes a directory's direct files and then the directory. The methods
 * share no state and can be called in any order. Failures are logged or swallowed rather than
 * thrown, except for the null check in getLocalSendDir.
 */
package com.android.alog;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Util
 * (UtilFile)
 */
class UtilFile {
	
	static private final String TAG = "UtilFile";
		
	/**
	 * copyFile
	 * @param src String
	 * @param dist String
	 */
	static void copyFile(String src, String dist) {
		DebugLog.debugLog(TAG, "start - copyFile");
		// Any open or transfer failure is caught by the outer handlers, so the method returns
		// normally whether or not dist was written.
		try{  
			FileInputStream fis = new FileInputStream(src);  
			FileChannel srcChannel = fis.getChannel();  
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(dist);
			} catch (FileNotFoundException e) {
				// The source stream is already open here, so it is closed before the exception is
				// passed on to the outer handler.
				fis.close();
				throw e;
			}
			FileChannel destChannel = fos.getChannel();  
			try {  
				// Copies from position 0 over the whole current size of the source in a single
				// transferTo call.
				srcChannel.transferTo(0, srcChannel.size(), destChannel);  
			} finally {  
				// Closing in finally releases both files even when the transfer throws.
				fis.close();  
				srcChannel.close();  
				fos.close();  
				destChannel.close();  
			}  
		}catch(FileNotFoundException e){
		}catch(IOException e){
		}
		DebugLog.debugLog(TAG, "end - copyFile");  
	}
	
	/**
	 * getLocalSendDir
	 * @param context Context
	 * @return String
	 */
	public static String getLocalSendDir(Context context) {
		if( context == null ) {
			throw new IllegalArgumentException("bad argument");
		}
		// The directory is only named here, not created: a files directory of /x/files gives
		// /x/files/sendlog.
		return context.getFilesDir().getPath() + "/sendlog";
	}
	
	/**
	 * makeZipFile
	 * @param context Context
	 * @param compFiles String[]
	 * @param zipFileNames String[]
	 * @param fileName String
	 * @param outDir String
	 * @return String path of the created zip file, or null on failure
	 */
	public static String makeZipFile(Context context, String[] compFiles, String[] zipFileNames, String fileName, String outDir) {
		DebugLog.debugLog(TAG, "start - makeZipFile(Context, String[], String[], String");

		if (context == null || compFiles == null || zipFileNames == null || fileName == null || fileName.equals("") ) {
			DebugLog.errorLog(TAG, "makeZipFile : bad argument1");
			return null;
		}

		if( compFiles.length != zipFileNames.length ) {
			DebugLog.errorLog(TAG, "makeZipFile : bad argument2");
			return null;
		}

		// The loop below reads these shallow copies, so source path i stays paired with entry name
		// i even if the caller changes its arrays during zipping.
		String[] loc_compFiles = new String[compFiles.length];
		String[] loc_zipFileNames = new String[zipFileNames.length];
		for(int i = 0, j = compFiles.length; i < j; i++) {
			loc_compFiles[i] = compFiles[i];
			loc_zipFileNames[i] = zipFileNames[i];
		}

		// Slots are filled one by one as each input is opened, so the finally block closes only
		// the streams that were actually opened.
		BufferedInputStream[] origin = new BufferedInputStream[compFiles.length];
		ZipOutputStream out = null;
		String zipFileName = outDir + "/" + fileName;
		// Data moves in 1024-byte chunks: a 2500-byte file is written as 1024, 1024 and 452 bytes.
		byte[] data = new byte[1024];

		try {
			FileOutputStream dest = new FileOutputStream(zipFileName);
			out = new ZipOutputStream(dest);
		} catch(FileNotFoundException e) {
			DebugLog.errorLog(TAG, "FileNotFoundException1",e);
			DebugLog.debugLog(TAG, "end1 - makeZipFile(Context, String[], String[], String");
			return null;
		}

		try {
			int read = 0; 
			for(int i = 0, j = loc_compFiles.length; i < j; i++){
				String tmpFiles = loc_compFiles[i];
				String tmpZip = loc_zipFileNames[i];
				// A missing input throws FileNotFoundException, which is an IOException, so it
				// ends the whole loop and the method returns null.
				FileInputStream fi = new FileInputStream(tmpFiles);
				origin[i] = new BufferedInputStream(fi);
				ZipEntry entry = new ZipEntry(tmpZip);
				out.putNextEntry(entry);
					
				while ((read = origin[i].read(data, 0, data.length)) != -1) {
				  if( read != -1 ) {
				        out.write(data, 0, read);
				  }
				}
				out.closeEntry();
			}
		} catch(IOException e) {
			DebugLog.errorLog(TAG, "IOException2",e);
			// Null marks the archive as failed for the caller.
			zipFileName = null;
		} finally {
			try {
				for(BufferedInputStream tmpOrigin : origin) {
					if(tmpOrigin != null) {
						tmpOrigin.close();
					}
				}
			} catch (IOException e) {
				DebugLog.errorLog(TAG, "IOException3",e);
			}
			try {
				if(out != null) {
					// Closing the ZipOutputStream finishes the archive and also closes the
					// underlying FileOutputStream.
					out.close();
				}
			} catch (IOException e) {
				DebugLog.errorLog(TAG, "IOException4",e);
			}
		}
		DebugLog.debugLog(TAG, "end - makeZipFile : " + zipFileName);
		return zipFileName; 
	}
	
	/**
	 * removeDirectoryAndFile
	 * @param filePath String
	 */
	public static void removeDirectoryAndFile(String filePath){
		DebugLog.debugLog(TAG, "start - removeDirectoryAndFile(String)");
		if( filePath == null || filePath.equals("") ) {
			return;
		}

		File file = new File(filePath);
		if( file.exists() == false ) {
			DebugLog.debugLog(TAG, "end1 - removeDirectoryAndFile(String)");
			return;
		}
		
		// Only plain files directly inside are deleted and subdirectories are left; a directory
		// that still has entries cannot be deleted, so the delete below then fails.
		if( file.isDirectory() ) {
			File[] children = file.listFiles();
			if( children != null ) {
				for(File tmpFiles : children) {
					if( tmpFiles.isFile() ) {
						if (!tmpFiles.delete() ) {
							DebugLog.debugLog(TAG, "end2 - removeDirectoryAndFile(String) file delete false");
						}
					}
				}
			}
			if (!file.delete()) {
				DebugLog.debugLog(TAG, "end3 - removeDirectoryAndFile(String)");
				return;
			}
		}
		// Also reached when filePath names a plain file, which this method leaves in place.
		DebugLog.debugLog(TAG, "end - removeDirectoryAndFile(String)");
		
	}
	
}
