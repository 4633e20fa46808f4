package companion.misc;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * A queue of keys whose observable emits, after each change, the values the lookup gives for its
 * keys in order (keys the lookup does not know are left out).
 */
public class TransferQueue<K, V> extends AbstractCollection<K> {
    private final Queue<K> queue;
    private final Func1<K, V> lookup;
    private final BehaviorSubject<Collection<V>> subject = BehaviorSubject.create();

    public TransferQueue(Queue<K> queue, Func1<K, V> lookup) {
        this.queue = queue;
        this.lookup = lookup;
        publish();
    }

    public Observable<Collection<V>> observable() {
        return subject.asObservable();
    }

    @Override
    public Iterator<K> iterator() {
        final Iterator<K> it = queue.iterator();
        return new Iterator<K>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public K next() {
                return it.next();
            }

            @Override
            public void remove() {
                it.remove();
                publish();
            }
        };
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public boolean add(K key) {
        boolean changed = queue.add(key);
        publish();
        return changed;
    }

    @Override
    public boolean remove(Object key) {
        boolean changed = queue.remove(key);
        if (changed) {
            publish();
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> keep) {
        boolean changed = queue.retainAll(keep);
        if (changed) {
            publish();
        }
        return changed;
    }

    private void publish() {
        List<V> values = new ArrayList<>(queue.size());
        for (K key : queue) {
            V value = lookup.call(key);
            if (value != null) {
                values.add(value);
            }
        }
        subject.onNext(values);
    }
}
