/*
 * Receives one outcome of an AdReporter post: the body text or an IOException.
 */
package cj.mobile.common;

import java.io.IOException;

public interface HttpCallback {
    void onSuccess(String response);

    void onFailure(IOException exception);
}
