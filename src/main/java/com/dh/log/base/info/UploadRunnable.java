/*
 * Carries one batch's URL, content and callback so the upload can be queued as a task.
 */
package com.dh.log.base.info;

import com.dh.log.DHLogReport;

/**
 * Uploads one batch through DHLogReport (3 retries).
 */
public class UploadRunnable implements Runnable {

    private final String url;
    private final String content;
    private final DHLogReport.Callback callback;

    public UploadRunnable(String url, String content, DHLogReport.Callback callback) {
        this.url = url;
        this.content = content;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A new report is built on each run, so no settings carry over between batches.
        DHLogReport.create().remote(url).limit(3).submit(content, callback);
    }
}
