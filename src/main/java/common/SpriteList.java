package common;

/**
 * A growable list of sprites. Callers walk it from count - 1 down, and null the slot of a sprite
 * that has finished; add fills such a slot again, and update packs the list.
 */
public final class SpriteList {
    public Object[] items = new Object[16];
    public int count;

    public void add(Object o) {
        for (int i = 0; i < count; i++) {
            if (items[i] == null) {
                items[i] = o;
                return;
            }
        }
        if (count == items.length) {
            Object[] more = new Object[count << 1];
            System.arraycopy(items, 0, more, 0, count);
            items = more;
        }
        items[count++] = o;
    }

    public void clear() {
        while (count > 0) {
            items[--count] = null;
        }
    }

    /** Drops the null slots, keeping the order of the rest. */
    public void update() {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (items[i] != null) {
                items[kept++] = items[i];
            }
        }
        for (int i = kept; i < count; i++) {
            items[i] = null;
        }
        count = kept;
    }
}
