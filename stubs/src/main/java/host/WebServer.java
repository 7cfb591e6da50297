// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.query.QFilter;

/**
 * A data center's HTTP server on a loopback port: the sign-in stand-in (/api/getAppToken.do,
 * /api/login.do: tokens for a known user of the data center, refusal otherwise) and the web APIs
 * the apps deploy (webapi/&lt;app&gt;.properties): IWebApiService services under
 * /kapi/app/&lt;app&gt;/&lt;apiName&gt; and open API controllers under /kapi/v2/&lt;app&gt;/&lt;mapping&gt;.
 * Each request runs as the user its access token was given to.
 */
public final class WebServer {
    private static final List<HttpServer> SERVERS = new ArrayList<>();

    private final DataCenter dc;
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> appTokens = new ConcurrentHashMap<>();

    private WebServer(DataCenter dc) {
        this.dc = dc;
    }

    /** Starts the data center's server and returns its base URL. */
    public static String start(DataCenter dc) throws IOException {
        WebServer web = new WebServer(dc);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", web::handle);
        server.start();
        synchronized (SERVERS) {
            SERVERS.add(server);
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        FileStore.setDomainContextUrl(url);
        return url;
    }

    public static void stopAll() {
        synchronized (SERVERS) {
            SERVERS.forEach(server -> server.stop(0));
            SERVERS.clear();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
        }
        RequestContext ctx = new RequestContext(dc);
        DataCenter.enter(ctx);
        int status = 200;
        Object answer;
        try {
            if ("/api/getAppToken.do".equals(path)) {
                answer = appToken(body);
            } else if ("/api/login.do".equals(path)) {
                answer = login(body);
            } else {
                String token = param(exchange, "access_token");
                Long user = token == null ? null : accessTokens.get(token);
                if (user == null) {
                    status = 401;
                    answer = signInAnswer(false, "errorMsg", "access_token 无效");
                } else {
                    ctx.setCurrUserId(user);
                    answer = api(path, body);
                }
            }
        } catch (Exception e) {
            status = 500;
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            answer = signInAnswer(false, "errorMsg", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static JSONObject signInAnswer(boolean success, String key, Object value) {
        JSONObject answer = new JSONObject();
        answer.put("state", success ? "success" : "error");
        answer.put(key, value);
        return answer;
    }

    /** An app token for this data center's account. */
    private Object appToken(JSONObject body) {
        if (!dc.getName().equals(body.getString("accountId"))) {
            return signInAnswer(false, "errorMsg", "账套不存在：" + body.getString("accountId"));
        }
        String token = UUID.randomUUID().toString();
        appTokens.put(token, Boolean.TRUE);
        return signInAnswer(true, "data", Map.of("app_token", token));
    }

    /** An access token for a user of this data center, found by the phone number given. */
    private Object login(JSONObject body) {
        if (!appTokens.containsKey(String.valueOf(body.getString("apptoken")))) {
            return signInAnswer(false, "errorMsg", "app_token 无效");
        }
        List<DynamicObject> users = Query.load("bos_user",
                new QFilter("phone", "=", body.getString("user")).toArray(), null, 1);
        if (users.isEmpty()) {
            return signInAnswer(false, "errorMsg", "用户不存在：" + body.getString("user"));
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, (Long) users.get(0).getPkValue());
        return signInAnswer(true, "data", Map.of("access_token", token));
    }

    private static Properties app(String app) throws IOException {
        Properties props = new Properties();
        try (InputStream in = WebServer.class.getResourceAsStream("/webapi/" + app + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("no web API of app " + app);
            }
            props.load(in);
        }
        return props;
    }

    private static Object api(String path, JSONObject body) throws Exception {
        String[] parts = path.split("/", 5);
        if (parts.length == 5 && "kapi".equals(parts[1]) && "app".equals(parts[2])) {
            Class<?> factory = Class.forName(app(parts[3]).getProperty("services"));
            Object service = factory.getMethod("getService", String.class).invoke(null, parts[4]);
            return service.getClass().getMethod("service", Map.class).invoke(service, body);
        }
        if (parts.length == 5 && "kapi".equals(parts[1]) && "v2".equals(parts[2])) {
            String mapping = parts[4];
            for (String className : app(parts[3]).getProperty("controllers").split(",")) {
                Class<?> controller = Class.forName(className.trim());
                if (!parts[3].equals(controller.getAnnotation(ApiController.class).value())) {
                    continue;
                }
                String base = value(controller.getAnnotation(ApiMapping.class));
                for (Method method : controller.getMethods()) {
                    ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                    if (post != null && mapping.equals(join(base, post.value()))) {
                        return method.invoke(controller.getDeclaredConstructor().newInstance(), body);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no API at " + path);
    }

    private static String value(ApiMapping mapping) {
        return mapping == null ? "" : mapping.value();
    }

    private static String join(String base, String path) {
        String joined = (base + "/" + path).replaceAll("/+", "/");
        return joined.startsWith("/") ? joined.substring(1) : joined;
    }
}
