/*
 * Checks EventBus, a singleton that routes published events to the observers of their type by
 * posting deliveries to the main looper. Robolectric's main looper stays paused until idle is
 * called, which lets the tests see that publish itself delivers nothing. The observer fields
 * record event types into per-observer lists. They are unsubscribed after each test, since the
 * singleton outlives the test instance.
 */
package app.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uses event types no screen subscribes to, so an activity left open by another test stays out. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final EventBus bus = EventBus.getInstance();
    private final List<EventBus.EventType> initial = new ArrayList<>();
    private final List<EventBus.EventType> syncs = new ArrayList<>();
    private final EventBus.EventObserver initialObserver = event -> initial.add(event.getType());
    private final EventBus.EventObserver syncObserver = event -> syncs.add(event.getType());

    @After
    public void unsubscribe() {
        bus.unsubscribe(initialObserver);
        bus.unsubscribe(syncObserver);
    }

    @Test
    public void publishedEventsReachTheirTypesSubscribersOnTheMainLooper() {
        bus.subscribe(EventBus.EventType.SDK_INITIAL_SYNC_DONE, initialObserver);
        // Subscribing the same observer twice still gives one delivery per event, as the single
        // entry below shows.
        bus.subscribe(EventBus.EventType.SDK_INITIAL_SYNC_DONE, initialObserver);
        bus.subscribe(EventBus.EventType.SDK_FAILED_SYNC, syncObserver);

        bus.publish(this, EventBus.EventType.SDK_INITIAL_SYNC_DONE, null);
        assertTrue("delivered later, not inside publish", initial.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(EventBus.EventType.SDK_INITIAL_SYNC_DONE), initial);
        assertTrue(syncs.isEmpty());

        bus.publish(this, EventBus.EventType.SDK_LC_MESSAGE, new byte[] {1});
        // isIdle shows that nothing was queued for a type with no subscriber.
        assertTrue("no subscriber, nothing posted", shadowOf(Looper.getMainLooper()).isIdle());

        // After unsubscribing, the count stays at the one earlier delivery.
        bus.unsubscribe(initialObserver);
        bus.publish(this, EventBus.EventType.SDK_INITIAL_SYNC_DONE, null);
        bus.publish(this, EventBus.EventType.SDK_FAILED_SYNC, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, initial.size());
        assertEquals(List.of(EventBus.EventType.SDK_FAILED_SYNC), syncs);
    }

    @Test
    public void observersMayChangeTheBusWhileBeingNotified() {
        EventBus.EventObserver once = new EventBus.EventObserver() {
            @Override
            public void onEvent(EventBus.Event event) {
                // Changing the bus inside a delivery must neither throw nor alter the event in
                // progress: syncObserver, added here, receives only the next event.
                bus.unsubscribe(this);
                bus.subscribe(EventBus.EventType.SDK_INITIAL_SYNC_DONE, syncObserver);
            }
        };
        bus.subscribe(EventBus.EventType.SDK_INITIAL_SYNC_DONE, once);
        bus.subscribe(EventBus.EventType.SDK_INITIAL_SYNC_DONE, initialObserver);
        bus.publish(this, EventBus.EventType.SDK_INITIAL_SYNC_DONE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, initial.size());
        assertTrue(syncs.isEmpty());

        // The self-removing observer is gone, so the second publish reaches initialObserver and
        // the newly added syncObserver once each.
        bus.publish(this, EventBus.EventType.SDK_INITIAL_SYNC_DONE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, initial.size());
        assertEquals(1, syncs.size());
        try {
            // A null observer is refused at subscribe time with a NullPointerException.
            bus.subscribe(EventBus.EventType.SDK_INITIAL_SYNC_DONE, null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
