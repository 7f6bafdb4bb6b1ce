/*
 * Receives a share request's outcome: success, an error with two strings, or cancel.
 */
package c.e.f.e;

public interface ShareCallback {
    void onSuccess();
    void onError(String errorMsg, String errorDetail);
    void onCancel();
}
