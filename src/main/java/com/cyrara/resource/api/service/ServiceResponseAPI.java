/*
 * Top-level reply of GET /service, with the full permission list and the list of services, each
 * service naming its own permissions.
 */
package com.cyrara.resource.api.service;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceResponseAPI {
    @SerializedName("permission")
    public List<PermissionAPI> permissions;
    @SerializedName("service")
    public List<ServiceAPI> services;
}
