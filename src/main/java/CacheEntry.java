/*
 * Holds one loaded blob: its id (-1 until set), a use count, and its bytes wrapped as a stream
 * with a type index.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class CacheEntry {
    short id;
    int refCount;
    InputStream stream;
    int mimeTypeIndex;

    CacheEntry(GameCanvas owner) {
        this.id = -1;
    }

    final void load(byte[] data, int type) {
        this.stream = new ByteArrayInputStream(data);
        this.mimeTypeIndex = type;
    }
}
