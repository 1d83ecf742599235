// Stand-in for the uni-app runtime's JS callback, which the JS side hands in.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers JS once. */
    void invoke(Object data);

    /** Answers JS and keeps the callback alive for later answers. */
    void invokeAndKeepAlive(Object data);
}
