/*
 * Completes a BytesRequest. error and notImplemented only count down its latch, while success
 * first stores the reply in the request's holder slot.
 */
package camera;

import io.flutter.plugin.common.MethodChannel;

public class BytesResult implements MethodChannel.Result {
    public final BytesRequest request;

    public BytesResult(BytesRequest request) {
        this.request = request;
    }

    @Override
    public void success(Object data) {
        request.holder[0] = (byte[]) data;
        request.latch.countDown();
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        request.latch.countDown();
    }

    @Override
    public void notImplemented() {
        // The latch is counted down before throwing, so the blocked caller is still released.
        request.latch.countDown();
        throw new IllegalStateException("getBytesFromKey notImplemented");
    }
}
