/*
 * Downloads an APK from the URL given to execute, saving it as update.apk in the external cache on
 * a background thread, then opens the system installer for it through a FileProvider content Uri.
 * setContext must be called before execute; the progress bar is optional and is shown before the
 * work and hidden after it. On any failure it logs the error, shows an error toast through the
 * main activity if one exists, and calls Util.checkForUpdate with false.
 */
package com.solletia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class allows to update the app without using a market app (such as Android Market, F-Droid, Amazon...)
 * Usage example:
 * UpdateApp updateApp = new UpdateApp();
 * updateApp.setContext(context);
 * updateApp.setProgressBar(progressBar);
 * updateApp.execute(apkURL);
 */
public class UpdateApp extends AsyncTask<String, Void, Void> {

    /**
     * Used for the cache directory, the FileProvider authority, the error string and starting the
     * installer, so it must be set before execute.
     */
    private Context context;
    private ProgressBar progressBar;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Void doInBackground(String... arg0) {
        try {
            // Only the first argument is read, as the APK URL.
            URL url = new URL(arg0[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            // If this returns null, the next line throws and the catch below reports a download
            // error.
            File updatesFolder = context.getExternalCacheDir();
            updatesFolder.mkdirs();
            File file = new File(updatesFolder, "update.apk");
            if(file.exists()) file.delete();
            long total = 0;
            // Both streams are closed by try-with-resources before the finally block disconnects,
            // whether the copy succeeds or throws.
            try (FileOutputStream fileOutput = new FileOutputStream(file);
                 InputStream inputStream = connection.getInputStream()) {
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int bufferLength;
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);

                    // The byte count is used only for the completion log line.
                    total += bufferLength;
                }
            } finally {
                connection.disconnect();
            }

            Log.d("UpdateAPP", "Download complete " + total);

            Log.d("UpdateAPP", "Device rooted = " + false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Android 7+ refuses file:// Uris to other apps: the installer reads the APK through the FileProvider
            Uri apk = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // This MIME type makes the system open the package installer for the file.
            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);// needed to start an activity from a non-activity context
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("UpdateAPP", "Update error! " + e.getMessage());
            if(MainActivity.getInstance() != null) {
                // The activity is checked for null first, so the error toast appears only while
                // the main activity exists.
                MainActivity.getInstance().showToast(context.getString(R.string.error_downloading));
            }
            Util.checkForUpdate(context, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // This runs on the UI thread after doInBackground, including after a caught failure.
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set this before execute so onPreExecute can show the bar.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
