/*
 * Lets test code drive MockMvc request builders, read HttpHeaders and call TestRestTemplate
 * without compiling against method signatures that differ between Spring versions. Each public
 * method finds its target Method by reflection through resolve, resolveFirst or tryResolve, caches
 * it in the shared METHOD_CACHE under a fixed string key, and then invokes it. Lookup failures and
 * invocation failures both surface as IllegalStateException with the cause attached. If resolution
 * throws inside computeIfAbsent, nothing is cached and the next call tries again.
 */
package ai.dralavik.spring.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP mock / real 轉接層，以反射在 runtime 解析版本相依的 Spring API。
 *
 * <p>mock 路徑透過 {@code getMethod}/{@code invoke} 呼叫 MockHttpServletRequestBuilder 與 HttpHeaders；
 * real 路徑透過反射呼叫 TestRestTemplate 的
 * {@code exchange(String, HttpMethod, HttpEntity, Class, Object...)}。
 *
 * <p>Method 物件以 {@code ConcurrentHashMap} cache，避免每次反射查詢的重複開銷。</p>
 */
public final class SpringTestCompat {

    /**
     * Private so this holder of static helpers is never instantiated.
     */
    private SpringTestCompat() {
    }

    // ================================================================ Reflection cache

    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    // ================================================================ MockHttpServletRequestBuilder

    public static void addHeader(final MockHttpServletRequestBuilder builder,
                                  final String            key,
                                  final String            value) {
        // header is declared as header(String, Object...), and reflective invoke does not pack
        // varargs, so the single value must already be wrapped in an Object array as the second
        // argument.
        invokeBuilder(builder, "header",
                new Class<?>[]{String.class, Object[].class},
                new Object[]{key, new Object[]{value}});
    }

    public static void addQueryParam(final MockHttpServletRequestBuilder builder,
                                       final String            key,
                                       final String            value) {
        // queryParam takes String varargs, so the one value goes in a one-element String array to
        // match the String[] parameter type.
        invokeBuilder(builder, "queryParam",
                new Class<?>[]{String.class, String[].class},
                new Object[]{key, new String[]{value}});
    }

    public static void setContent(final MockHttpServletRequestBuilder builder,
                                    final String            body) {
        invokeBuilder(builder, "content",
                new Class<?>[]{String.class},
                new Object[]{body});
    }

    private static void invokeBuilder(final MockHttpServletRequestBuilder builder,
                                        final String                  name,
                                        final Class<?>[]              paramTypes,
                                        final Object[]                args) {
        // The cache key holds only the method name, so each name stays tied to the one parameter
        // list its caller passes; the Method is found once on MockHttpServletRequestBuilder and
        // reused for every builder instance.
        final Method m = METHOD_CACHE.computeIfAbsent("builder#" + name,
                k -> resolve(MockHttpServletRequestBuilder.class, name, paramTypes));
        try {
            // The return value is discarded, so callers keep working with the builder they passed
            // in.
            m.invoke(builder, args);
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the builder method arrives as InvocationTargetException,
            // which is also a ReflectiveOperationException and is wrapped here too.
            throw new IllegalStateException("[SpringTestCompat] 呼叫 MockHttpServletRequestBuilder." + name + " 失敗", e);
        }
    }

    // ================================================================ HttpHeaders.toMap

    /**
     * 把 HttpHeaders 轉為 {@code Map<String, List<String>>}。
     *
     * 名稱以 headerNames()（不存在時用 keySet()）取得，再逐一查值；每個值列表複製成新 ArrayList，
     * 避免 caller 改到原資料，無值時放入空列表。
     */
    public static Map<String, List<String>> toMap(final HttpHeaders headers) {
        final Map<String, List<String>> out = new LinkedHashMap<>();
        // Keys follow the order of the names collection, which LinkedHashMap keeps; for example
        // names [Accept, Host] with Accept mapped to [a, b] give {Accept=[a, b], Host=...} in that
        // order.
        for (final String name : headerNames(headers)) {
            final List<String> values = headerValues(headers, name);
            // A null lookup becomes an empty list rather than a null value, so every returned key
            // maps to a list the caller may modify.
            out.put(name, values != null ? new ArrayList<>(values) : new ArrayList<>());
        }
        return out;
    }

