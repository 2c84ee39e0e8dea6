package ai.dralavik.core.instruction;

import io.cucumber.datatable.DataTable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 將只有一列資料的 DataTable 讀為「表頭 → 儲存格」。
 */
final class DataRow {

    private DataRow() {}

    static Map<String, String> of(DataTable dataTable) {
        // DataTable.asMaps needs a converter, which a table built by DataTable.create lacks, so
        // the raw rows are read instead.
        List<String> headers = dataTable.row(0);
        List<String> cells = dataTable.row(1);
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            row.put(headers.get(i), cells.get(i));
        }
        return row;
    }

}
