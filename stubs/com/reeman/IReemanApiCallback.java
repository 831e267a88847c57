package com.reeman;

/** Stand-in for the maker's API callback: the server's answer, or its failure. */
public interface IReemanApiCallback {
    void onSuccess(String json);

    void onFailure();
}
