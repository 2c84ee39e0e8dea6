package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.FeatureArgumentResolver;

import io.cucumber.datatable.DataTable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 將只有一列資料的 DataTable 讀為「表頭 → 解析後的儲存格」。
 */
final class DataRow {

    private DataRow() {}

    static Map<String, Object> resolve(DataTable dataTable, FeatureArgumentResolver resolver) {
        // DataTable.asMaps needs a converter, which a table built by DataTable.create lacks, so
        // the raw rows are read instead.
        List<String> headers = dataTable.row(0);
        // Only the first data row is read; any further rows are ignored.
        List<String> cells = dataTable.row(1);
        // LinkedHashMap keeps the header order and, unlike Map.of, accepts null values.
        Map<String, Object> row = new LinkedHashMap<>();
        // A repeated header keeps its first position but takes the later cell's value.
        for (int i = 0; i < headers.size(); i++) {
            row.put(headers.get(i), resolver.resolve(cells.get(i)));
        }
        return row;
    }

}
