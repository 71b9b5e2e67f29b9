/*
 * Stand-in for the Backendless server, which can't be had here: a small HTTP server on 127.0.0.1
 * that speaks the SDK's AMF protocol (decoded and encoded with the weborb classes inside the SDK
 * jar) and keeps its tables in memory. It serves only what the app calls: UserService register,
 * login and logout; PersistenceService find (with a field='value' where clause) and save; and the
 * REST GET <appId>/<key>/data/<table> as a JSON array. Tests start it in-process; on its own:
 * main(port).
 */
package standin;

import com.backendless.persistence.BackendlessDataQuery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import weborb.message.Body;
import weborb.message.Header;
import weborb.message.Message;
import weborb.reader.MessageDataReader;
import weborb.types.IAdaptingType;
import weborb.util.io.ISerializer;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.ErrMessage;
import weborb.v3types.ReqMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendlessStandIn {

    private static final Pattern WHERE = Pattern.compile("\\s*(\\w+)\\s*=\\s*'((?:[^']|'')*)'\\s*");

    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final HttpServer server;

    public BackendlessStandIn(int port) throws IOException {
        weborb.config.ORBConfig.getORBConfig();
        weborb.util.log.Log.removeLogger("default");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backendless stand-in at " + new BackendlessStandIn(Integer.parseInt(args[0])).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        String contentType = "application/x-amf";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/binary")) {
                reply = amf(exchange);
            } else {
                String[] parts = path.split("/");
                reply = Serializer.toBytes(rows(parts[parts.length - 1]), ISerializer.JSON);
                contentType = "application/json";
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] amf(HttpExchange exchange) throws Exception {
        Message message = new MessageDataReader().readMessage(exchange.getRequestBody());
        ReqMessage req = (ReqMessage) ((IAdaptingType) ((Object[]) message.getRequestBodyData())[0]).defaultAdapt();
        Object[] raw = (Object[]) ((Object[]) req.body.body)[0];
        Object[] args = new Object[raw.length];
        for (int i = 0; i < raw.length; i++) {
            args[i] = raw[i] instanceof IAdaptingType ? ((IAdaptingType) raw[i]).defaultAdapt() : raw[i];
        }
        AckMessage ack;
        try {
            ack = new AckMessage(req.messageId, null, call(req.operation, args), null);
        } catch (Fault fault) {
            ErrMessage err = new ErrMessage();
            err.correlationId = req.messageId;
            err.faultCode = fault.code;
            err.faultString = fault.getMessage();
            err.faultDetail = fault.getMessage();
            ack = err;
        }
        Body body = new Body("/1/onResult", "null", -1, ack);
        return Serializer.toBytes(new Message(3.0f, new Header[0], new Body[] {body}), ISerializer.AMF3);
    }

    private synchronized Object call(String operation, Object[] args) throws Fault {
        switch (operation) {
            case "register": {
                Map<String, Object> user = new HashMap<>((Map<String, Object>) args[0]);
                if (findUser((String) user.get("email")) != null) {
                    throw new Fault("3033", "User already exists.");
                }
                user.put("objectId", UUID.randomUUID().toString());
                rows("Users").add(user);
                return withoutPassword(user);
            }
            case "login": {
                Map<String, Object> user = findUser((String) args[0]);
                if (user == null || !String.valueOf(user.get("password")).equals(args[1])) {
                    throw new Fault("3003", "Invalid login or password.");
                }
                Map<String, Object> reply = withoutPassword(user);
                reply.put("user-token", UUID.randomUUID().toString());
                return reply;
            }
            // Logout keeps no session state and returns null; the real Backendless server
            // invalidates the user token on logout.
            case "logout":
                return null;
            case "find":
                // weborb gives the SDK's own query class where it is on the class path, else a map
                return find((String) args[0], args[1] instanceof BackendlessDataQuery
                        ? ((BackendlessDataQuery) args[1]).getWhereClause()
                        : (String) ((Map<String, Object>) args[1]).get("whereClause"));
            case "save":
                return save((String) args[0], (Map<String, Object>) args[1]);
            default:
                throw new Fault("0", "Not served by the stand-in: " + operation);
        }
    }

    private List<Map<String, Object>> rows(String table) {
        synchronized (this) {
            return tables.computeIfAbsent(table, t -> new ArrayList<>());
        }
    }

    private Map<String, Object> findUser(String email) {
        for (Map<String, Object> user : rows("Users")) {
            if (user.get("email").equals(email)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> withoutPassword(Map<String, Object> user) {
        Map<String, Object> reply = new HashMap<>(user);
        reply.remove("password");
        return reply;
    }

    private List<Map<String, Object>> find(String table, String whereClause) throws Fault {
        if (whereClause == null) {
            // All rows come back at once, unlike Backendless, which pages find results at ten per
            // page unless told otherwise.
            return new ArrayList<>(rows(table));
        }
        Matcher matcher = WHERE.matcher(whereClause);
        // Only a single field='value' equality is understood here, and any other clause throws;
        // Backendless accepts full SQL-style conditions with AND, OR, LIKE, comparisons and more.
        if (!matcher.matches()) {
            throw new Fault("1017", "Invalid where clause: " + whereClause);
        }
        String value = matcher.group(2).replace("''", "'");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows(table)) {
            if (value.equals(row.get(matcher.group(1)))) {
                found.add(row);
            }
        }
        return found;
    }

    private Map<String, Object> save(String table, Map<String, Object> values) {
        Object objectId = values.get("objectId");
        for (Map<String, Object> row : rows(table)) {
            if (objectId != null && objectId.equals(row.get("objectId"))) {
                row.putAll(values);
                return row;
            }
        }
        Map<String, Object> row = new HashMap<>(values);
        row.put("objectId", UUID.randomUUID().toString());
        rows(table).add(row);
        return row;
    }

    private static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
