/*
 * Provides file-system helpers for downloads: it finds writable storage roots, creates directories
 * and files, copies an InputStream to disk, computes CRC32 and SHA-1 of files, measures free and
 * total space, deletes trees, and formats byte counts for display. Callers such as the list
 * adapter share one lazily created instance. getWritePaths builds on getMounts, which runs a shell
 * listing of /mnt. write2SDFromInput calls createSDDir before createFileInSDCard, so the parent
 * directory exists before the file is made. Most methods catch failures and return null or 0
 * instead of throwing.
 */
package com.brimevio.gjwprogrammanager;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.CRC32;

public class FileUtils {

	private String SDCardRoot; 
	private static FileUtils instance;
	
	/**
	 * Creates the shared instance on the first call, and every later call returns that same
	 * object.
	 */
	public static FileUtils Intance(){
		if(instance == null)
			instance = new FileUtils();
		return instance;
	}
	
	public FileUtils(){
		SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath(); 
	}
	
	/**
	 * Reads the whole output of the listing in 1024-byte chunks, then turns each line into a path
	 * with a trailing slash. For example, the line sdcard1 becomes /mnt/sdcard1/. Any exception
	 * returns null, which getWritePaths treats as no mounts.
	 */
	public String[] getMounts() {
        try {
            StringBuffer result = new StringBuffer();
            //加载linux命令
            Process pro = Runtime.getRuntime().exec("ls /mnt/");
            //获取返回结果
            InputStream inputstream = pro.getInputStream();
            byte[] re = new byte[1024];
            int len;
            len = inputstream.read(re);
            while (len != -1) {
                // A single read may return only part of the output, so chunks are appended until
                // read reports end of stream with -1.
                result = result.append(new String(re, 0, len));
                len = inputstream.read(re);
            }
            pro.destroy();

            //对字符串进行处理
            String ss = result.substring(0);
            // String.split drops trailing empty strings, so the final newline of the listing adds
            // no empty entry.
            String str[] = ss.split("\n");
            for (int i = 0; i < str.length; i++) {
            	str[i] = "/mnt/" + str[i] + "/";
            }
            return str;


        } catch (Exception e) {
            return null;
        }
    }
	
	/**
	 * 在SD卡上创建文件
	 * @throws IOException
	 */
	public File createFileInSDCard(String fileName, String path)throws IOException{
		// createNewFile leaves an existing file untouched and returns false, and that result is
		// ignored. The same File is returned either way, and write2SDFromInput then overwrites its
		// contents through FileOutputStream.
		File file = new File(path+File.separator+fileName);
		file.createNewFile(); 
		return file;
	}
	/***
	 * 在SD卡上创建目录
	 */
	public File createSDDir(String dir){
		// mkdirs creates any missing parents. Its result is ignored, so an existing directory is
		// fine.
		File dirFile = new File(dir + File.separator); 
		dirFile.mkdirs();
		return dirFile;
	}
	/***
	 * 判断SD卡上的文件夹是否存在
	 */
	public boolean isFileExist(String fileNameString,String path){
		File file = new File(path+File.separator+fileNameString);
		return file.exists(); 
	}
	/**
	 * 得到文件的大小
	 */
	public long getFileSize(String fileNameString, String path){
		// File.length gives 0 for a missing file, so an absent file reports size 0.
		File file = new File(path+File.separator+fileNameString);
		Long size = file.length();
		if(size==null){
			size = 0l;
		}
		return size;
	}
	public long getFileTime(String fileNameString, String path){
		// lastModified gives milliseconds since the epoch, or 0 when the file does not exist.
		File file = new File(path+File.separator+fileNameString);
		Long size = file.lastModified();
		if(size==null){
			size = 0l;
		}
		return size;
	}
	
