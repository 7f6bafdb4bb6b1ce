// Stand-in for the QQ open SDK's IUiListener (the SDK is not served; the names are the ones the
// files use).
package c.d.e;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
