/*
 * Deletes the file on a background thread and reports the outcome on the UI thread. doInBackground
 * connects to the host, authenticates with the stored credentials, opens the share and removes the
 * file; its true or false result goes to onPostExecute, which shows a toast. The task keeps no
 * state beyond its constructor arguments.
 */
package com.belrivio.implayer.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

/**
 * Deletes a catch-up download from its SMB share: folder\fileName.mp4, the name the download
 * receiver wrote. Any failure is reported as "Couldn't find file".
 */
public class NasDownloadTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final String domain;
    private final String folder;
    private final String shareName;
    private final String username;
    private final String password;
    private final String hostname;
    private final String fileName;

    public NasDownloadTask(Context context, String domain, String folder, String shareName, String username, String password, String hostname, String fileName) {
        this.context = context;
        this.domain = domain;
        this.folder = folder;
        this.shareName = shareName;
        this.username = username;
        this.password = password;
        this.hostname = hostname;
        this.fileName = fileName;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Try-with-resources closes the share and then the connection whether rm succeeds or
        // throws.
        try (Connection connection = new SMBClient().connect(hostname)) {
            Session session = connection.authenticate(new AuthenticationContext(username, password.toCharArray(), domain));
            try (DiskShare share = (DiskShare) session.connectShare(shareName)) {
                // The extension is added here, so fileName comes without it: folder "Recordings"
                // and fileName "News" give "Recordings\News.mp4".
                share.rm(folder + "\\" + fileName + ".mp4");
                return true;
            }
        } catch (Exception e) {
            // Connect, authentication, share and delete failures all end here as false.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Unboxing is safe from null here, because doInBackground only returns true or false.
        if (deleted) {
            Toast.makeText(context, "File deleted successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Couldn't find file", Toast.LENGTH_SHORT).show();
        }
    }
}
