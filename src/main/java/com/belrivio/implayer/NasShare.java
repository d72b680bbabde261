package com.belrivio.implayer;

import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects the player to a file on an SMB share and serves it to the player over a local HTTP
 * address, with Range requests, so the player streams it like any other link. One instance per
 * process; connecting again replaces the file connected before. The file is opened for each request
 * and closed after it, so it can be deleted once the player is done with it.
 */
public class NasShare {

    private static NasShare instance;
    private final SMBClient client = new SMBClient();
    private Connection connection;
    private DiskShare share;
    private String path;
    private String fileName;
    private ServerSocket serverSocket;

    public static synchronized NasShare getInstance() {
        if (instance == null) {
            instance = new NasShare();
        }
        return instance;
    }

    private static File open(DiskShare share, String path) {
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
    }

    /**
     * Checks that folder\fileName opens on the share, anonymously when username is empty. The
     * network work runs on its own thread, as Android forbids it on the main thread; its failure
     * is thrown here.
     */
    public void connect(String domain, String folder, String shareName, String username, String password, String hostName, String fileName) throws IOException {
        FutureTask<Void> task = new FutureTask<>(() -> {
            synchronized (this) {
                if (connection != null) {
                    connection.close();
                }
                connection = client.connect(hostName);
                AuthenticationContext auth = username.isEmpty() ? AuthenticationContext.anonymous() : new AuthenticationContext(username, password.toCharArray(), domain);
                Session session = connection.authenticate(auth);
                share = (DiskShare) session.connectShare(shareName);
                path = folder + "\\" + fileName;
                open(share, path).close();
                this.fileName = fileName;
            }
            return null;
        });
        new Thread(task).start();
        try {
            task.get();
        } catch (Exception e) {
            throw new IOException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * The local address of the connected file. The player passes null for name, which is not used.
     */
    public synchronized Uri getLocalPath(String name) throws IOException {
        if (serverSocket == null) {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread acceptThread = new Thread(this::acceptLoop, "nas-share-server");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
        return Uri.parse("http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + Uri.encode(fileName));
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers one request with the whole file (200) or the asked range (206).
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = reader.readLine();
            long start = 0;
            long end = -1;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                Matcher range = Pattern.compile("(?i)range:\\s*bytes=(\\d+)-(\\d*)").matcher(line);
                if (range.find()) {
                    start = Long.parseLong(range.group(1));
                    end = range.group(2).isEmpty() ? -1 : Long.parseLong(range.group(2));
                }
            }
            DiskShare currentShare;
            String currentPath;
            synchronized (this) {
                currentShare = share;
                currentPath = path;
            }
            OutputStream out = s.getOutputStream();
            if (currentShare == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (File current = open(currentShare, currentPath)) {
                long size = current.getFileInformation().getStandardInformation().getEndOfFile();
                if (end < 0 || end >= size) {
                    end = size - 1;
                }
                boolean partial = start > 0 || end < size - 1;
                String head = (partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + end + "/" + size + "\r\n" : "HTTP/1.1 200 OK\r\n")
                        + "Content-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: " + (end - start + 1) + "\r\nConnection: close\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                byte[] buffer = new byte[64 * 1024];
                long offset = start;
                while (offset <= end) {
                    int read = current.read(buffer, offset, 0, (int) Math.min(buffer.length, end - offset + 1));
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    offset += read;
                }
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
