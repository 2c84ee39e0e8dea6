/*
 * Adapts the Spring-side API call instruction to the core ApiCall. Each method obtains the
 * delegate from the supplier at the moment of the call and hands over the step rows, merged into a
 * one-row DataTable.
 */
package ai.dralavik.spring.instruction;

import ai.dralavik.core.instruction.ApiCall;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * {@link ApiCallInstruction} 的實作，將呼叫轉發給 {@link ApiCall}。
 * 透過 Supplier 延遲取得實例。
 */
public class ApiCallAdapter implements ApiCallInstruction {

    private final Supplier<ApiCall> delegate;

    public ApiCallAdapter(Supplier<ApiCall> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void invokeWithActor(String summary, String token, List<Map<String, String>> dataTable) throws Exception {
        // The token is wrapped in a supplier that returns the same string on every call. The core
        // takes the table first and the summary second, which is the reverse of this method's
        // order.
        delegate.get().invokeWithActor(
                DataTableConverter.toDataTable(dataTable), summary, () -> token);
    }

    @Override
    public void invokeWithoutActor(String summary, List<Map<String, String>> dataTable) throws Exception {
        delegate.get().invokeWithoutActor(
                DataTableConverter.toDataTable(dataTable), summary);
    }

}
