/*
 * Describes a table's name and its key columns, either as single primary and foreign keys or as
 * composite column arrays, and builds SQL WHERE fragments with ? placeholders from them for
 * lookups by own key or by parent key. The single-column key wins when both forms are set. The
 * value extractors return null here for subclasses to override.
 */
package com.tortalia.droid.sync.daos;

import com.tortalia.core.io.DataObject;

public abstract class SQLiteTableInfo<T extends DataObject> {
	public String name;
	public String primaryKey;
	public String foreignKey;
	public String[] compositePrimaryKey; //combination of columns
	public String[] compositeForeignKey; //reference to primary

	public SQLiteTableInfo(String name,
			               String primaryKey,
			               String foreignKey,
			               String[] compositePrimaryKey,
			               String compositeForeignKey[]) {
		this.name = name;
		this.primaryKey = primaryKey;
		this.foreignKey = foreignKey;
		this.compositePrimaryKey = compositePrimaryKey;
		this.compositeForeignKey = compositeForeignKey;
	}
	
	boolean isHavingPrimaryKey() { return (primaryKey != null); }

	boolean isComposite() { return (compositePrimaryKey != null); }
		
	boolean isDependsOnComposite() { return (compositeForeignKey != null); }

	boolean isHavingForeignKey() { return (foreignKey != null); }
		
	public String getPrimaryKey() { return primaryKey; }

	public String getForeignKey() { return foreignKey; }
	
	public String[] getCompositePrimaryKey() { return compositePrimaryKey; }
	
	public String[] getCompositeForeignKey() { return compositeForeignKey; }
	
	/**
	 * Empty string when no key is set. For composite {"a","b"} the loop yields "a = ?  AND b = ?
	 * ", with a trailing space and a double space before AND.
	 */
	public String getDefaultWhereFilter() {
		String filter = "";
		if(isHavingPrimaryKey()) {
			filter = primaryKey + " = ?";
		}
		else if(isComposite()) {
			for(String key : compositePrimaryKey) {
				String separator = (filter.length() > 0) ? " AND " : "";
				filter += (separator + key + " = ? ");
			}
		}
		return filter;
	}
	
	/**
	 * Built the same way from the foreign key or composite foreign columns, one ? per column, for
	 * lookups by parent key.
	 */
	public String getDependsOnWhereFilter() {
		String filter = "";
		if(isHavingForeignKey()) {
			filter = foreignKey + " = ?";
		}
		else if(isDependsOnComposite()) {
			for(String key : compositeForeignKey) {
				String separator = (filter.length() > 0) ? " AND " : "";
				filter += (separator + key + " = ? ");
			}
		}		
		return filter;
	}
	
	/**
	 * Returns null in this base class; a subclass must override it to supply values for the
	 * composite columns.
	 */
	public String[] getCompositeValueOf(T dto, String[] columns) {
		return null;
	}

	public String getValueOf(T dto, String column) {
		return null;
	}
}
