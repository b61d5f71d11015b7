package com.jallenix.taquin.util;

import android.graphics.Bitmap;

/**
 * Listener notified when a bitmap task completes
 */
public interface OnTaskCompleted {
    /**
     * Retrieve Bitmap from interface
     */
    void onTaskBitmapCompleted(String key, Bitmap bitmapReturn);
}
