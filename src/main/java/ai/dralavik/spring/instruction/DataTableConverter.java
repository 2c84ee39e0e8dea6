/*
 * Shared by every adapter that takes rows, this class turns step rows into the core's Cucumber
 * DataTable.
 */
package ai.dralavik.spring.instruction;

import io.cucumber.datatable.DataTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 將 List&lt;Map&lt;String,String&gt;&gt; 合併後轉換為 io.cucumber.datatable.DataTable，
 * 以便 core 接受 Cucumber 型別。
 *
 * <p>所有 Map 的鍵依首見順序作為表頭，對應值組成唯一一列資料；
 * 同名鍵以後出現者的值為準。
 */
final class DataTableConverter {

    private DataTableConverter() {}

    static DataTable toDataTable(List<Map<String, String>> columns) {
        // A list that holds only empty maps passes this check and produces a table with an empty
        // header row and an empty value row.
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("dataTable 不可為 null 或空");
        }
        // Example: [{a=1, b=2}, {b=3, c=4}] gives headers [a, b, c] and values [1, 3, 4]. putAll
        // overwrites b's value but keeps b in its first position.
        Map<String, String> merged = new LinkedHashMap<>();
        for (Map<String, String> column : columns) {
            merged.putAll(column);
        }
        List<String> headers = new ArrayList<>(merged.keySet());
        List<String> values = new ArrayList<>();
        for (String h : headers) {
            values.add(merged.get(h));
        }
        return DataTable.create(List.of(headers, values));
    }

}
