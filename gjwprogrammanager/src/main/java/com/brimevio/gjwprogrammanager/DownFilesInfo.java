/*
 * Holds a DownThread with a remote and a local file name through plain getters and setters;
 * nothing here acts on the values.
 */
package com.brimevio.gjwprogrammanager;

public class DownFilesInfo {

    private DownThread thread = null;
    // 远程文件名
    private String remotefile = null;
    // 本地文件名
    private String localfile = null;

    public DownThread getThread() {
        return thread;
    }

    public void setThread(DownThread thread) {
        this.thread = thread;
    }

    public String getRFile() {
        return remotefile;
    }

    public void setRFile(String rfile) {
        this.remotefile = rfile;
    }

    public String getLFile() {
        return localfile;
    }

    public void setLFile(String lfile) {
        this.localfile = lfile;
    }


}
