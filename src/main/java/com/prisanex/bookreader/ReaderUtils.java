/*
 * Static helpers shared by the reader: free space on the data partition, line height measured
 * through an off-screen TextView, and theming of preference rows by matching their text views.
 * Others copy streams and files, build six-digit hex color strings, delete recursively and check
 * for blank text. None keeps state of its own, and the styling helper adds views to the activity's
 * lists. The file helpers report failure through their return value instead of throwing, except
 * readStreamAsString.
 */
package com.prisanex.bookreader;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

class ReaderUtils {

   static int getFreeStorageMb() {
      final File path = Environment.getDataDirectory();
      try {
         final StatFs stat = new StatFs(path.getPath());
         final long blockSize;
         final long availableBlocks;
         // The long-returning StatFs methods exist from API 18, so older systems use the int
         // versions.
         if (Build.VERSION.SDK_INT > 17) {
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
         } else {
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
         }
         // Bytes are converted to whole megabytes; e.g. 1,000,000 free blocks of 4096 bytes give
         // 3906. Any failure returns -1.
         return (int) (availableBlocks * blockSize / 1024 / 1024);
      } catch (Throwable e) {
         return -1;
      }
   }  //getFreeStorageMb

   //measures the height of the text at the current font size and line spacing
   static int measureTextLineHeight(final ReaderActivity activity,
                                    final String sampleText, boolean updateSettings) {
      final TextView textView = new TextView(activity);
      // A fixed 1000 px width and an unbounded height let the view size itself to the sample
      // text's lines.
      final int width = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
      final int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      textView.setText(sampleText);
      // Without updateSettings the TextView keeps its default size and spacing, so the result
      // ignores the reader's settings.
      if (updateSettings) {
         textView.setIncludeFontPadding(false);
         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.settings.fontSize);
         // Extra spacing is the percentage above 100 times the current settings.lineHeight,
         // rounded; e.g. lineSpacing 150 and lineHeight 40 give 50*40/100 = 20 px. Below 100 it is
         // negative and tightens lines.
         final double extraSpacing = (activity.settings.lineSpacing - 100)
                  * activity.settings.lineHeight;
         // Adding 0.5 before the int cast rounds positive values, while negative ones truncate
         // toward zero; e.g. -7.5 becomes -7.
         final int lineSpacing = (int) (extraSpacing / 100.0 + 0.5);
         textView.setLineSpacing(lineSpacing, 1);
      }  //if (updateSettings)
      textView.measure(width, height);
      return textView.getMeasuredHeight();
   }  //measureTextLineHeight

   //styles the view showing the text and another text view, and keeps them in the activity's lists
   static ViewGroup addTextPairToView(ReaderActivity activity, 
                               View view, String text) {
      // The view whose text equals text gets color 0 and 1.11 times defaultTextSize; the first
      // differing text view gets color 1 and defaultTextSize. Returns the matching view's parent or
      // null.
      ViewGroup titleParent = null;
      // The match must be exact, since findTextView compares the texts with compareTo.
      TextView titleView = findTextView(view, text, true);
      if (titleView != null) {
         titleView.setTextColor(activity.settings.colors[activity.settings.nightMode][0]);
         titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.settings.defaultTextSize * 1.11f);
         activity.textColorViews.add(titleView);
         if (titleView.getParent() instanceof ViewGroup)
            titleParent = (ViewGroup) titleView.getParent();
      }  //if (titleView != null)
      //Add formatted view
      TextView textView = findTextView(view, text, false);
      if (textView != null) {
         textView.setTextColor(activity.settings.colors[activity.settings.nightMode][1]);
         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.settings.defaultTextSize);
         activity.grayColorViews.add(textView);
      }
      return titleParent;
   }  //addTextPairToView

   static TextView findTextView(View view, String text, boolean equalText) {
      if (view == null)
         return null;
      if (view instanceof TextView) {
         TextView textView = (TextView) view;
         // Each view is tested before its children, so the search is depth first and returns the
         // first hit in layout order.
         int compareResult = text.compareTo(textView.getText().toString());
         if ((!equalText) && (compareResult != 0))
            return textView;
         else if ((equalText) && (compareResult == 0))
            return textView;
      }  //if
      if (view instanceof ViewGroup) {
         ViewGroup viewGroup = (ViewGroup) view;
         int count = viewGroup.getChildCount();
         for (int i = 0; i < count; i++) {
            TextView textView = findTextView(viewGroup.getChildAt(i), text, equalText);
            if (textView != null)
               return textView;
         }  //for
      }  //if
      return null;
   }  //findTextView

   static File copyStreamToFile(InputStream is, String filePath) {
      try {
         File file = new File(filePath);
         // The input stream is read to its end but left open for the caller.
         OutputStream os = new FileOutputStream(file);
         int read = 0;
         byte[] buffer = new byte[4096];
         while ((read = is.read(buffer)) != -1) 
            os.write(buffer, 0, read);
         os.flush();
         os.close();
         // Any failure, including creating the file, returns null instead of the file.
         return file;
      } catch (Throwable e) {
         return null;
      }
   }  //copyStreamToFile

   static String toHexColor(int color) {
      StringBuilder c=new StringBuilder();
      c.append("#");
      int k,j;
      // Takes the six hex digits from bit 23 down to bit 0 and drops the alpha byte; e.g.
      // 0xFF336699 gives #336699, with lowercase letters.
      for(int i=20;i>=0;i-=4){
         k=((color)>>i)&0x0F;
         if(k<10)
            j=0x30+k;
         else
            j=0x61+k-10;
         c.append((char)j);
      }  //for i
      return c.toString();
   }  //toHexColor

   static String readStreamAsString(InputStream stream) throws IOException {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length;
      while ((length = stream.read(buffer)) != -1)
         result.write(buffer, 0, length);
      // All bytes are collected before decoding, so a UTF-8 character split across two reads still
      // decodes correctly.
      return result.toString("UTF-8");
   }  //readStreamAsString

   static boolean deleteRecursively(File root) {
      if (root.isDirectory()) {
         try {
            // A failed listing is caught and the children are skipped, yet deleting the directory
            // itself is still attempted. The return value reports only that last delete.
            for (File child : root.listFiles()) {
               deleteRecursively(child);
            }  //for child
         } catch (Exception ex) {
            //list files failed
         }
      }  //if dir
      return root.delete();
   }  //deleteRecursively

   static boolean isBlank(CharSequence string) {
      for (int i = 0; i < string.length(); i++) {
         char c = string.charAt(i);
         // Only plain spaces and no-break spaces count as blank, and an empty sequence returns
         // true.
         if ((c != 0x20) && (c != 0xa0)) 
            return false;
      }
      return true;
   }  //isBlank

   static boolean isExistingDirectory(String path) {
      if (path == null)
         return false;
      File file = new File(path);
      return (file.exists() && file.isDirectory());
   }  //isExistingDirectory

   static boolean copyFile(String src, String dest) {
      File srcFile = new File(src);
      File destFile = new File(dest);
      boolean fileError = true;
      try {
         FileInputStream inStream = new FileInputStream(srcFile);
         FileOutputStream outStream = new FileOutputStream(destFile);
         FileChannel inChannel = inStream.getChannel();
         FileChannel outChannel = outStream.getChannel();
         // A single transferFrom call copies from position 0, and fileError is true when fewer
         // bytes arrived than the source holds.
         long written = outChannel.transferFrom(inChannel, 0, inChannel.size());
         fileError = written < inChannel.size();
         inStream.close();
         outStream.close();
      } catch (Throwable e) {
      }
      // The result is true on failure or a short copy and false only after a full copy; any
      // exception keeps it true.
      return fileError;
   }  //copyFile

}  //class ReaderUtils