    private static Collection<String> headerNames(final HttpHeaders headers) {
        final Method m = METHOD_CACHE.computeIfAbsent("httpHeaders#names",
                k -> resolveFirst(HttpHeaders.class, "headerNames", "keySet"));
        try {
            return (Collection<String>) m.invoke(headers);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("[SpringTestCompat] 取得 HttpHeaders 名稱集合失敗", e);
        }
    }

    private static List<String> headerValues(final HttpHeaders headers, final String name) {
        // 優先使用 get(String)，不存在時 fallback 到 get(Object)。
        final Method m = METHOD_CACHE.computeIfAbsent("httpHeaders#get", k -> {
            final Method get = tryResolve(HttpHeaders.class, "get", String.class);
            // When get(String) is absent, resolve falls back to get(Object) and throws
            // IllegalStateException if that is missing too.
            return get != null ? get : resolve(HttpHeaders.class, "get", Object.class);
        });
        try {
            return (List<String>) m.invoke(headers, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("[SpringTestCompat] 取得 HttpHeaders 值失敗", e);
        }
    }

    // ================================================================ TestRestTemplate / RestTemplate

    /**
     * 以反射取得 TestRestTemplate 內部的 RestTemplate instance，
     * 將其 request factory 設為 {@link HttpComponentsClientHttpRequestFactory}。
     */
    public static void configureApacheRequestFactory(final Object testRestTemplate) {
        try {
            // getRestTemplate is looked up on the runtime class on every call without caching, and
            // its result is cast to RestTemplate; a ClassCastException from that cast is not
            // wrapped.
            final Object restTemplate = testRestTemplate.getClass()
                    .getMethod("getRestTemplate")
                    .invoke(testRestTemplate);
            ((RestTemplate) restTemplate).setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "[SpringTestCompat] 設定 TestRestTemplate 的 request factory 失敗", e);
        }
    }

    /**
     * 以反射對 TestRestTemplate 呼叫 exchange(String, HttpMethod, HttpEntity, Class, Object...)，
     * 回傳以 String 為 body 的 ResponseEntity。
     */
    public static ResponseEntity<String> exchange(final Object testRestTemplate,
                                                    final String url,
                                                    final HttpMethod method,
                                                    final HttpEntity<String> entity) {
        try {
            // The Method is resolved against the runtime class of the first object passed and kept
            // under one fixed key, so later calls reuse it.
            final Method m = METHOD_CACHE.computeIfAbsent("trt#exchange", k ->
                    resolve(testRestTemplate.getClass(), "exchange",
                            String.class, HttpMethod.class, HttpEntity.class, Class.class, Object[].class));
            // String.class makes the body come back as a String, and the empty Object array fills
            // the uri-variables varargs slot, which reflection requires explicitly.
            return (ResponseEntity<String>) m.invoke(testRestTemplate, url, method, entity, String.class, new Object[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("[SpringTestCompat] TestRestTemplate.exchange 失敗", e);
        }
    }

    // ================================================================ Reflection helpers

    private static Method resolve(final Class<?>   type,
                                   final String     name,
                                   final Class<?>... paramTypes) {
        // Turns a missing method into an IllegalStateException naming the class and the method.
        final Method m = tryResolve(type, name, paramTypes);
        if (m == null) {
            throw new IllegalStateException(
                    "[SpringTestCompat] 在 " + type.getName() + " 找不到方法 " + name);
        }
        return m;
    }

    /** 找出名稱陣列裡第一個存在的無參數 method（用來選用 headerNames/keySet 等）。 */
    private static Method resolveFirst(final Class<?> type, final String... names) {
        // Names are tried in the order given, so an earlier name wins when several exist.
        for (final String name : names) {
            // No parameter types are passed, so only zero-argument methods match.
            final Method m = tryResolve(type, name);
            if (m != null) return m;
        }
        throw new IllegalStateException(
                "[SpringTestCompat] 在 " + type.getName() + " 找不到任一方法: " + String.join("/", names));
    }

    private static Method tryResolve(final Class<?> type, final String name, final Class<?>... paramTypes) {
        try {
            // getMethod sees only public methods, inherited ones included; NoSuchMethodException
            // becomes null so callers can try alternatives.
            return type.getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
