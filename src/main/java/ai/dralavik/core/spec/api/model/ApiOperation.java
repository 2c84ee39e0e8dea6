package ai.dralavik.core.spec.api.model;

/**
 * API 規格中的一個操作。
 */
public class ApiOperation {

    private final String summary;
    private final String method;
    private final String path;

    /**
     * @param summary feature 檔用來指稱此 API 的名稱
     * @param method  HTTP 方法，例如 GET
     * @param path    路徑，可含 {@code {name}} 形式的路徑變數
     */
    public ApiOperation(String summary, String method, String path) {
        this.summary = summary;
        // Case kept as given; ApiCall upper-cases it, so "get" works.
        this.method = method;
        // Variables are matched by exact text, e.g. {id} by a cell headed id.
        this.path = path;
    }

    public String getSummary() {
        return summary;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

}
