/*
 * Packs one byte request for the Dart side into a runnable: when run, it calls "getBytesFromKey"
 * over the handler's channel with engineId, type and path, and a BytesResult writes the reply into
 * holder and releases latch for the thread waiting on it.
 */
package camera;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class BytesRequest implements Runnable {
    public final CoreChannelHandler handler;
    public final String engineId;
    public final int type;
    public final String path;
    /**
     * One-element array, so the answer can be written back from the result callback and read by
     * the waiting thread.
     */
    public final byte[][] holder;
    public final CountDownLatch latch;

    public BytesRequest(CoreChannelHandler handler, String engineId, int type, String path, byte[][] holder, CountDownLatch latch) {
        this.handler = handler;
        this.engineId = engineId;
        this.type = type;
        this.path = path;
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public void run() {
        Map<String, Object> data = new HashMap<>();
        data.put("engineId", engineId);
        data.put("type", type);
        data.put("path", path);
        CoreChannelHandler.getChannel(handler).invokeMethod("getBytesFromKey", data, new BytesResult(this));
    }
}
