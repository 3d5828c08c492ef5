/*
 * Holds one downloadable resource entry: infoHandle fills it from XML, ListViewAdapter displays
 * it, and it is passed between components as a Parcelable. The install-related names start with
 * fixed defaults, and parsed XML can replace them. writeToParcel and readFromParcel must handle
 * the eleven fields in exactly the same order, or values would be read into the wrong fields.
 */
package com.brimevio.gjwprogrammanager;

import android.os.Parcel;
import android.os.Parcelable;

public class Info implements Parcelable {
	int id;
	String nameString;
	long size;
	String content;
	int progressvsb;
	int type;
	String crc;
	/**
	 * These defaults apply only when the XML has no matching element. A parcel round trip
	 * overwrites them with whatever was written, including null.
	 */
	String appdirname = "GJW_AppFile";
	String datadirname = "guanjiaowang";
	String apkname = "加分宝.apk";
	String packagename = "air.WZD.JFB";
	
	public String getCRC()
	{
		return crc;
	}
	
	public void setCRC(String crc)
	{
		this.crc = crc;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * This progress value is carried through the parcel but is not set by the shown parser.
	 */
	public int getProgressV()
	{
		return progressvsb;
	}
	public void setProgressV(int progress)
	{
		this.progressvsb = progress;
	}
	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	
	public String getAppDirName()
	{
		return appdirname;
	}
	
	public void setAppDirName(String appdir)
	{
		this.appdirname = appdir;
	}
	
	public String getDataDirName()
	{
		return datadirname;
	}
	
	public void setDataDirName(String datadir)
	{
		this.datadirname = datadir;
	}
	
	public String getApkName()
	{
		return apkname;
	}
	
	public void setApkName(String apk)
	{
		this.apkname = apk;
	}
	
	public String getPackageName()
	{
		return packagename;
	}
	
	public void setPackageName(String pkg)
	{
		this.packagename = pkg;
	}
	
	public String getNameString()
	{
		return nameString;
	}
	
	public void setNameString(String nameString)
	{
		this.nameString = nameString;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public String getContentString()
	{
		return content;
	}
	
	public void setContentString(String content)
	{
		this.content = content;
	}
	@Override
	public String toString() {
		return "info [id=" + id + ", nameString="
				+ nameString + ", size=" + size + ", content=" + content + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in readFromParcel exactly: name, id,
		// size, content, progress, type, crc, app dir, data dir, apk, package.
		dest.writeString(nameString);
		dest.writeInt(id);
		dest.writeLong(size);
		dest.writeString(content);
		dest.writeInt(progressvsb);
		dest.writeInt(type);
		dest.writeString(crc);
		dest.writeString(appdirname);
		dest.writeString(datadirname);
		dest.writeString(apkname);
		dest.writeString(packagename);
	}

	public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
		@Override
		public Info createFromParcel(Parcel source) {
			// Builds the object with the no-arg constructor and then reads into it, so field
			// defaults exist only briefly before being overwritten.
			Info info = new Info();
			info.readFromParcel(source);
			return info;
		}

		@Override
		public Info[] newArray(int size) {
			return new Info[size];
		}
	};

	public void readFromParcel(Parcel source) {
		nameString = source.readString();
		id = source.readInt();
		size = source.readLong();
		content = source.readString();
		progressvsb = source.readInt();
		type = source.readInt();
		crc = source.readString();
		appdirname = source.readString();
		datadirname = source.readString();
		apkname = source.readString();
		packagename = source.readString();
	}
}
