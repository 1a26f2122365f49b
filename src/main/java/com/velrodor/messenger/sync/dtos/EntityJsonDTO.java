package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

/**
 * One entity kept as JSON in the EntityJson table, in a group read back together in sort_by
 * order. entity is the JSON read back as entity_class; it is not stored.
 */
public class EntityJsonDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.EntityJsonDTO";

    private static final long serialVersionUID = 1L;

    public String entity_uuid;
    public String entity_class;
    public String entity_group;
    public String entity_json;
    public int sort_by;

    public String CRUDOperation = "U";

    public transient Object entity;
}
