// Stand-in for the native library "friday" behind WFileGenerator (not served): a Robolectric
// shadow that gives its native methods a working Java body. It keeps the chunks in memory and
// packs them into one file on finish.
package friday;

import com.google.android.sdk.WFileGenerator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WFileGenerator.class)
public class ShadowWFileGenerator {
    private final Map<String, byte[]> chunks = new LinkedHashMap<>();

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup() {
    }

    @Implementation
    protected boolean native_addFolder(String folderName) {
        if (folderName == null || chunks.get(folderName) != null) {
            return false;
        }
        chunks.put(folderName, null);
        return true;
    }

    @Implementation
    protected boolean native_addFile(String filePath, String name) {
        try {
            return native_addData(Files.readAllBytes(Paths.get(filePath)), name, 0);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected boolean native_addData(byte[] data, String name, int mode) {
        if (data == null || name == null || chunks.containsKey(name) && chunks.get(name) == null) {
            return false;
        }
        chunks.put(name, data.clone());
        return true;
    }

    @Implementation
    protected String native_finish(String fileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            WFileFormat.write(chunks, out);
        }
        return fileName;
    }

    @Implementation
    protected void native_finalize() {
    }
}
