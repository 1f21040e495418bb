import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class CacheEntry {
    short id;
    int refCount;
    InputStream stream;
    int typeIndex;

    CacheEntry(GameCanvas owner) {
        this.id = -1;
    }

    final void load(byte[] data, int type) {
        this.stream = new ByteArrayInputStream(data);
        this.typeIndex = type;
    }
}
