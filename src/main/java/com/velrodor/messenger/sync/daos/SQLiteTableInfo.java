/*
 * Describes a table by its name and key columns, either a single primary or foreign key or arrays
 * for composite keys, and turns those columns into parameterized WHERE filters with one
 * placeholder per key column. The single-column key always wins over the composite array when both
 * are set. The value accessors return null in this base class.
 */
package com.velrodor.messenger.sync.daos;

import com.tortalia.core.io.DataObject;

public abstract class SQLiteTableInfo<T extends DataObject> {
    public String primaryKey;
    public String foreignKey;
    public String[] compositePrimaryKey;
    public String[] compositeForeignKey;

    public String name;

    public SQLiteTableInfo(String name, String pk, String fk, String[] compositePk, String[]
            compositeFk) {
        this.name = name;
        primaryKey = pk;
        foreignKey = fk;
        compositePrimaryKey = compositePk;
        compositeForeignKey = compositeFk;
    }

    /**
     * Each of these checks only tests the matching field for null, so an empty array still counts
     * as present.
     */
    boolean isHavingPrimaryKey() {
        return primaryKey != null ? true : false;
    }

    boolean isComposite() {
        return compositePrimaryKey != null ? true : false;
    }

    boolean isDependsOnComposite() {
        return compositeForeignKey != null ? true : false;
    }

    boolean isHavingForeignKey() {
        return foreignKey != null ? true : false;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public String[] getCompositePrimaryKey() {
        return compositePrimaryKey;
    }

    public String[] getCompositeForeignKey() {
        return compositeForeignKey;
    }

    public String getDefaultWhereFilter() {
        String where = "";
        // For compositePrimaryKey {"a", "b"} the loop yields "a = ?  AND b = ? ", with a double
        // space and a trailing space; with neither key the result is "".
        if (isHavingPrimaryKey()) {
            where = primaryKey + " = ?";
        } else {
            if (isComposite()) {
                for (String id : compositePrimaryKey) {
                    where += ((where.length() > 0) ? " AND " : "") + id + " = ? ";
                }
            }
        }
        return where;
    }

    public String getDependsOnWhereFilter() {
        String where = "";
        // The branch follows the foreign-key shape, and the columns come from foreignKey or
        // compositeForeignKey. The result is "" when the table has neither kind of foreign key.
        if (isHavingForeignKey()) {
            where = foreignKey + " = ?";
        } else {
            if (isDependsOnComposite()) {
                for (String id : compositeForeignKey) {
                    where += ((where.length() > 0) ? " AND " : "") + id + " = ? ";
                }
            }
        }
        return where;
    }

    /**
     * Returns null here whatever dto and field are passed.
     */
    public String getValueOf(T dto, String field) {
        return null;
    }

    public String[] getCompositeValueOf(T dto, String[] fields) {
        return null;
    }

}
