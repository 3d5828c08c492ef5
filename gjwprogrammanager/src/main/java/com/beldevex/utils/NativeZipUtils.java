/*
 * Loads the native ZipUtils library on class initialization and exposes it through a lazily
 * created shared instance; UNZIP and GetZipPath pass their arguments, including the callback,
 * straight to the native methods.
 */
package com.beldevex.utils;

import com.brimevio.gjwprogrammanager.IDecompressCallback;

public class NativeZipUtils {
	
	static{
		System.loadLibrary("ZipUtils");
	}
	
	public static  NativeZipUtils  _this= null;
	
	public static NativeZipUtils getInstance(){
		if(_this==null){
			_this = new NativeZipUtils();
		}
		return _this;
	}
	/**
	 * Drops the int returned by the native Unzip.
	 */
	public void UNZIP(String srcFile,String tostr,int  curid,int totalid,long cursize,long totalsize,IDecompressCallback callback){
		Unzip(srcFile,tostr,curid,totalid,cursize,totalsize,callback);
	}
  
	public native int Unzip(String srcFile,String tostr,int  curid,int  totalid,long cursize,long totalsize,IDecompressCallback callback);
	
	public String GetZipPath(String srcFile,String tostr){
		return getZipPath(srcFile,tostr);
	}
	
	public native String getZipPath(String srcFile,String tostr);
}
