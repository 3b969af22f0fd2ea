/*
 * Has one constant, the value DataAccess.saveRecords returns after committing its rows.
 */
package app.data;

public enum ImportResult {
    ImportSuccess
}
