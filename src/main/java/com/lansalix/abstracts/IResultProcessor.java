/*
 * One callback per understanding source, each given the understood text and that source's answer.
 */
package com.lansalix.abstracts;

/** 语义理解结果处理器，json 为回答，请求失败时为 null */
public interface IResultProcessor {
    void onReemanResult(String text, String json);

    void onIflyResult(String text, String json);

    void onChatFlowResult(String text, String json);

    void onThirdResult(String text, String json);
}
