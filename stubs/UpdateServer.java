// Stand-in for the update server the updater talks to. Run: java stubs/UpdateServer.java FOLDER PORT
// It answers from the folder it serves:
//   ?version=V  the URL of the newest FOLDER/app/*.zip whose name (less .zip) sorts after V, else nothing
//   ?md5=M      the URL of a file in FOLDER/file/ whose MD5 differs from M, else nothing
//   /files/...  the files under FOLDER
// Any other request (reports, checks) is logged and answered 200 with an empty body.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public class UpdateServer {

    private static File folder;
    private static int port;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]).getAbsoluteFile();
        port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", UpdateServer::handle);
        server.start();
        System.out.println("Update server stand-in on http://localhost:" + port + "/ serving " + folder);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String version = parameter(query, "version");
        String md5 = parameter(query, "md5");
        byte[] body;
        if (path.startsWith("/files/")) {
            File file = new File(folder, path.substring("/files/".length()));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        } else if (version != null) {
            body = newerPackage(version).getBytes(StandardCharsets.UTF_8);
        } else if (md5 != null) {
            body = differentFile(md5).getBytes(StandardCharsets.UTF_8);
        } else {
            body = new byte[0];
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
        exchange.close();
    }

    private static String newerPackage(String version) {
        String newest = null;
        for (String name : list("app")) {
            if (name.endsWith(".zip") && name.substring(0, name.length() - ".zip".length()).compareTo(version) > 0
                    && (newest == null || name.compareTo(newest) > 0)) {
                newest = name;
            }
        }
        return newest == null ? "" : url("app", newest);
    }

    private static String differentFile(String md5) throws IOException {
        for (String name : list("file")) {
            if (!md5(new File(new File(folder, "file"), name)).equalsIgnoreCase(md5)) {
                return url("file", name);
            }
        }
        return "";
    }

    private static String[] list(String sub) {
        String[] names = new File(folder, sub).list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    private static String url(String sub, String name) {
        return "http://localhost:" + port + "/files/" + sub + "/" + name;
    }

    private static String md5(File file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String parameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
