/*
 * Stand-in for the collection server: prints each request to /i (path and JSON body) and answers 200.
 * Start it with: java stubs/server/CollectionServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CollectionServer {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final HttpServer http;

    public CollectionServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/i", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestURI().getPath() + " " + body);
            received.add(body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new CollectionServer(Integer.parseInt(args[0]));
    }
}
