/*
 * Holds, unchanged, five values about an endpoint: its identifier, user name, allocated file
 * system size and two version strings, each returned by the accessor of the same name.
 */
package com.assaabloy.seos.access.domain;

/** The endpoint's parameters kept in the applet. */
public final class EndpointParameters {
    private final String seosId;
    private final String username;
    private final int allocatedFileSystemSize;
    private final String toolsVersion;
    private final String fileSystemVersion;

    /**
     * Stores every argument as given with no checks, so any of the strings may be null and is
     * returned as null.
     */
    public EndpointParameters(String seosId, String username, int allocatedFileSystemSize, String toolsVersion,
            String fileSystemVersion) {
        this.seosId = seosId;
        this.username = username;
        this.allocatedFileSystemSize = allocatedFileSystemSize;
        this.toolsVersion = toolsVersion;
        this.fileSystemVersion = fileSystemVersion;
    }

    public String seosId() {
        return seosId;
    }

    public String username() {
        return username;
    }

    public int allocatedFileSystemSize() {
        return allocatedFileSystemSize;
    }

    public String toolsVersion() {
        return toolsVersion;
    }

    public String fileSystemVersion() {
        return fileSystemVersion;
    }
}
