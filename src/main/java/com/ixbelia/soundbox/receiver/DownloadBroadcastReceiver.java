/*
 * Reacts to a download-complete broadcast only when its id equals SettingActivity.reference. It
 * looks up that download's local file through DownloadManager. It launches the package installer
 * on the file only when isSignedAsThisApp finds that the archive declares this app's package name
 * and carries the same signature set as the installed app. onReceive does the lookup and builds
 * the intent, while isSignedAsThisApp does the package and signature comparison through
 * PackageManager.
 */
package com.ixbelia.soundbox.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ixbelia.soundbox.ui.activity.SettingActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class DownloadBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // -1 is the fallback when the extra is absent, so a broadcast without an id only proceeds
        // if SettingActivity.reference also holds -1.
        long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if(SettingActivity.reference == reference) {
            DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
            myDownloadQuery.setFilterById(reference);
            // Filtering by a single id yields at most one row, and moveToFirst returns false when
            // that download record no longer exists.
            Cursor myDownload = mDownloadManager.query(myDownloadQuery);
            if (myDownload.moveToFirst()) {
                int fileNameIdx = myDownload
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                int fileUriIdx = myDownload
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String fileName = myDownload.getString(fileNameIdx);
                String fileUri = myDownload.getString(fileUriIdx);
                Log.i("MainActvity", "fileName ==  " + fileName);
                Log.i("MainActvity", "fileUri ==  " + fileUri);
                // Only the local file path is used from here on; the URI column is read only for
                // logging.
                if (fileName != null) {
                    File file = new File(fileName);

                    // Both the file must still exist on disk and the archive must pass the
                    // package-name and signature check before anything is launched.
                    if (file.exists() && isSignedAsThisApp(context, fileName)) {
                        // open the downloaded APK with the package installer
                        Intent installIntent = new Intent("android.intent.action.VIEW");

                        // A receiver's context is not an activity, so starting an activity from it
                        // needs a new task.
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        installIntent.setDataAndType(Uri.parse("file://" + fileName),
                                "application/vnd.android.package-archive");

                        context.startActivity(installIntent);
                    }
                }
            }
            // Closes the cursor whether or not a row was found.
            myDownload.close();
        }
    }

    /**
     * Returns true only when the archive parses, has at least one signature, declares this app's
     * package name, and its signatures equal the installed app's as sets, so order and repeats do
     * not matter; for example {A,B} matches {B,A}, while {A} does not match {A,B}.
     */
    private static boolean isSignedAsThisApp(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when looking up this app's own installed package fails; the APK is then
            // treated as not matching.
            return false;
        }
    }
}
