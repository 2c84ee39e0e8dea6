/*
 * Forwards entity setup to the core EntitySetup. The delegate comes from the supplier on each
 * call, and the rows are merged into a one-row table.
 */
package ai.dralavik.spring.instruction;

import ai.dralavik.core.instruction.EntitySetup;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class EntitySetupAdapter implements EntitySetupInstruction {

    private final Supplier<EntitySetup> delegate;

    public EntitySetupAdapter(Supplier<EntitySetup> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setup(String entityName, List<Map<String, String>> dataTable) throws Exception {
        // A null or empty table makes the converter throw before setup runs.
        delegate.get().setup(entityName, DataTableConverter.toDataTable(dataTable));
    }

}
