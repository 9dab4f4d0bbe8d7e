/*
 * Serves files below a configurable root directory over HTTP with NanoHTTPD, for GET requests
 * whose path starts with /v1/clips/. The rest of the path is resolved under the root, and the file
 * is streamed as a chunked octet-stream response.
 */
package com.zalreza.android.core.services;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileServer extends NanoHTTPD {
    private String rootDirectory;
    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
    public FileServer(int port) {
        super(port);
    }

    // Only serve files that resolve to a location below the root directory
    private boolean isInsideRoot(File file) {
        try {
            // The trailing separator keeps a sibling such as root "clips2" from passing as inside
            // root "clips".
            String root = new File(this.rootDirectory).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        if (method == Method.GET && session.getUri().startsWith("/v1/clips/")) {
            // The path after the prefix is taken as relative to the root, for example
            // /v1/clips/a/b.mp4 gives a/b.mp4.
            String filePath = session.getUri().replaceFirst("/v1/clips/", "");
            if (this.rootDirectory != null) {
                File file = new File(this.rootDirectory, filePath);
                // The canonical-path check rejects paths that climb out of the root with "..".
                if (isInsideRoot(file) && file.exists() && file.isFile()) {
                    FileInputStream fis;
                    try {
                        fis = new FileInputStream(file);
                        return newChunkedResponse(Response.Status.OK, "application/octet-stream", fis);
                    } catch (FileNotFoundException e) {
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal Error");
                    }
                } else {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
                }
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
        } else {
            // Any other method, or a GET outside /v1/clips/, gets 400.
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad Request");
        }
    }
}
