package com.assaabloy.mobilekeys.api.tsm;

import java.net.URI;

/**
 * A server environment the endpoint can be set up with: its name, base URL, code (as carried by
 * invitation codes) and the public key pinned for its host.
 */
public class Environment {
    /** The product's own server environments; their addresses are not in the first commit. */
    public static final Environment PROD = new Environment("PROD", null, 0, null);
    public static final Environment INTEGRATION = new Environment("INTEGRATION", null, 5, null);
    /** No environment. */
    public static final Environment NONE = new Environment("NONE", null, -1, null);

    private final String name;
    private final String url;
    private final int code;
    private final String publicKey;

    public Environment(String name, String url, int code, String publicKey) {
        this.name = name;
        this.url = url;
        this.code = code;
        this.publicKey = publicKey;
    }

    public int code() {
        return code;
    }

    public String url() {
        return url;
    }

    public String displayName() {
        return name;
    }

    /** The host of the environment's URL (null when it has none). */
    public String host() {
        return url == null ? null : URI.create(url).getHost();
    }

    public String publicKey() {
        return publicKey;
    }
}
