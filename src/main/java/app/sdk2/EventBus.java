/*
 * A process-wide publish/subscribe hub: components subscribe an observer for an EventType, and
 * publish looks up that type's observer list and posts a task to the main looper that hands a new
 * Event to each observer. Subscribe, publish and unsubscribe synchronize on the bus, while each
 * ObserverList also locks itself and notifies from a snapshot array, so observers may subscribe or
 * unsubscribe during delivery without disturbing the current round. Delivery is asynchronous:
 * publish returns before any observer runs, and publishing a type that nobody ever subscribed to
 * does nothing.
 */
package app.sdk2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * EventBus.
 *
 * Simple observer that monitors events of the TELMEREX Mobile SDK and allows to
 * distribute them consistently to other framework components.
 */
public class EventBus
{
    private static SdkLogger logger = SdkLogger.getInstance();
    private static String TAG = EventBus.class.getSimpleName();

    /**
     * Created lazily under the class lock taken by the synchronized getInstance, so concurrent
     * first callers share one bus.
     */
    private static EventBus instance = null;

    /**
     * Acquire a singleton instance.
     */
    public static synchronized EventBus getInstance()
    {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }



    /**
     * Each constant is a key in the observers map; observers only receive the types they
     * subscribed to.
     */
    public enum EventType
    {
        SDK_BLUETOOTH_STATE,
        SDK_PROJECT_STATE,
        SDK_LC_MESSAGE,
        SDK_LC_MESSAGE_POLLING,
        SDK_FILE_READ_EVENT,
        SDK_FILE_WRITE_EVENT,
        SDK_CARDS_UPDATED,
        SDK_INITIAL_SYNC_DONE,
        SDK_FINAL_SYNC_DONE,
        SDK_FAILED_SYNC,
        SDK_STORED_DATA_CORRUPT,
        SDK_CARD_BEING_READ
    }


    public class Event
    {

        /**
         * source holds the publisher object passed to publish, type the EventType that getType
         * returns.
         */
        private Object source;
        private EventType type;
        private byte[] payload;

        public Event(Object source, EventType type, byte[] payload) {

            this.type = type;
            this.payload = payload;
            this.source = source;
        }
        public EventType getType() { return this.type; }
    }



    public interface EventObserver {
        public void onEvent(Event event);
    }

    /**
     * Lists are created on the first subscribe for a type and never removed, so after
     * unsubscribing, a type can keep an empty list and publish still posts a task that notifies
     * nobody.
     */
    HashMap<EventType, ObserverList> observers = new HashMap<EventType, ObserverList>();

    private EventBus()
    {

    }

    /**
     * Subscribing the same observer twice to one type keeps a single entry, because
     * ObserverList.add checks contains first. A null observer throws NullPointerException, but
     * only after an empty list may already have been put into the map.
     */
    public synchronized void subscribe(EventType eventType, EventObserver observer) {

        ObserverList interfaceTypes = observers.get(eventType);
        if(interfaceTypes == null)
        {
            interfaceTypes = new ObserverList();
            observers.put(eventType, interfaceTypes);
        }

        interfaceTypes.add(observer);
    }

    /**
     * The list is fetched now but read when the posted task runs, so an observer subscribed in
     * between still receives the event. A new Handler bound to the main looper is made per call,
     * which lets publish be called from any thread.
     */
    public synchronized void publish(final Object source, final EventType type, final byte[] payload) {

        final ObserverList observerList = observers.get(type);

        if(observerList != null){

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observerList.notifyAll(new Event(source, type, payload));
                }
            });

        }
    }

    /**
     * Removes the observer from every type's list; an observer that was never subscribed is simply
     * not found.
     */
    public synchronized void unsubscribe(EventObserver observer) {

        for(ObserverList list : observers.values()){
            if(list != null)
                list.remove(observer);
        }
    }

    protected class ObserverList {

        List<EventObserver> observers = new ArrayList<EventObserver>();

        public ObserverList() {}

        public void add(EventObserver observer) {

            if (observer == null) {
                throw new NullPointerException("observer == null");
            }

            synchronized (this) {
                if(!observers.contains(observer)){
                    observers.add(observer);
                }
            }
        }

        public synchronized void remove(EventObserver observer){
            observers.remove(observer);
        }

        /**
         * Copies the observers into an array under the lock and calls them outside it, so a
         * callback can call add or remove without a ConcurrentModificationException. An exception
         * thrown by one observer leaves the loop, and the remaining observers in the array are not
         * called for that event.
         */
        public void notifyAll(Event event) {

            int size;
            EventObserver[] arrayCopy;
            synchronized (this) {
                size = observers.size();
                arrayCopy = new EventObserver[size];
                observers.toArray(arrayCopy);
            }
            for (int i = 0; i < size; i++) {
                arrayCopy[i].onEvent(event);
            }
        }
    };
}
