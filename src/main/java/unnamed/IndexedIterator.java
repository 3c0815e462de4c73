package unnamed;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * kind 0 counts position up from 0 to the array length. kind 1 swaps the roles: bound is the next
 * index, and position is the end.
 */
public final class IndexedIterator implements Iterator {

    // 0: walks the array of an ArrayBackedCollection; 1: walks the indexed elements of an IndexedList.
    public final byte kind;
    public int bound;
    public int position;
    public final Iterable source;

    public IndexedIterator(ArrayBackedCollection array) {
        kind = 0;

        this.source = array;
        // The length is read once; a later array swap in the ArrayBackedCollection is not seen.
        this.bound = Array.getLength(array.array);
        this.position = 0;
    }

    public IndexedIterator(final IndexedList sequence) {
        kind = 1;

        this.source = sequence;
        this.bound = 0;
        // The end is read once from size() at construction.
        this.position = sequence.size();
    }

    @Override
    public final boolean hasNext() {
        switch (kind) {
            case 0:
                return this.position < this.bound;
            default:
                return this.bound < this.position;
        }
    }

    @Override
    public final Object next() {
        final byte kind = this.kind;
        final Iterable source = this.source;
        switch (kind) {
            case 0:
                if (!hasNext()) throw new NoSuchElementException();
                return Array.get(((ArrayBackedCollection) source).array, this.position++);
            default:
                final int k = this.bound;
                // Fails at the same point where hasNext turns false.
                if (k >= this.position) throw new NoSuchElementException();
                this.bound = k + 1;
                return ((IndexedList) source).get(k);
        }
    }

    @Override
    public final void remove() {
        // Removal is unsupported in both modes.
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }
}
