/*
 * Sends a TestRequest over real HTTP through TestRestTemplate and maps the returned ResponseEntity
 * back to a TestResponse. The constructor switches the template's request factory to Apache
 * HttpComponents before any request is made. This changes the template object that was passed in,
 * so every other holder of that same template also uses the new factory.
 */
package ai.dralavik.spring.http;

import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.http.TestRequest;
import ai.dralavik.core.http.TestResponse;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 使用 Spring TestRestTemplate 發 HTTP 請求。
 */
public class TestRestTemplateHttpClientAdapter implements HttpClientAdapter {

    private final TestRestTemplate restTemplate;

    public TestRestTemplateHttpClientAdapter(TestRestTemplate restTemplate) {
        this.restTemplate = restTemplate;
        // 改用 Apache HttpComponents 發送請求
        restTemplate.getRestTemplate().setRequestFactory(
                new HttpComponentsClientHttpRequestFactory());
    }

    @Override
    public TestResponse execute(TestRequest request) throws Exception {
        HttpMethod method = HttpMethod.valueOf(request.getMethod());

        HttpHeaders headers = new HttpHeaders();
        // HttpHeaders.put replaces the entry for a name, so each header name carries its whole
        // value list exactly once.
        request.getHeaders().forEach(headers::put);

        // path + query params
        UriComponentsBuilder uriBuilder =
                UriComponentsBuilder.fromPath(request.getUrl());
        request.getQueryParams().forEach(uriBuilder::queryParam);
        // Encoded once here and passed on as a URI, so exchange neither expands "{...}" nor encodes again.
        URI urlWithParams = uriBuilder.build().encode().toUri();

        // A null body gives an entity that carries only the headers.
        HttpEntity<String> entity = new HttpEntity<>(request.getBody(), headers);
        // Reading the body as String keeps it as raw text. TestRestTemplate does not raise on 4xx
        // or 5xx responses, so those statuses come back here as ordinary results.
        ResponseEntity<String> response = restTemplate.exchange(urlWithParams, method, entity, String.class);

        // The response headers form a map from names to value lists, so the copy keeps every value
        // and the header order.
        Map<String, List<String>> responseHeaders = new LinkedHashMap<>(response.getHeaders());
        return new TestResponse(response.getStatusCode().value(), response.getBody(), responseHeaders);
    }

}