	@SuppressLint("NewApi")
	public long getAvalidateSize(String path) {
		File f = new File(path);
		StatFs stat = new StatFs(f.getPath());
		long size = 0;
		Log.d("DownFileActivity", "current version:"+Build.VERSION.SDK_INT+ "   need version:"+Build.VERSION_CODES.JELLY_BEAN_MR2);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            @SuppressWarnings("deprecation")
            int blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation")
            int availableBlocks = stat.getAvailableBlocks();
            // blockSize is widened to long before multiplying. For example, 4096 × 1,000,000
            // blocks is about 4.1e9, which would overflow int.
            size = (long)blockSize * availableBlocks;
        } else {
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            size = availableBlocks * blockSize;
        }
		return size;
	}

	@SuppressLint("NewApi")
	public long getAllSize(String path) {
		File f = new File(path);
		StatFs stat = new StatFs(f.getPath());
		long size = 0;
		Log.d("DownFileActivity", "current version:"+Build.VERSION.SDK_INT + "   need version:"+Build.VERSION_CODES.JELLY_BEAN_MR2);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            @SuppressWarnings("deprecation")
            int blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation")
            int blocks = stat.getBlockCount();
            size = (long)blockSize * blocks;
        } else {
            long blockSize = stat.getBlockSizeLong();
            long blocks = stat.getBlockCountLong();
            size = blocks * blockSize;
        }
		return size;
	}
	
	/**
	 * Streams the file through CRC32 in chunks and returns the 32-bit value as a non-negative
	 * long. Any open or read failure returns 0.
	 */
	public long crc32File(String path) {
		CRC32 crc = new CRC32();
		File file = new File(path);
		try {
			FileInputStream in = new FileInputStream(file);
		    byte[] buffer = new byte[1024*1024*10];  
		    int len;  
		    while ((len = in.read(buffer)) > 0) { 
		        //该方法可以不断调用  
		        crc.update(buffer, 0, len);  
		    } 
		    in.close();
		    return crc.getValue();
		} catch (Exception e) {
		}
		
		return 0;
		
	}
	
	/**
	 * Streams the file through SHA-1 and returns the 20-byte digest, or null if the file can't be
	 * opened or read.
	 */
	public byte[] hashFile(String path) {
		byte[] hash = null;
		File file = new File(path);
		try {
			FileInputStream in = new FileInputStream(file);
			MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
		    byte[] buffer = new byte[1024*1024*10];  
		    int len;  
		    while ((len = in.read(buffer)) > 0) { 
		        //该方法可以不断调用  
		        messagedigest.update(buffer, 0, len);  
		    } 
		    in.close();
		    hash = messagedigest.digest();
		} catch (Exception e) {
		}
		
		return hash;
		
	}
	
	/***
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File write2SDFromInput(String path,String fileNameString,InputStream input){
		File file = null;
		OutputStream output = null;
		 /***
		  * 创建文件夹
		  */
		try{
			createSDDir(path); 
			file = createFileInSDCard(fileNameString, path); 
			output = new FileOutputStream(file); 
		    byte buffer [] = new byte[4 * 1024]; 
		    int temp;
			while((temp = input.read(buffer))!=-1){
				output.write(buffer, 0, temp); 
			}
            output.flush(); 
		}
		catch(IOException e){
			e.printStackTrace(); 
			file = null;
		}
		finally{
			// Closing is in finally so that output is closed after either success or failure.
			// Errors from close are only printed.
			try{
				output.close(); 
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return file;
	}
	
	/**
	 * Returns the primary external storage root first. It then adds each /mnt entry that is a
	 * writable directory and passes a real write probe, skipping any path already in the list.
	 */
	public String[] getWritePaths() {
		ArrayList<String> result = new ArrayList<String>();
		File sdCardFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        result.add(sdCardFile.getAbsolutePath());

		Log.e("DownFileActivity", "sdCardFile.getAbsolutePath():"+sdCardFile.getAbsolutePath());
		
        
        String devMounts[] = getMounts();
        if (devMounts == null)
        	devMounts = new String[0];
        for (String devMount : devMounts) {
        	  File file = new File(devMount);
        	  Log.e("DownFileActivity", "devMount:"+devMount +"  "+file.isDirectory() + "  " + file.canWrite());
              if (file.isDirectory() && file.canWrite()) {
            	  String path = file.getAbsolutePath();
            		
            	  // The timestamp makes the probe directory name unique to the second, so it is
            	  // unlikely to collide with an existing entry.
            	  String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
            	  Log.e("DownFileActivity", "path:"+path+"   test_" + timeStamp);
            	  // Create a test file in the card to ensure we can write it
            	  File testFile = new File(path, "test_" + timeStamp);
            	  // A successful mkdirs shows that the directory actually accepts writes, which
            	  // canWrite alone does not establish. The probe is deleted right away.
            	  if (testFile.mkdirs()) {
            		  testFile.delete();
          			Boolean has = false;
          			Log.e("DownFileActivity", "canWrite--:"+file.canWrite());
          			// getAbsolutePath drops the trailing slash added by getMounts. For example,
          			// /mnt/sdcard/ compares as /mnt/sdcard, so a mount equal to the external root
          			// is not added twice.
          			for (String o : result) {
    				    if (o.equals(file.getAbsolutePath())) {
    				    	has = true;
    			          break;
    				    }
    				}
          			if(has != true) {
              			result.add(file.getAbsolutePath());
          			}
            	  }
              }
        }
        String[] res = new String[result.size()];
        result.toArray(res);
        
        return res;
	}
	
	public void DeleteFiles(String path) {
		File file = new File(path);
		DeleteFile(file);
	}
	/**
	 * Deletes depth-first, children before their directory, because a directory must be empty
	 * before it can be deleted. If listFiles returns null or an empty array, the directory delete
	 * is attempted at once. A path that does not exist is ignored.
	 */
	public void DeleteFile(File file){
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				 File[] childFile = file.listFiles();
	                if (childFile == null || childFile.length == 0) {
	                	file.delete();
	                    return;
	                }

	                for (File f : childFile) {
	                	DeleteFile(f);
	                }
	                file.delete();
			}
		}
	}
	
	/**
	 * Picks a unit from the number of decimal digits and scales by 1000, not 1024. For example,
	 * 999 gives "999byte ", 1500 gives "1.50K ", and 1234567 has 7 digits and gives "1.23M ".
	 */
	public String toRightShow(long size){
		String showstr = ""+size;
		int length = showstr.length();
		float temp = (float)size;
		DecimalFormat fnum = new DecimalFormat(".00");
		String strdf = null;
		if(length < 4){
			strdf = showstr+"byte ";
		}else if(length < 7){
			strdf = fnum.format(temp/1000)+"K ";
		}else{
			strdf = fnum.format(temp/1000000)+"M ";
		}
		return strdf;
	}
}
