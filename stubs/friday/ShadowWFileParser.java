// Stand-in for the native library "friday" behind WFileParser (not served): a Robolectric shadow
// that gives its native methods a working Java body. It reads a W file that ShadowWFileGenerator
// packed and answers its chunks.
package friday;

import com.google.android.sdk.WFileParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WFileParser.class)
public class ShadowWFileParser {
    private final Map<String, byte[]> chunks = new LinkedHashMap<>();
    private String version;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup() {
    }

    @Implementation
    protected void native_setDataSource(byte[] data) throws IOException {
        native_release();
        if (data == null) {
            throw new IOException("no data");
        }
        version = WFileFormat.read(data, chunks);
    }

    @Implementation
    protected void native_setDataSource(String wFilePath) throws IOException {
        if (wFilePath == null) {
            throw new IOException("no path");
        }
        native_setDataSource(Files.readAllBytes(Paths.get(wFilePath)));
    }

    @Implementation
    protected String native_version() {
        return version;
    }

    /** The chunks right under the parent path ("" or null for the top). */
    @Implementation
    protected WFileParser.Chunk[] native_list(String path) {
        String parent = path == null ? "" : path.replaceAll("^/+|/+$", "");
        List<WFileParser.Chunk> list = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : chunks.entrySet()) {
            int slash = entry.getKey().lastIndexOf('/');
            if (parent.equals(slash < 0 ? "" : entry.getKey().substring(0, slash))) {
                WFileParser.Chunk chunk = new WFileParser.Chunk();
                chunk.isDir = entry.getValue() == null;
                chunk.path = entry.getKey();
                chunk.name = entry.getKey().substring(slash + 1);
                chunk.parent = parent;
                list.add(chunk);
            }
        }
        return list.toArray(new WFileParser.Chunk[0]);
    }

    @Implementation
    protected byte[] native_loadDataByPath(String path) {
        return chunks.get(path);
    }

    @Implementation
    protected void native_release() {
        chunks.clear();
        version = null;
    }

    @Implementation
    protected void native_finalize() {
    }
}
