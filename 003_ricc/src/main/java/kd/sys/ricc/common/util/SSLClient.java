/*
 * An HttpClient that forwards every call to an inner client built by
 * HttpClients.custom().useSystemProperties(), so proxy, SSL and similar settings come from JVM
 * system properties. Each instance owns its inner client, and closing the instance closes that
 * client.
 */
package kd.sys.ricc.common.util;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * https目标数据中心使用的HttpClient，由HttpClient自带的构建器创建
 */
public class SSLClient extends CloseableHttpClient {

    /**
     * Built once per instance, so each SSLClient holds its own connection resources until close is
     * called.
     */
    private final CloseableHttpClient client = HttpClients.custom().useSystemProperties().build();

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // The execute overloads inherited from CloseableHttpClient end up here, so every request
        // runs on the inner client.
        return client.execute(target, request, context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public HttpParams getParams() {
        return client.getParams();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
