/*
 * Tests the HTTP adapters without a server. MockRestServiceServer, bound to a TestRestTemplate's
 * RestTemplate, stands in for the remote side and checks the exact URL and headers sent. A second
 * test calls each SpringTestCompat helper on real Spring builders and headers, confirming the
 * reflective calls reach the Spring methods.
 */
package ai.dralavik.spring.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import ai.dralavik.core.http.TestRequest;
import ai.dralavik.spring.compat.SpringTestCompat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * TestRestTemplate adapter 的 URL 編碼，以及 {@link SpringTestCompat} 以反射呼叫的 Spring API。
 */
class HttpAdaptersTest {

    @Test
    void testRestTemplateAdapterEncodesTheUrlOnce() throws Exception {
        TestRestTemplate restTemplate = new TestRestTemplate();
        TestRestTemplateHttpClientAdapter adapter = new TestRestTemplateHttpClientAdapter(restTemplate);
        // Binding replaces that RestTemplate's request factory, so it must happen before execute;
        // verify fails if an expected request was never made.
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate.getRestTemplate()).build();
        // The spaces in the path and query value each appear once as %20, not double-encoded as
        // %2520, and both X-Id values are sent.
        server.expect(requestTo("/users/a%20b?q=c%20d")).andExpect(header("X-Id", "1", "2"))
                .andRespond(withStatus(HttpStatus.NOT_FOUND));

        TestRequest request = new TestRequest("GET", "/users/a b", Map.of("X-Id", List.of("1", "2")),
                Map.of("q", "c d"), null);
        // A 404 comes back as a status on the returned response rather than as an exception.
        assertEquals(404, adapter.execute(request).getStatus());
        server.verify();

        // Percent signs, braces and non-ASCII text in a query value are sent as written
        server.reset();
        // "%" becomes %25, the braces %7B and %7D, and é its UTF-8 bytes %C3%A9. The value is thus
        // treated neither as a URI template nor as already encoded.
        server.expect(requestTo("/users?q=100%25%7Bx%7D%C3%A9")).andRespond(withStatus(HttpStatus.OK));
        assertEquals(200, adapter.execute(new TestRequest("GET", "/users", Map.of(),
                Map.of("q", "100%{x}\u00e9"), null)).getStatus());
        server.verify();
    }

    @Test
    void springTestCompatReachesTheSpringApi() throws Exception {
        MockHttpServletRequestBuilder builder = MockMvcRequestBuilders.post("/users");
        // Header, query parameter and content are set only through the reflective helpers;
        // buildRequest then shows what each one set.
        SpringTestCompat.addHeader(builder, "X-Id", "7");
        SpringTestCompat.addQueryParam(builder, "q", "a b");
        SpringTestCompat.setContent(builder, "{}");
        MockHttpServletRequest request = builder.buildRequest(new MockServletContext());
        assertEquals("7", request.getHeader("X-Id"));
        assertEquals("a b", request.getParameter("q"));
        assertEquals("{}", new String(request.getContentAsByteArray()));

        HttpHeaders headers = new HttpHeaders();
        headers.add("X-Id", "1");
        headers.add("X-Id", "2");
        // toMap keeps every value of a repeated header, in the order added.
        assertEquals(Map.of("X-Id", List.of("1", "2")), SpringTestCompat.toMap(headers));

        TestRestTemplate restTemplate = new TestRestTemplate();
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate.getRestTemplate()).build();
        server.expect(requestTo("/users")).andRespond(withSuccess("ok", MediaType.TEXT_PLAIN));
        // exchange returns the ResponseEntity, so the stubbed text body "ok" is readable from it.
        assertEquals("ok", SpringTestCompat.exchange(restTemplate, "/users", HttpMethod.GET, new HttpEntity<>((String) null)).getBody());
    }

}
