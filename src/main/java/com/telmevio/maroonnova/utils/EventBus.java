/*
 * A process-wide broadcast of app events to registered observers, held by weak reference so
 * registering does not keep an observer alive. At most one observer per concrete class is kept,
 * because adding one drops any earlier instance of the same class. Delivery hands each onEvent
 * call to ThreadUtil.runOnUiThread.
 */
package com.telmevio.maroonnova.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventBus {

    static final List<WeakReference<Observer>> observers = new ArrayList<>();

    /**
     * Each callback is handed off while the list lock is held. Cleared references are skipped here
     * but stay in the list until the next addObserver.
     */
    public static void updateAll(Observer.Event event) {
        synchronized(observers) {
            for (WeakReference<Observer> wref : observers) {
                final Observer o = wref.get();
                if(o != null) {
                    ThreadUtil.runOnUiThread(() -> o.onEvent(event));
                }
            }
        }
    }

    public static void addObserver(Observer obs) {
        synchronized(observers) {
            // first remove any existing observers of the same type
            Iterator<WeakReference<Observer>> nextRef = observers.iterator();
            while(nextRef.hasNext()) {
                Observer anObs = nextRef.next().get();
                if(anObs == null) {
                    nextRef.remove(); // remove reference, it's lost even if it has the same class
                } else if( anObs.getClass() == obs.getClass() ) {
                    nextRef.remove();
                }
            }
            // now add this observer
            observers.add(new WeakReference<>(obs));
        }
    }

    public interface Observer {
        enum Event {
            ORDERS_SYNC
        }

        void onEvent(Event event);
    }
}
