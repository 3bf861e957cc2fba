/*
 * Bundles table metadata with its user class info so both can be returned as one value.
 */
package welmeto.management.datamanagement;

public class AddTableResultInfo {
    public TableMeta Meta;
    public UserClassInfo ClassInfo;

    public AddTableResultInfo() {
    }

    public AddTableResultInfo(TableMeta meta, UserClassInfo classInfo) {
        Meta = meta;
        ClassInfo = classInfo;
    }
}
