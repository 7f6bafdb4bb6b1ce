/*
 * Round-trips a folder tree through the wf_writer and wf_reader channels. The writer adds folders,
 * a single file and raw bytes under chunk parent paths and packs them into one file on finish. The
 * reader opens that file by path or from its bytes, lists the chunks directly under a parent and
 * loads a chunk's bytes. A second test checks that unreadable sources answer false and that reset
 * drops what the writer held.
 */
package flutter.wfutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import base.ui.host.Dart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WFilePluginsTest {
    static final String WRITER = "com.belribex.wfutil/wf_writer";
    static final String READER = "com.belribex.wfutil/wf_reader";

    /**
     * Missing parent folders are made first, so nested paths such as sub/deeper/b.txt can be
     * written.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** The chunks under parent, sorted, as "d:path" for folders and "f:path" for data. */
    static String tree(Dart dart, String parent) throws Exception {
        JSONArray list = new JSONArray((String) dart.call(READER, "list", Dart.map("wfId", "r", "chunkParentPath", parent)).value);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // A listing holds only direct children: for parent "pack" it gives pack/sub and
            // pack/a.txt but not pack/sub/deeper.
            names.add((list.getJSONObject(i).getBoolean("isDir") ? "d:" : "f:") + list.getJSONObject(i).getString("path"));
        }
        // Sorting makes the result independent of the order in which the reader lists chunks.
        Collections.sort(names);
        return String.join(" ", names);
    }

    @Test
    public void aFolderTreeWrittenByTheWriterReadsBackWithTheSameTreeAndBytes() throws Exception {
        Dart dart = new Dart();
        File input = new File(dart.activity.getCacheDir(), "input/pack");
        write(new File(input, "a.txt"), "alpha");
        write(new File(input, "sub/deeper/b.txt"), "beta");
        File single = write(new File(dart.activity.getCacheDir(), "c.txt"), "gamma");
        String output = new File(dart.activity.getCacheDir(), "out.wf").getPath();

        // Without skipInputTopFolder the input folder's own name, pack, becomes the top chunk, so
        // its files land under pack/.
        assertEquals(true, dart.call(WRITER, "putFolder", Dart.map("wfId", "w", "chunkParentPath", "", "input", input.getPath())).value);
        assertEquals(true, dart.call(WRITER, "putFolder", Dart.map("wfId", "w", "chunkParentPath", "flat", "input", input.getPath(), "skipInputTopFolder", true)).value);
        // The single file goes into the pack/sub folder under its own name, c.txt.
        assertEquals(true, dart.call(WRITER, "putFile", Dart.map("wfId", "w", "chunkParentPath", "pack/sub", "input", single.getPath())).value);
        assertEquals(true, dart.call(WRITER, "putData", Dart.map("wfId", "w", "chunkParentPath", "", "chunkName", "d.bin", "input", new byte[]{1, 2})).value);
        // A missing input file answers false, and the listings below show no chunk added for it.
        assertEquals(false, dart.call(WRITER, "putFile", Dart.map("wfId", "w", "input", "/no/such/file")).value);
        // finish answers the output path it wrote.
        assertEquals(output, dart.call(WRITER, "finish", Dart.map("wfId", "w", "output", output)).value);

        assertEquals(true, dart.call(READER, "setDataSource", Dart.map("wfId", "r", "wfPath", output)).value);
        assertEquals("1.0", dart.call(READER, "version", Dart.map("wfId", "r")).value);
        // flat is not listed at the root, although its children list under it further down.
        assertEquals("d:pack f:d.bin", tree(dart, ""));
        assertEquals("d:pack/sub f:pack/a.txt", tree(dart, "pack"));
        // Leading and trailing slashes of the parent are ignored: /pack/sub/ lists the same as
        // pack/sub.
        assertEquals("d:pack/sub/deeper f:pack/sub/c.txt", tree(dart, "/pack/sub/"));
        assertEquals("f:pack/sub/deeper/b.txt", tree(dart, "pack/sub/deeper"));
        assertEquals("d:flat/sub f:flat/a.txt", tree(dart, "flat"));
        assertArrayEquals("beta".getBytes("UTF-8"), (byte[]) dart.call(READER, "load", Dart.map("wfId", "r", "chunkPath", "pack/sub/deeper/b.txt")).value);
        assertArrayEquals(new byte[]{1, 2}, (byte[]) dart.call(READER, "load", Dart.map("wfId", "r", "chunkPath", "d.bin")).value);

        // reset clears the loaded source, so the load after it gives null until a source is set
        // again.
        dart.call(READER, "reset", Dart.map("wfId", "r"));
        assertNull(dart.call(READER, "load", Dart.map("wfId", "r", "chunkPath", "d.bin")).value);
        // The same packed file can be opened from its bytes in memory instead of a path.
        assertEquals(true, dart.call(READER, "setDataSourceWithWFData", Dart.map("wfId", "r", "wfData", Files.readAllBytes(new File(output).toPath()))).value);
        assertArrayEquals("gamma".getBytes("UTF-8"), (byte[]) dart.call(READER, "load", Dart.map("wfId", "r", "chunkPath", "pack/sub/c.txt")).value);
        dart.call(READER, "release", Dart.map("wfId", "r"));
        // After release, version under that id answers null.
        assertNull(dart.call(READER, "version", Dart.map("wfId", "r")).value);
    }

    @Test
    public void unreadableSourcesAnswerFalseAndResetEmptiesTheWriter() throws Exception {
        Dart dart = new Dart();
        // These calls give no wfId; a missing file and three bytes that are not a packed file both
        // answer false.
        assertEquals(false, dart.call(READER, "setDataSource", Dart.map("wfPath", "/no/such.wf")).value);
        assertEquals(false, dart.call(READER, "setDataSourceWithWFData", Dart.map("wfData", new byte[]{9, 9, 9})).value);

        dart.call(WRITER, "putData", Dart.map("chunkName", "x", "input", new byte[]{1}));
        // reset drops the chunk put before it, so the file written by finish lists as an empty
        // JSON array at its root.
        dart.call(WRITER, "reset", null);
        String output = new File(dart.activity.getCacheDir(), "empty.wf").getPath();
        dart.call(WRITER, "finish", Dart.map("output", output));
        dart.call(WRITER, "release", null);
        dart.call(READER, "setDataSource", Dart.map("wfPath", output));
        assertEquals("[]", dart.call(READER, "list", Dart.map("chunkParentPath", "")).value);
    }
}
