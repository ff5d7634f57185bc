/*
 * Downloads each URL in a given array on a background thread, decodes the response as a bitmap and
 * saves it as a JPEG in a folder on external storage, then shows a toast on the main thread.
 * doInBackground runs the whole loop, and onPostExecute follows however many images succeeded,
 * since failures for single URLs are caught inside the loop.
 */
package com.zallevia.dldq.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.zallevia.dldq.util.DldqUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadPicturesTask extends AsyncTask<Void, Void, Bitmap> {
    private Context mContext;
    private String[] urls;
    /**
     * Resolved once when the class loads; the trailing slash lets file names be appended directly.
     */
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/dldq_download/";

    public DownloadPicturesTask(Context context, String[] ulrs) {
        this.mContext = context;
        this.urls = ulrs;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        downloadPictures();
        // The result is always null and onPostExecute ignores it.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        DldqUtils.makeToastMsg(mContext, "下载完成...").show();

    }

    private void downloadPictures() {
        if (urls == null || urls.length == 0) {
            return;
        }
        for (String url : urls) {
            // A failure for one URL, such as a malformed address, network error or write error, is
            // printed and the loop moves on to the next URL.
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection urlConn = (HttpURLConnection) NBSInstrumentation.openConnection(imageUrl.openConnection());
                urlConn.setDoInput(true);
                urlConn.connect();
                InputStream is = urlConn.getInputStream();
                // decodeStream returns null when the data cannot be decoded as an image, and
                // savePicture then writes nothing.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                urlConn.disconnect();

                savePicture(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Saves the bitmap as a JPEG named by the current time and adds it to the media library.
    private void savePicture(Bitmap bitmap) throws IOException {
        if (bitmap != null) {
            File dirFile = new File(ALBUM_PATH);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            File myCaptureFile = new File(ALBUM_PATH + System.currentTimeMillis() + ".jpg");

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            } finally {
                // Closing in finally releases the file even if compression throws, and the
                // exception still reaches the loop's catch.
                bos.close();
            }

            DldqUtils.scanFileAsync(mContext, myCaptureFile.getAbsolutePath());
        }

    }

}
