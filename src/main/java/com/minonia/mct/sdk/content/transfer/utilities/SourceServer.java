/*
 * Accepts connections one at a time on its own thread. The thread is started by the constructor,
 * and each connection is answered and closed before the next accept. A request's failure is
 * swallowed, so the loop keeps serving until stop closes the socket; accept then throws and the
 * loop test ends it. Counts come from RestoreManager.records and the same file sort, so record
 * indexes agree with what the peer restores.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.os.Build;

import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.p2p.events.SourceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Source mode: offers a content folder (one folder a category) to a peer, answering the requests
 * TransferService makes: /header, /inventory, /list?category= and /file?category=&name=.
 */
class SourceServer implements Runnable {
    private final File folder;
    private final String compatibilityVersion;
    private final ServerSocket serverSocket;

    SourceServer(File folder, String compatibilityVersion, String host) throws IOException {
        this.folder = folder;
        this.compatibilityVersion = compatibilityVersion;
        // Port 0 lets the system pick a free port, which getPort reports and /header advertises.
        // At most 8 connections can wait in the queue.
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName(host));
        new Thread(this, "SourceServer").start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    answer(socket);
                } finally {
                    socket.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        // Only the request line is read. Its second word, such as "/list?category=sms.sync", holds
        // both the path and the query.
        String[] request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))
                .readLine().split(" ");
        String path = request[1].split("\\?")[0];
        Map<String, String> query = query(request[1]);
        byte[] body;
        String status = "200 OK";
        if (path.equals("/header")) {
            SourceInfo info = new SourceInfo("android", Build.VERSION.RELEASE, compatibilityVersion,
                    compatibilityVersion, compatibilityVersion, String.valueOf(getPort()));
            info.addConnection(true, "WIFI", "AVAILABLE", "0", "", "", "");
            info.addProtocol(true, "http");
            try {
                body = info.asJson().toString().getBytes("UTF-8");
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        } else if (path.equals("/inventory") || path.equals("/list")) {
            StringBuilder sb = new StringBuilder();
            // One folder is one category, and plain files at the top level are ignored. A category
            // query limits the answer to that one folder.
            for (File category : sorted(folder)) {
                if (!category.isDirectory() || (query.containsKey("category")
                        && !category.getName().equals(query.get("category")))) {
                    continue;
                }
                File[] files = sorted(category);
                int count = 0;
                for (File file : files) {
                    // A media file counts as one item, and any other file counts its records. For
                    // example, call-log files of 3 and 5 lines give "calllogs.sync:8:0;".
                    int items = TransferService.MEDIA.contains(category.getName()) ? 1 : RestoreManager.records(file).size();
                    count += items;
                    if (path.equals("/list")) {
                        sb.append(file.getName()).append('|').append(file.length()).append('|')
                                .append(file.lastModified()).append('|').append(items).append('\n');
                    }
                }
                if (path.equals("/inventory")) {
                    sb.append(category.getName()).append(':').append(count).append(":0;");
                }
            }
            body = sb.toString().getBytes("UTF-8");
        } else {
            // A missing parameter becomes the name "null". Any path that is not matched above
            // lands here.
            File file = new File(new File(folder, String.valueOf(query.get("category"))), String.valueOf(query.get("name")));
            // A file is served only when it sits directly inside a category folder of this folder;
            // otherwise the answer is an empty 404, which TransferHandler.copy on the peer turns
            // into an IOException.
            if (file.isFile() && file.getParentFile().getParentFile().equals(folder)) {
                body = Files.readAllBytes(file.toPath());
            } else {
                body = new byte[0];
                status = "404 Not Found";
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nMct-Complete: 1\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder, which is treated as empty.
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        return files;
    }

    private static Map<String, String> query(String target) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        int start = target.indexOf('?');
        if (start >= 0) {
            for (String pair : target.substring(start + 1).split("&")) {
                // Splitting at the first "=" keeps any later "=" in the value, and a key without
                // "=" maps to "". For example, "name=a%20b.txt" decodes to "a b.txt".
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
