/*
 * Shows elapsed recording time as MM:SS in a TextView, refreshing every 200 ms by reposting itself
 * on the view until stopped.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

import android.widget.TextView;

public class RecordTimeUpdater {

    TextView timeTextView;
    boolean running = false;
    long startTime;

    public RecordTimeUpdater(TextView timeTextView) {
        this.timeTextView = timeTextView;
    }

    Runnable updater = new Runnable() {
        @Override
        public void run() {
            // For example, 125,400 ms gives 125 s, shown as 02:05, and minutes are not wrapped at
            // 60. After stop, the next tick blanks the text and stops reposting.
            long diff = System.currentTimeMillis() - startTime;
            long sec = ((diff / 1000) % 60);
            long min = ((diff / 1000) / 60);
            timeTextView.setText("");
            if (running) {
                timeTextView.setText(String.format("%1$02d:%2$02d", min, sec));
                timeTextView.postDelayed(updater, 200);
            }
        }
    };

    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
        updater.run();
    }

    public void stop() {
        running = false;
    }
}
