package com.reeman.api;

import java.util.Map;

/** Stand-in for the maker's API request: a path under the server's address and its parameters. */
public class ReemanRequest {
    private final String mPath;
    private final Map<String, String> mParams;

    public ReemanRequest(String path, Map<String, String> params) {
        mPath = path;
        mParams = params;
    }

    public String getPath() {
        return mPath;
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
