/*
 * Forwards a non-existence check to the core EntityNonExistenceValidate. The delegate is resolved
 * through the supplier on every call, and the filter rows are merged into a one-row DataTable.
 */
package ai.dralavik.spring.instruction;

import ai.dralavik.core.instruction.EntityNonExistenceValidate;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class EntityNonExistenceValidateAdapter implements EntityNonExistenceValidateInstruction {

    private final Supplier<EntityNonExistenceValidate> delegate;

    public EntityNonExistenceValidateAdapter(Supplier<EntityNonExistenceValidate> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void assertNotExists(String entityName, List<Map<String, String>> dataTable) throws Exception {
        // The receiver is evaluated before the argument, so for a null or empty table the delegate
        // is still fetched before the converter throws IllegalArgumentException.
        delegate.get().assertNotExists(entityName, DataTableConverter.toDataTable(dataTable));
    }

}
