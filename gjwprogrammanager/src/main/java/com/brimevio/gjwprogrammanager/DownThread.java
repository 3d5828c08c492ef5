/*
 * Downloads an archive over HTTP on a worker thread, resumes a partial file with a Range request,
 * checks it against an expected CRC32, unpacks it into storage roots and then drives a package
 * uninstall and install through system activities. A caller sets the fields through the setters
 * before start(). run() then moves through the states held in _state, such as "startcon",
 * "startdown", "layout", "success1", "installok" or an error code, and getDownState exposes the
 * current one. Download progress is shared through downsize and _predownsize, and unzip progress
 * through the callback fields. onEvent receives install events from the event bus and wakes the
 * ConditionVariable that the install loops block on.
 */
package com.brimevio.gjwprogrammanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ConditionVariable;
import android.util.Log;

import com.lornetia.eventbus.EventBus;
import com.beldevex.utils.NativeZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class DownThread  extends Thread{
	

	private Context _context;
	private long _crc;
	private int _type;
	/**
	 * Storage roots that are searched for existing installs and cached archives, and that are
	 * measured for free space.
	 */
	private String [] dopaths;
	/**
	 * Expected archive length in bytes; the download counts as complete only when downsize equals
	 * it exactly.
	 */
	private long _size;
	private String orderid;
	private String downUrlString;
	private String sdcardSave;
	private String filename;
	private String appdirname;
	private String apkname;
	private String datadirname;
	private long urlsize;
	private URL httpurl = null ;
	private OutputStream outputStream = null;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private DownService manager;
	private String _state;
	private int nm;
	private long localsize;
	/**
	 * Bytes now in the output file, including any prefix kept from an earlier partial download.
	 */
	private long downsize;
	
	/**
	 * Number of files unpacked so far, as last reported to CallBack during doUnzip.
	 */
	public int getCursize() {
		return _cursize;
	}

	public int getCurTotalsize() {
		return _curtotalsize;
	}
	/**
	 * Records file counts from the native unzip so pollers can read them; hasBreak answers false
	 * on every call.
	 */
	public IDecompressCallback CallBack = new IDecompressCallback() {
		@Override
		public void publishProgress(int curNumberOfFiles,
				int TotalNumberOfFiles, long curBytes, long totalBytes) {
			_cursize = curNumberOfFiles;
			_curtotalsize = TotalNumberOfFiles;
			Log.d("DownFileActivity", "publishProgress: "+_cursize +"   "+_curtotalsize);
		}
		@Override
		public boolean hasBreak() {
			return false;
		}
	};
	/**
	 * Baseline for DOWNSizePer; DOWNSize moves it forward on each call.
	 */
	private long _predownsize;
	
	public DownThread(DownService manager) {
		// Field initializers run before the constructor body, so cv already exists here even
		// though it is declared further down. Closing it makes the next block actually wait.
		cv.close();
		_state= "init";
		nm = 0;
		localsize= 0;
		downsize=0;
		this.manager = manager;
		downUrlString = null;
		sdcardSave = null;
		filename = null;
		// Registers this object so onEvent receives strings posted on the event bus.
		EventBus.getInstatnce().register(this);
	}
	private long _downcrc;
	private String packagename;
	private int _cursize;
	private int _curtotalsize;
	/**
	 * Must be set before run() reaches the install steps, because package lookups and
	 * startActivity use it.
	 */
	public void setContext(Context applicationContext) {
		this._context = applicationContext;
	}
	public void setCRC(Long crc32) {
		this._crc = crc32;
	}
	public Long getCRC() {
		return this._crc;
	}
	public void setType(int type) {
		this._type = type;
	}
	public int getType() {
		return this._type;
	}
	public void setDoPaths(String []paths) {
		this.dopaths = paths;
	}
	public String[] getDoPaths() {
		return dopaths;
	}
	public long getSize() {
		return this._size;
	}
	public void setSize(long size) {
		this._size = size;
	}
	public String getOrderId() {
		return orderid;
	}
	public void setOrderId(String orderid) {
		this.orderid = orderid;
	}
	public String getUrlString() {
		return downUrlString;
	}
	public void setUrlString(String downUrl) {
		downUrlString = downUrl;
	}
	public String getSdcardSave() {
		return sdcardSave;
	}
	public void setSdcardSave(String sdcardSave) {
		this.sdcardSave = sdcardSave;
	}
	public String getPackageName() {
		return packagename;
	}
	public void setPackageName(String packagename) {
		this.packagename = packagename;
	}
	public String getFileName() {
		return filename;
	}
	public void setFileName(String filename) {
		this.filename = filename;
	}
	public String getAppDirName() {
		return appdirname;
	}
	public void setAppDirName(String appdirname) {
		this.appdirname = appdirname;
	}
	public String getApkName() {
		return apkname;
	}
	public void setApkName(String apkname) {
		this.apkname = apkname;
	}
	public String getDataDirName() {
		return datadirname;
	}
	public void setDataDirName(String datadirname) {
		this.datadirname = datadirname;
	}
	public Long URLSize() {
		
		return urlsize;
	}
	public void setPreDownSize(long predownsize) {
		this._predownsize = predownsize;
	}
	/**
	 * Reading the total also resets the baseline. For example, if the first poll returns 4096 and
	 * downsize later reaches 12288, DOWNSizePer reports 8192 until DOWNSize is called again.
	 */
	public Long DOWNSize() {
		_predownsize = downsize;
		return this.downsize;
	}
	public Long DOWNSizePer() {
		return this.downsize-_predownsize;
	}
	/**
	 * Stores the event text for startInstallGJW to compare with "unstall" or "install", then opens
	 * cv to release any waiting block.
	 */
	public void onEvent(String string) {
		installstate = string;
		cv.open();
		Log.d("DownFileActivity", "DownThread-onEvent*************** installstate: "+installstate);
	}
	private String installstate = "";
	private ConditionVariable cv = new ConditionVariable(false);
	public String getDownState() {
		return _state;
	}
	/**
	 * Blocks until the native unzip returns, reporting progress through CallBack.
	 */
	public void doUnzip(String path1, String path2) {
		NativeZipUtils.getInstance().UNZIP(path1, path2, 0, 0, 0, 0, CallBack);
		Log.d("DownFileActivity", "doUnzip_closed from:"+path1+"   to:"+path2);
		
	}
	/**
	 * Returns the roots under which appdirname exists, or null rather than an empty array when
	 * there are none. run() treats null as meaning no existing install.
	 */
	private String[] hasGJW() {
		String [] result = null;
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<Long> times = new ArrayList<Long>();
		
		for(String path:dopaths) {
			Log.d("DownFileActivity", "hasGJW:"+path+"  exit: "+FileUtils.Intance().isFileExist(appdirname, path));
			if(FileUtils.Intance().isFileExist(appdirname,path)) {
				paths.add(path);
				Long curtime = FileUtils.Intance().getFileTime(appdirname,path);
				boolean has = false;
				for(Long time:times) {
					if(time == curtime) {
						has = true;
						break;
					}
				}
				if(has == false) {
					times.add(curtime);
				}
			}
		}
		if(paths.size() != 0) {
			result = new String[paths.size()];
			paths.toArray(result);
		}
		return result;
	}	
	/**
	 * Reads the file in 10 MiB chunks. Any exception, including a missing file, yields 0.
	 */
	public long calculateCrc32(String filepath) {
		CRC32 crc = new CRC32();
		File f=new  File(filepath);
		try {
			FileInputStream fi = new FileInputStream(f);
			byte[] buf = new byte[10*1024*1024];  
			while (true) {
				int length = fi.read(buf);
				if (length <= 0) {
					break;
				}
				crc.update(buf, 0, length);
			}
			try {
				fi.close();
			} catch (Exception e) {
			}
			return crc.getValue();
		} catch (Exception e) {
		}
		return 0;
	}
	// Picks the path with the most free space; it must hold the archive plus a margin.
	private String findDownZipPath() {
		long maxsizepath = 0;
		String avaliablepath = "";
		for(String path:dopaths) {
			long temp = FileUtils.Intance().getAvalidateSize(path);
			Log.d("DownFileActivity", "findDownZipPath:"+path+"  AvalidateSize: "+temp);
			if(temp>maxsizepath) {
				maxsizepath = temp;
				avaliablepath = path;
			}
		}
		// The best root needs more than 50000 bytes beyond the archive size. For example, with
		// _size 1000000 it needs more than 1050000 free. If no root reports positive space, the
		// result is null.
		if(maxsizepath<= (_size+50000)) {
			avaliablepath = null;
		}
		return avaliablepath;
	}
	/**
	 * For each root it tries root/filename and then root/sdcardSave/filename. The first file whose
	 * crc32File value equals _crc is returned, otherwise null.
	 */
	private String hasZip(){
		String result = null;
		for(String path:dopaths){
			Log.d("DownFileActivity", "hasZip   :"+_crc+"   "+filename+"   >>"+FileUtils.Intance().crc32File(path+File.separator+filename)+
					"   >>"+FileUtils.Intance().crc32File(path+File.separator+sdcardSave+File.separator+filename));
			if(FileUtils.Intance().crc32File(path+File.separator+filename)==_crc){
				result = path+File.separator+filename;
				break;
			}
			if(FileUtils.Intance().crc32File(path+File.separator+sdcardSave+File.separator+filename)==_crc){
				result = path+File.separator+sdcardSave+File.separator+filename;
				break;
			}
		}
		return result;
	}
	/**
	 * Builds root/appdirname/apk for every root and keeps the apk with the largest getFileTime.
	 * Returns null if no time exceeds 0.
	 */
	private String getInstallPath(String[] gjwresult) {
		String installpath=null;
		Long time = 0L;
		for(String o:gjwresult) {
			String tpath= o+File.separator+appdirname+File.separator+"apk";
			Long ttime = FileUtils.Intance().getFileTime(apkname, tpath);
			if(time<ttime) {
				installpath = tpath+File.separator+apkname;
				time = ttime;
			}
		}
		return installpath;
	}
	/**
	 * True only if getPackageInfo finds packagename.
	 */
	private Boolean findGJWPackager() {
		PackageManager pm = _context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	private void startDeleteGJW() {
		Intent it = new Intent(Intent.ACTION_DELETE);  
		// Needed because the context can be a non-activity context, and starting an activity from
		// one requires a new task.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri packageURI = Uri.parse("package:"+packagename);  
        it.setData(packageURI);  
        try {
    		_context.startActivity(it);
        }catch(ActivityNotFoundException e) {
        	Log.d("DownFileActivity", "startInstallGJW-_error: "+e);
        }
	}
	private void installGJW(String string) {
		Intent rintent = new Intent();
		rintent.setAction(Intent.ACTION_VIEW);
		// A file Uri with the Android package MIME type asks the system installer to open the apk.
		rintent.setDataAndType(Uri.fromFile(new File(string)),"application/vnd.android.package-archive");
		rintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d("DownFileActivity", "startInstallGJW-_context: "+_context);
		try {
			_context.startActivity(rintent);
		}catch(ActivityNotFoundException e) {
			Log.d("DownFileActivity", "startInstallGJW-_error: "+e);
		}
	} 
	// Uninstalls an existing package first, then installs the newest apk, waiting for install events between attempts.
	private Boolean startInstallGJW(String [] gjwresult) {
		String installpath = getInstallPath(gjwresult);
		Log.d("DownFileActivity", "startInstallGJW: "+installpath);
		if(installpath != null) {
			// hasuninstalled is always true. The first loop therefore runs while the package is
			// present and the second while it is absent.
			Boolean hasuninstalled = true;
			Boolean hasintalled = findGJWPackager();
			int count = 0;
			installstate="";
			// Closing first stops a wake-up left open from an earlier event from letting the first
			// block return at once.
			cv.close();
			while(hasintalled == hasuninstalled) {
				_state="uninstallgjw";
				if(installstate.equals("unstall")) {
					break;
				}
				startDeleteGJW();
				Log.d("DownFileActivity11", "startDeleteGJW-_"+hasintalled);
				// Each attempt waits up to 25 s for an event. The loop ends on an "unstall" event,
				// when the package disappears, or after 12 attempts, since count is tested before
				// it is incremented.
				cv.block(25000);
				Log.d("DownFileActivity11", "startDeleteGJW-_close"+hasintalled);
				if(count > 10) {
					break;
				}
				count ++;
				hasintalled = findGJWPackager();
			}
			count = 0;
			cv.close();
			while(hasintalled != hasuninstalled) {
				_state="installgjw";
				if(installstate.equals("install")) {
					break;
				}
				installGJW(installpath);
				Log.d("DownFileActivity11", "startInatallGJW-_"+hasintalled);
				// Installs get up to 60 s per attempt, with the same 12-attempt cap.
				cv.block(60000);
				Log.d("DownFileActivity11", "startInatallGJW-_close"+hasintalled);
				if(count > 10) {
					break;
				}
				count ++;
				hasintalled = findGJWPackager();
			}
		}else {
			return false;
		}
		// The result only reports that an apk path was found; the outcome of the loops does not
		// change it.
		return true;
	}
	/**
	 * The resources are closed in order inside one try, so an exception stops the remaining
	 * closes.
	 */
	private void closeCon() {
		try {
			if(inputStream!=null) {
				inputStream.close();
			}
			if(connection!=null) {
				connection.disconnect();
			}
			if(outputStream!=null) {
				outputStream.close();
			}

		}catch (Exception e) {
			Log.d("DownFileActivity", ">>closeCon Exception: ");
		}
	}
	// Reconnects and resumes the download from the current file length.
	private void resetCon(String pathString, String[] gjwresult) {
		Log.d("DownFileActivity", "resetCon-pathString : "+pathString);
		File file = new File(pathString);  
		try {  
			_state="startcon";
	        if(httpurl == null) {
	        	httpurl = new URL(downUrlString);  
	        }
	        connection = (HttpURLConnection) httpurl.openConnection();
			connection.setReadTimeout(30000);
			_state="recon";
			Boolean crt = file.createNewFile();
			Log.d("DownFileActivity", "**resetCon --createNewFile: "+crt);
			if(crt.booleanValue() == false){
				long haslen = file.length();
				Log.d("DownFileActivity", "**resetCon  : haslen:"+haslen+"   downsize: "+downsize);
				// A file longer than _size returns without reading, leaving downsize unchanged for
				// the checks in run().
				if(haslen>_size) 
					return;
				_predownsize = haslen;
				downsize = haslen;
	        	// Asks the server for the bytes after those already on disk, and the stream then
	        	// appends to the file.
	        	connection.setRequestProperty("RANGE", "bytes=" + haslen + "-");
				outputStream = new FileOutputStream(file,true);
			}else{
				outputStream = new FileOutputStream(file); 
			}
			inputStream = connection.getInputStream();
			Log.d("DownFileActivity", ">>>: start down");
			byte buf[] = new byte[1024*4];  
			int len = inputStream.read(buf,0,1024*4); 
			_state="startdown";
			while(len!=-1){  
				outputStream.write(buf, 0, len);
				outputStream.flush();
				downsize += len;
				len = inputStream.read(buf); 
			}  
		}catch (IndexOutOfBoundsException e) {
			Log.d("DownFileActivity", "**resetCon IndexOutOfBoundsException: ");
		}catch (SocketTimeoutException e) {
			Log.d("DownFileActivity", "**resetCon SocketTimeoutException: ");
			closeCon();
			// With cv closed this acts as a 2 s pause. The method then calls itself to reconnect
			// from the new file length.
			cv.block(2000);
			resetCon(pathString,gjwresult);
		} catch (FileNotFoundException e) {
			Log.d("DownFileActivity", "**resetCon FileNotFoundException: ");
		} catch (IOException e) {
			Log.d("DownFileActivity", "**resetCon IOException: "+e.getMessage());
		}catch (Exception e) {
			Log.d("DownFileActivity", "**resetCon Exception: "+pathString);
			Log.d("DownFileActivity", "**resetCon Exception: "+e.getMessage());
			_state="error2";
		}
	}
	/**
	 * Removes GJWDataMirror under every root, not only the target of the unzip.
	 */
	private void deleteUpdateMirror() {
		for(String path:dopaths){
			Log.d("DownFileActivity", "deleteUpdateMirror:"+path+File.separator+"GJWDataMirror");
			FileUtils.Intance().DeleteFiles(path+File.separator+"GJWDataMirror");
		}
		
	}
	private void sendMessage(String string) {
		
	}
	@Override
	public void run() {  
		String []gjwresult = hasGJW();
		// Type 1 requires an existing install. A cached archive with the right CRC skips the
		// download and is unpacked into each root/appdirname.
		if(_type==1) {
			if(gjwresult==null) {
				_state = "nogjw";
				return;
			}else {
				String zipresult = hasZip();
				if(zipresult!=null) {
					// Marks the progress as complete so pollers see the whole size without a
					// transfer.
					downsize = _size;
					_predownsize = _size;
					_state="layout";
					for(String o:gjwresult) {
						doUnzip(zipresult,o+File.separator+appdirname);
					}
					_state="success1";
					if(startInstallGJW(gjwresult)) {
						_state = "installok";
					}else {
						_state = "installfail";
					}
					return;
				}
			}
		}else if(_type==2) {
			String zipresult = hasZip();
			if(zipresult!=null) {
				downsize = _size;
				_predownsize = _size;
				_state="layout";
				if(gjwresult==null) {
					String sdcardPath = findDownZipPath();
					if(sdcardPath == null) {
						_state="failunzip"+_type;
						return;
					}else{
						deleteUpdateMirror();
						doUnzip(zipresult,sdcardPath);
					}
				}else {
					for(String o:gjwresult) {
						FileUtils.Intance().DeleteFiles(o+File.separator+appdirname+File.separator+"apk");
						deleteUpdateMirror();
						doUnzip(zipresult,o);
					}
				}
				_state="success2";
				if(startInstallGJW(dopaths)) {
					_state = "installok";
				}else {
					_state = "installfail";
				}
				return;
			}
		}
		// Reached for types 1 and 2 when no valid cached archive exists, and for any other type.
		String SDcardPath = findDownZipPath();
		if(SDcardPath == null) {
			_state="failsd"+_type;
			return;
		}
		String pathString = SDcardPath+"/"+sdcardSave+"/"+filename;  
		Log.d("DownFileActivity", "file: "+pathString);
		
		try  
		{  
			Log.d("DownFileActivity", "run-pathString : "+pathString);
			File file = new File(pathString);  
			File filedir = new File(SDcardPath+"/"+sdcardSave);
			if(!file.exists()){
				// mkdir creates only the last directory level, so SDcardPath itself must already
				// exist.
				filedir.mkdir();
			}
			_state="startcon";
	        if(httpurl == null) {
	        	httpurl = new URL(downUrlString);  
	        }
	        connection = (HttpURLConnection) httpurl.openConnection();
			connection.setReadTimeout(30000);
			_state="startdown";
			// A false result means the file already existed, which makes it a candidate for
			// resuming.
			Boolean crt = file.createNewFile();
			Log.d("DownFileActivity", "**run --createNewFile: "+crt);
			if(crt.booleanValue() == false){
				long haslen = file.length();
				Log.d("DownFileActivity", "**run --file-length: "+haslen+"   downsize:"+downsize);
				// Resume a partial download, otherwise start over.
				if(haslen<_size && haslen>0) {
		        	// For example, with _size 1000 and 400 bytes on disk, this requests bytes=400-
		        	// and appends. With 0 or 1000 bytes on disk, the file is truncated and
		        	// downsize starts at 0.
		        	connection.setRequestProperty("RANGE", "bytes=" + haslen + "-");
					outputStream = new FileOutputStream(file,true);
				}else {
					haslen = 0;
					outputStream = new FileOutputStream(file,false);  
				}
				_predownsize = haslen;
				downsize = haslen;
				Log.d("DownFileActivity", "**run --file-length: " + haslen+"   downsize:"+downsize);
				Log.d("DownFileActivity", "**run --FileOutputStream: "+outputStream);
			}else{
				outputStream = new FileOutputStream(file); 
			}
			Log.d("DownFileActivity", ">>>: run start down");
			inputStream = connection.getInputStream();
			byte buf[] = new byte[1024*4];  
			Log.d("DownFileActivity", ">>>: run start read");
			int len = inputStream.read(buf,0,1024*4); 
			Log.d("DownFileActivity", ">>>: run end read"+len);
			if(-1 == len) {
				// An empty first read gets one retry after a pause of about 2 s.
				cv.block(2000);
				len = inputStream.read(buf,0,1024*4); 
			}
			while(len!=-1){  
				outputStream.write(buf, 0, len);
				outputStream.flush();
				downsize += len;
				len = inputStream.read(buf); 
			}  
		} catch (IndexOutOfBoundsException e) {
			Log.d("DownFileActivity", "**run-IndexOutOfBoundsException: ");
		} catch (SocketTimeoutException e) {
			Log.d("DownFileActivity", "**run-SocketTimeoutException: ");
			closeCon();
			cv.block(2000);
			// After resetCon returns, control still reaches the finally block, which judges the
			// file by downsize.
			resetCon(pathString,gjwresult);
		}catch (FileNotFoundException e) {
			Log.d("DownFileActivity", "**run-FileNotFoundException: ");
		} catch (IOException e) {
			Log.d("DownFileActivity", "**run-IOException: ");
		}catch (Exception e) {
			Log.d("DownFileActivity", "**run-Exception: "+pathString);
			Log.d("DownFileActivity", "**run-Exception: "+e.getMessage());
			_state="error2";
		}finally{  
			Log.d("DownFileActivity", ">>>finally  length cop: "+_size+" -- "+downsize);
			// Example: with _size 1000, downsize 1000 leads to the CRC check, 1200 deletes the
			// file, and 600 keeps it for a later resume. Both of the last two end in "error1".
			if(_size == downsize ) {
				long crcv = FileUtils.Intance().crc32File(pathString);
				Log.d("DownFileActivity", ">>>finally  crcv: "+crcv+" -- _crc:"+_crc);
				if(crcv == _crc) {
					if(_type==1) {
						_state="layout";
						// gjwresult cannot be null for type 1 here, because run() already returned
						// "nogjw" in that case.
						for(String o:gjwresult) {
							doUnzip(pathString,o+File.separator+appdirname);
						}
						_state="zlayout";
						_state="success1";
						if(startInstallGJW(gjwresult)) {
							_state = "installok";
						}else {
							_state = "installfail";
						}
					}else if(_type == 2) {
						_state="layout";
						if(gjwresult==null) {
							String sdcardPath = findDownZipPath();
							if(sdcardPath == null) {
								_state="failunzip"+_type;
								// The return skips the closing block below, so the streams are
								// closed before leaving.
								closeCon();
								return;
							}else{
								deleteUpdateMirror();
								doUnzip(pathString,sdcardPath);
							}
						}else {
							for(String o:gjwresult) {
								FileUtils.Intance().DeleteFiles(o+File.separator+appdirname+File.separator+"apk");
								deleteUpdateMirror();
								doUnzip(pathString,o);
							}
						}
						_state="success2";
						if(startInstallGJW(dopaths)) {
							_state = "installok";
						}else {
							_state = "installfail";
						}
					}
				}else {
					// A complete file with the wrong CRC is deleted, so the next run downloads
					// from the start.
					FileUtils.Intance().DeleteFile(new File(pathString));
					_state= "error3";
				}
			}else{
				if(downsize > _size)
					FileUtils.Intance().DeleteFile(new File(pathString));
				_state="error1";
			}
			// The streams are closed on every path that reaches this point. For types other than 1
			// and 2, a verified download ends here without unpacking.
			try {
				if(inputStream!=null) {
					inputStream.close();
				}
				if(connection!=null) {
					connection.disconnect();
				}
				if(outputStream!=null) {
					outputStream.close();
				}
				
			}catch (Exception e) {
				Log.d("DownFileActivity", ">>Exception2: ");
				Log.d("DownFileActivity", "error: down fail");
				return;
			}
		}  
	}
}
