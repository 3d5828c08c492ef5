/*
 * Lets a decompression task report progress and poll for cancellation.
 */
package com.brimevio.gjwprogrammanager;

public interface IDecompressCallback {
    void publishProgress(int progressCount, int progress, long fileSize,
                         long fileAllSize);

    boolean hasBreak();
}
