/*
 * Sugar ORM join row that links one PermissionDB to one ServiceDB and carries that service's
 * description of the permission.
 */
package com.cyrara.resource.db;

import com.orm.SugarRecord;

public class PermissionWithDescriptionDB extends SugarRecord {
    public PermissionDB permissiondb = null;
    /**
     * Queried through the servicedb column by ServiceDB.getPerms, which matches it against the
     * service's row id.
     */
    public ServiceDB servicedb = null;
    public String description = null;

    /**
     * No-argument constructor lets Sugar ORM build instances when reading rows.
     */
    public PermissionWithDescriptionDB(){}

    public PermissionWithDescriptionDB(PermissionDB perm, ServiceDB service, String description) {
        this.permissiondb = perm;
        this.servicedb = service;
        this.description = description;
    }
}
