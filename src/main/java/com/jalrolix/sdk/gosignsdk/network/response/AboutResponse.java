package com.jalrolix.sdk.gosignsdk.network.response;

import java.io.Serializable;

public class AboutResponse implements Serializable {

    /**
     * The field keeps its snake_case name while its getter is camel-cased.
     */
    private String installation_name;

    private String version;

    private String build;

    private String copyright;

    public String getInstallationName() {
        return installation_name;
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }

    public String getCopyright() {
        return copyright;
    }
}
