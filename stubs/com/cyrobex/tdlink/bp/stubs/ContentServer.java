/*
 * Serves files from a canonical root folder through handle. A file that exists is sent as it is
 * stored, a missing .zip is built on the fly by zip and add, and anything else, including any path
 * that contains "..", gets a 404 with no body. contentType picks the header from the path's
 * extension alone.
 */
package com.cyrobex.tdlink.bp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the FAQ content server (not part of the app), on StandInServer's HTTPS server. It
 * serves the files under a content folder (stubs/content) at /app/content/..., the paths the FAQ
 * pages and ContentUpdater request: faq_bp/<lang>/<kind>_<lang>.txt, <kind>_state_<lang>.txt,
 * <kind>/<code>.html and <kind>/<code>_pic.png. A request for faq_bp/<lang>/<kind>_<lang>.zip is
 * answered with a zip built from those files: <kind>_<lang>.txt and every file of <kind>/, named
 * as ContentUpdater unpacks them next to the zip. A zip that is in the folder is served as it is:
 * faq_bp/de/medicine_de.zip breaks off midway. Anything else answers 404, which makes the app
 * fall back to English.
 */
public final class ContentServer {
    public static final String PREFIX = "/app/content/";

    public final File root;

    /** Serves root under /app/content/ on the given server. */
    public ContentServer(File root, HttpServer server) throws IOException {
        this.root = root.getCanonicalFile();
        server.createContext(PREFIX, this::handle);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.startsWith(PREFIX) && !path.contains("..")) {
            File file = new File(root, path.substring(PREFIX.length()));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else if (path.endsWith(".zip")) {
                body = zip(file);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Zips <kind>_<lang>.txt and the folder <kind>/ beside it; null if the index is missing. */
    byte[] zip(File zipFile) throws IOException {
        String name = zipFile.getName().replace(".zip", "");
        File index = new File(zipFile.getParentFile(), name + ".txt");
        File folder = new File(zipFile.getParentFile(), name.substring(0, name.indexOf('_')));
        if (!index.isFile()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, index.getName(), index);
            File[] files = folder.listFiles();
            if (files != null) {
                Arrays.sort(files);
                zip.putNextEntry(new ZipEntry(folder.getName() + "/"));
                zip.closeEntry();
                for (File file : files) {
                    add(zip, folder.getName() + "/" + file.getName(), file);
                }
            }
        }
        return bytes.toByteArray();
    }

    static void add(ZipOutputStream zip, String entry, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(Files.readAllBytes(file.toPath()));
        zip.closeEntry();
    }

    static String contentType(String path) {
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".zip")) return "application/zip";
        if (path.endsWith(".pdf")) return "application/pdf";
        return "text/plain; charset=utf-8";
    }
}
