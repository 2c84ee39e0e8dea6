/*
 * Forwards response checks to the core DataTableResponseValidate, fetching the delegate on each
 * call.
 */
package ai.dralavik.spring.instruction;

import ai.dralavik.core.instruction.DataTableResponseValidate;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ResponseValidateAdapter implements ResponseValidateInstruction {

    private final Supplier<DataTableResponseValidate> delegate;

    public ResponseValidateAdapter(Supplier<DataTableResponseValidate> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void validate(String summary, String statusCode, List<Map<String, String>> dataTable) throws Exception {
        // A null table passes through as null, so a step can check only the status. An empty list
        // still reaches the converter and throws IllegalArgumentException.
        delegate.get().validate(summary, statusCode, dataTable != null ? DataTableConverter.toDataTable(dataTable) : null);
    }

}
