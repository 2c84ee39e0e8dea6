package ai.dralavik.core.spec.api.model;

import java.util.List;

/**
 * 受測服務的 API 規格。
 */
public class ApiSpec {

    private final List<ApiOperation> operations;

    /**
     * @param operations 所有 API 操作
     */
    public ApiSpec(List<ApiOperation> operations) {
        // Copied, so later changes to the caller's list do not affect lookups; a null entry fails
        // here.
        this.operations = List.copyOf(operations);
    }

    /**
     * 依 summary 取得 API 操作。
     *
     * @param summary API 的 summary
     * @return API 操作
     * @throws IllegalArgumentException 找不到此 summary 時，訊息列出已知的 summary
     */
    public ApiOperation find(String summary) {
        for (ApiOperation operation : operations) {
            // Exact, case-sensitive match; with duplicate summaries the first one wins.
            if (operation.getSummary().equals(summary)) {
                return operation;
            }
        }
        throw new IllegalArgumentException("[DralaVik] 找不到 API '" + summary + "'。已知的 API: "
                + operations.stream().map(ApiOperation::getSummary).toList());
    }

}
