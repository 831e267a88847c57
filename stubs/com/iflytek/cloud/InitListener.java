package com.iflytek.cloud;

/** Stand-in for iFlytek MSC's init callback (no registry serves the SDK). */
public interface InitListener {
    void onInit(int code);
}
