/*
 * Forwards an existence check to the core EntityValidate. The delegate is fetched on every call,
 * and the filter rows are merged into one DataTable row.
 */
package ai.dralavik.spring.instruction;

import ai.dralavik.core.instruction.EntityValidate;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class EntityValidateAdapter implements EntityValidateInstruction {

    private final Supplier<EntityValidate> delegate;

    public EntityValidateAdapter(Supplier<EntityValidate> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void assertExists(String entityName, List<Map<String, String>> dataTable) throws Exception {
        // A null or empty table is rejected by the converter before assertExists runs.
        delegate.get().assertExists(entityName, DataTableConverter.toDataTable(dataTable));
    }

}
