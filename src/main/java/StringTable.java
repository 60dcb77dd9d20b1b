/*
 * Reads a resource holding a short count then UTF strings up to end of stream; fewer strings than
 * the count leave null tail slots, while more make indexing throw so null is returned.
 */
import java.io.DataInputStream;
import java.io.EOFException;

public final class StringTable {
    public final String[] readStringArray(String path) {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            int count = in.readShort();
            String[] strings = new String[count];
            int index = 0;

            try {
                while (true) {
                    String line = in.readUTF();
                    strings[index++] = line;
                }
            } catch (EOFException e) {
                in.close();
                return strings;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
