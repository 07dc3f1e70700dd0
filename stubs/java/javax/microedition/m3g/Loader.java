// Stand-in for the JSR 184 class Loader, written for this project: it keeps state only and
// draws nothing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the project's placeholder models, not real .m3g files: UTF-8 text, one node per line,
 * "mesh <userID> <submeshCount>" or "camera <userID>", lines starting with # are comments.
 * Every node becomes a direct child of one World, the only element of the returned array.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("model not found: " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");

        World world = new World();
        while (text.length() > 0) {
            int end = text.indexOf('\n');
            String line = (end < 0 ? text : text.substring(0, end)).trim();
            text = end < 0 ? "" : text.substring(end + 1);
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] words = line.split(" +");
            Node node;
            if (words[0].equals("mesh")) {
                Mesh mesh = new Mesh(Integer.parseInt(words[2]));
                for (int i = 0; i < mesh.appearances.length; i++) {
                    mesh.appearances[i] = new Appearance();
                }
                node = mesh;
            } else {
                // Any other first word, not only camera, gives a Camera.
                node = new Camera();
            }
            node.userID = Integer.parseInt(words[1]);
            world.addChild(node);
        }
        return new Object3D[] {world};
    }
}
