package com.soltador.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's own server (a game's server, not in this repository): a plain HTTP
 * server on 127.0.0.1 that tests start on port 0. /getkey answers the billing public key it was
 * given; /order makes an order, echoing what the order names with a new orderId; /deliver
 * delivers a purchase, which must carry (in its Google Play developer payload) an order this
 * server made, else error 404; any other path (the lifecycle pixels) gets an empty answer. Each
 * request is recorded as "METHOD /path?query body". A reply put in replies for a path is given
 * instead, for as long as it stays there.
 */
public class GameServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> replies = new ConcurrentHashMap<String, String>();

    private final HttpServer mServer;
    private final String mPublicKey;
    private final Set<String> mOrders = Collections.synchronizedSet(new HashSet<String>());

    public GameServer(String publicKey) throws IOException {
        mPublicKey = publicKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + text);
        String reply = replies.get(path);
        if (reply == null) {
            try {
                reply = reply(path, text);
            } catch (Exception e) {
                reply = "{\"errorCode\":400,\"errorMessage\":" + JSONObject.quote(e.toString()) + "}";
            }
        }
        byte[] out = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private String reply(String path, String body) throws Exception {
        if (path.equals("/getkey")) {
            return new JSONObject().put("errorCode", 0).put("publicKey", mPublicKey).toString();
        }
        if (path.equals("/order")) {
            JSONObject order = new JSONObject(body);
            String orderId = "order-" + (mOrders.size() + 1);
            mOrders.add(orderId);
            return order.put("errorCode", 0).put("orderId", orderId).toString();
        }
        if (path.equals("/deliver")) {
            JSONObject delivery = new JSONObject(body);
            if (delivery.has("purchaseData")) {
                String payload = new JSONObject(delivery.getString("purchaseData")).optString("developerPayload");
                String orderId = payload.isEmpty() ? "" : new JSONObject(payload).optString("orderId");
                if (!mOrders.contains(orderId)) {
                    return new JSONObject().put("errorCode", 404).put("errorMessage", "unknown order " + orderId).toString();
                }
            }
            return new JSONObject().put("errorCode", 0).toString();
        }
        return "";
    }
}
