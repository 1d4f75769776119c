/*
 * Permission entry as listed inside a service, holding its id and a description for that service.
 */
package com.cyrara.resource.api.service;

public class PermissionWithDescriptionAPI {
    public String id;
    public String description;
}
