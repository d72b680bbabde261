/*
 * Receives a broadcast describing a stream and an SMB target, and copies the stream to a file on
 * that share. goAsync keeps the broadcast alive while a new thread connects through smbj and
 * authenticates. The thread then opens the file with overwrite-or-create and copies the stream in
 * 8 KB chunks. Any exception is printed, and the pending result is finished in every case.
 */
package com.belrivio.implayer.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import implayer.apphosts1.highway.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.EnumSet;

/**
 * Downloads a catch-up program to an SMB share: the stream URL is copied to
 * folder\program.extension on the share, replacing a file of that name. The copy runs on its own
 * thread, named after the action id; anonymous when the user name is empty.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionId = intent.getStringExtra("actionId");
        String link = intent.getStringExtra(context.getString(R.string.r_link));
        // Parts are joined with a backslash, the SMB path separator: folder "rec", program "news"
        // and extension "ts" give rec\news.ts.
        String path = intent.getStringExtra("nas_folder") + "\\" + intent.getStringExtra("program") + "." + intent.getStringExtra("extension");
        String hostname = intent.getStringExtra("nas_hostname");
        String shareName = intent.getStringExtra("nas_share_name");
        String username = intent.getStringExtra("nas_username");
        String password = intent.getStringExtra("nas_password");
        String domain = intent.getStringExtra("nas_domain");
        // goAsync must be called inside onReceive; without it, the process may be stopped after
        // onReceive returns, before the copy ends.
        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try (Connection connection = new SMBClient().connect(hostname)) {
                // An empty user name selects anonymous login. A null user name throws here, and
                // the catch handles it.
                Session session = connection.authenticate(username.isEmpty() ? AuthenticationContext.anonymous() : new AuthenticationContext(username, password.toCharArray(), domain));
                try (DiskShare share = (DiskShare) session.connectShare(shareName);
                     InputStream in = new URL(link).openStream();
                     File file = share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
                     OutputStream out = file.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after success and after any failure, releasing the broadcast either way.
                pendingResult.finish();
            }
        }, actionId).start();
    }
}
