// Stand-in for the JSR 184 class Loader, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the project's placeholder models, not real .m3g files: UTF-8 text, one node per line,
 * "mesh <userID> <submeshCount>" or "camera <userID>", lines starting with # are comments.
 * Every node becomes a direct child of one World, the only element of the returned array.
 */
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("model not found: " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        String text = new String(bytes.toByteArray(), "UTF-8");

        World world = new World();
        int lineNumber = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            lineNumber++;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector words = words(line);
            String kind = (String) words.elementAt(0);
            try {
                Node node;
                if (kind.equals("mesh") && words.size() == 3) {
                    int submeshes = Integer.parseInt((String) words.elementAt(2));
                    Mesh mesh = new Mesh(submeshes);
                    for (int i = 0; i < submeshes; i++) {
                        mesh.appearances[i] = new Appearance();
                    }
                    node = mesh;
                } else if (kind.equals("camera") && words.size() == 2) {
                    node = new Camera();
                } else {
                    throw new IOException(name + ":" + lineNumber + ": cannot read \"" + line + "\"");
                }
                node.userID = Integer.parseInt((String) words.elementAt(1));
                world.addChild(node);
            } catch (RuntimeException e) {
                throw new IOException(name + ":" + lineNumber + ": cannot read \"" + line + "\": " + e);
            }
        }
        return new Object3D[] {world};
    }

    private static Vector words(String line) {
        Vector words = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int begin = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > begin) {
                words.addElement(line.substring(begin, i));
            }
        }
        return words;
    }
}
