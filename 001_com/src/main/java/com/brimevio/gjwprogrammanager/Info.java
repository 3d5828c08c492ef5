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
	String appdirname = "GJW_AppFile";
	String datadirname = "guanjiaowang";
	String apkname = "加分宝.apk";
	String packagename = "air.WZD.JFB";
	
	public String getCRC()
	{
		return crc;
	}
	
	public void setCRC(String id)
	{
		this.crc = id;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int id)
	{
		this.type = id;
	}
	
	public int getProgressV()
	{
		return progressvsb;
	}
	public void setProgressV(int id)
	{
		this.progressvsb = id;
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
	
	public void setSize(long id)
	{
		this.size = id;
	}
	
	public String getContentString()
	{
		return content;
	}
	
	public void setContentString(String nameString)
	{
		this.content = nameString;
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
			Info info = new Info();
			info.Info(source);
			return info;
		}

		@Override
		public Info[] newArray(int size) {
			return new Info[size];
		}
	};

	public void Info(Parcel dest) {
		nameString = dest.readString();
		id = dest.readInt();
		size = dest.readLong();
		content = dest.readString();
		progressvsb = dest.readInt();
		type = dest.readInt();
		crc = dest.readString();
		appdirname = dest.readString();
		datadirname = dest.readString();
		apkname = dest.readString();
		packagename = dest.readString();
	}
}
