/*
 * Runs a TestRequest through Spring MockMvc against the application context, with no network
 * socket, and turns the MvcResult into a TestResponse. Each call builds a fresh request from the
 * method, URL, headers, query parameters and optional body, performs it, then copies the status,
 * the body and every response header into the result.
 */
package ai.dralavik.spring.http;

import ai.dralavik.core.http.HttpClientAdapter;
import ai.dralavik.core.http.TestRequest;
import ai.dralavik.core.http.TestResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 使用 Spring MockMvc 直接測試，無需啟動 HTTP server。
 */
public class MockMvcHttpClientAdapter implements HttpClientAdapter {

    private final MockMvc mockMvc;

    public MockMvcHttpClientAdapter(MockMvc mockMvc) {
        this.mockMvc = mockMvc;
    }

    @Override
    public TestResponse execute(TestRequest request) throws Exception {
        HttpMethod springMethod = HttpMethod.valueOf(request.getMethod());
        MockHttpServletRequestBuilder builder = MockMvcRequestBuilders.request(springMethod, request.getUrl());

        // Each value is added separately, so a header with several values keeps all of them in
        // their list order.
        request.getHeaders().forEach((key, values) -> values.forEach(value -> builder.header(key, value)));
        request.getQueryParams().forEach((key, value) -> builder.queryParam(key, value));
        // With no body, no content is set at all, so body-less methods such as GET send nothing.
        if (request.getBody() != null) builder.content(request.getBody());

        MvcResult result = mockMvc.perform(builder).andReturn();
        int status = result.getResponse().getStatus();
        // A response without a charset is read as UTF-8, the charset of JSON, not the mock's ISO-8859-1.
        String body = result.getResponse().getContentAsString(StandardCharsets.UTF_8);

        // LinkedHashMap keeps header names in the order the mock response lists them. Each value
        // list is copied into a new ArrayList, so the TestResponse holds lists of its own.
        Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
        result.getResponse().getHeaderNames().forEach(name ->
                responseHeaders.put(name, new ArrayList<>(result.getResponse().getHeaders(name))));

        return new TestResponse(status, body, responseHeaders);
    }

}
