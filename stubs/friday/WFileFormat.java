// Stand-in for the native library "friday" behind WFileGenerator and WFileParser (not served):
// the W file format of this replacement. A W file is "WF", a version string, the chunk count, then
// each chunk: a folder flag, its '/'-separated path and, for data, its length and bytes.
package friday;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class WFileFormat {
    public static final String VERSION = "1.0";
    static final int MAGIC = 0x5746;

    /** Chunks by path; folders map to null. */
    public static void write(Map<String, byte[]> chunks, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(MAGIC);
        out.writeUTF(VERSION);
        out.writeInt(chunks.size());
        for (Map.Entry<String, byte[]> chunk : chunks.entrySet()) {
            out.writeBoolean(chunk.getValue() == null);
            out.writeUTF(chunk.getKey());
            if (chunk.getValue() != null) {
                out.writeInt(chunk.getValue().length);
                out.write(chunk.getValue());
            }
        }
        out.flush();
    }

    /** Reads the chunks into the map and answers the version. */
    public static String read(byte[] data, Map<String, byte[]> chunks) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (data.length < 2 || in.readShort() != MAGIC) {
            throw new IOException("not a W file");
        }
        String version = in.readUTF();
        Map<String, byte[]> read = new LinkedHashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            boolean folder = in.readBoolean();
            String path = in.readUTF();
            byte[] bytes = null;
            if (!folder) {
                bytes = new byte[in.readInt()];
                in.readFully(bytes);
            }
            read.put(path, bytes);
        }
        chunks.putAll(read);
        return version;
    }
}
