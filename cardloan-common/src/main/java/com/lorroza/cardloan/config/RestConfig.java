/*
 * Builds two HTTP client beans. One is a blocking RestTemplate on a pooled Apache HttpClient, and
 * the other is an AsyncRestTemplate whose JDK HttpURLConnection requests run on a thread pool from
 * ExecutorFactory. The private methods form a chain that only the bean methods call: restTemplate
 * uses apacheClientHttpRequestFactory, which uses httpClient, clientBuilder, connectionManager and
 * defaultHeaders. Each pass through that chain creates a fresh connection pool, so the pool is
 * shared only through the RestTemplate bean that owns it.
 */
package com.lorroza.cardloan.config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestConfig {

    @Bean
    public RestTemplate restTemplate() {
        // Pooled, kept-alive Apache connections back every call made through this template.
        RestTemplate restTemplate = new RestTemplate(apacheClientHttpRequestFactory());
        // Spring's default converter list is replaced, not extended, so only the seven converters
        // from messageConverters() are consulted. RestTemplate tries them in list order and uses
        // the first one that supports the body type and media type.
        restTemplate.setMessageConverters(messageConverters()); // 替换原有的转换器
        return restTemplate;
    }

    @Bean
    public AsyncRestTemplate asyncRestTemplate() {
        SimpleClientHttpRequestFactory asyncRequestFactory = jdkClientHttpRequestFactory();
        // SimpleClientHttpRequestFactory can only create async requests once a task executor is
        // set; each request then runs on a thread named with the AsyncRestTemplate- prefix.
        asyncRequestFactory.setTaskExecutor(ExecutorFactory.taskExecutor(5, 9, 5, "AsyncRestTemplate-"));
        return new AsyncRestTemplate(asyncRequestFactory);
    }

    /**
     * 7种converter，ByteArrayHttpMessageConverter放在第一位
     */
    private List<HttpMessageConverter<?>> messageConverters() {
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
        // ByteArray comes first so a byte[] body is written raw before any later converter, such
        // as Jackson, can claim it.
        messageConverters.add(new ByteArrayHttpMessageConverter());
        // The charset is fixed to UTF-8 because StringHttpMessageConverter otherwise defaults to
        // ISO-8859-1.
        messageConverters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
        messageConverters.add(new ResourceHttpMessageConverter());
        messageConverters.add(new SourceHttpMessageConverter());
        messageConverters.add(new AllEncompassingFormHttpMessageConverter());
        messageConverters.add(new Jaxb2RootElementHttpMessageConverter());
        // Jackson is last, so JSON serialisation applies only to types that no earlier converter
        // supports.
        messageConverters.add(new MappingJackson2HttpMessageConverter());
        return messageConverters;
    }

    /**
     * JDK客户端工厂
     */
    private SimpleClientHttpRequestFactory jdkClientHttpRequestFactory() {
        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        // With buffering off, request bodies are streamed to the connection instead of being
        // collected in memory first.
        clientHttpRequestFactory.setBufferRequestBody(false);
        // The 8000 ms connect limit and 8000 ms read limit apply only to the async template. The
        // blocking template uses its own 15000 ms limits.
        clientHttpRequestFactory.setConnectTimeout(8000);
        clientHttpRequestFactory.setReadTimeout(8000);
        return clientHttpRequestFactory;
    }


    /**
     * Apache客户端工厂
     */
    private HttpComponentsClientHttpRequestFactory apacheClientHttpRequestFactory() {
        CloseableHttpClient httpClient = httpClient();
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        clientHttpRequestFactory.setBufferRequestBody(false);
        // Waiting for a free pooled connection is capped at 200 ms, far below the 15000 ms connect
        // and read limits. An exhausted pool therefore times out quickly instead of holding
        // callers.
        clientHttpRequestFactory.setConnectionRequestTimeout(200);
        clientHttpRequestFactory.setConnectTimeout(15000);
        clientHttpRequestFactory.setReadTimeout(15000);
        return clientHttpRequestFactory;
    }

    /**
     * 使用HttpClientBuilder生成CloseableHttpClient
     */
    private CloseableHttpClient httpClient() {
        return clientBuilder().build();
    }

    /**
     * 生成HttpClientBuilder
     */
    private HttpClientBuilder clientBuilder() {
        HttpClientBuilder clientBuilder = HttpClients.custom();
        clientBuilder.setConnectionManager(connectionManager());
        // DefaultConnectionKeepAliveStrategy follows the server's Keep-Alive timeout when one is
        // sent. Without one, it keeps the connection with no limit, so here the pool's 30-second
        // lifetime bounds it.
        clientBuilder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
        clientBuilder.setDefaultHeaders(defaultHeaders());
        return clientBuilder;
    }

    /**
     * 默认keep-alive
     */
    private Collection<? extends Header> defaultHeaders() {
        List<Header> headers = new ArrayList<>();
        // This header is added to every request built by this client.
        headers.add(new BasicHeader("Connection", "Keep-Alive"));
        return headers;
    }

    /**
     * 使用连接池管理HttpClient连接对象
     */
    private PoolingHttpClientConnectionManager connectionManager() {
        // A pooled connection lives at most 30 seconds from creation, whatever the keep-alive
        // setting; after that it is closed instead of reused.
        PoolingHttpClientConnectionManager poolingConnectionManager = new PoolingHttpClientConnectionManager(30, TimeUnit.SECONDS);
        poolingConnectionManager.setMaxTotal(1000); // connection pool size
        // A per-route limit of 800 out of 1000 lets one host take most of the pool while still
        // leaving 200 connections for other hosts.
        poolingConnectionManager.setDefaultMaxPerRoute(800); // concurrent connections to one HOST
        return poolingConnectionManager;
    }
}
