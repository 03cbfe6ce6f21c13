/*
 * Holds per-column result metadata as plain fields: display size, type, precision, scale,
 * nullability, label, catalog, type, schema and table names, and boolean column flags.
 */
package JData2_0.sql;

class ColAttrib {
	public int nColumnDisplaySize;
	public int nColumnType;
	public int nPrecision;
	public int nScale;
	public int nNullable;
	public String strColumnLabel;
	public String strCatalogName;
	public String strColumnTypeName;
	public String strSchemaName;
	public String strTableName;
	boolean bAutoIncrement;
	boolean bCaseSensitive;
	boolean bCurrency;
	boolean bNullable;
	boolean bDefiniteWriteable;
	boolean bWriteable;
	boolean bReadOnly;
	boolean bSearchable;
	boolean bSigned;

}
