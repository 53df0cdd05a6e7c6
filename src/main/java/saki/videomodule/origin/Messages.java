/*
 * Shared codes for messages between the UI handler and NetThread, plus a static bitmap NetThread
 * fills for the UI.
 */
package saki.videomodule.origin;

import android.graphics.Bitmap;

public class Messages {
   public static final int InitData = 1;
   public static final int LoadFinish = 2;
   
   public static final int StartPlay = 4;
   public static final int InitImage = 8;
   
   public static final int ImageFinish = InitImage + 8;
   
   public static Bitmap QRImage;
}
