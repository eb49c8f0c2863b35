// Stand-in for the app's update server (app.updates.example), which can't be had here: it serves
// /app/appVersion.php on a loopback port, answering with the version record read from the JSON file it
// is given, at each request. The app keeps its URL and reaches the stand-in through the JVM's proxy
// settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// Run after the build: java -cp target/classes updateserver.UpdateServer PORT FILE
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path record = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/appVersion.php", exchange -> {
            byte[] body = Files.readAllBytes(record);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Update server stand-in on 127.0.0.1:" + port + ", serving " + record);
    }
}
