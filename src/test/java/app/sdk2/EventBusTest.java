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

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final EventBus bus = EventBus.getInstance();
    private final List<EventBus.EventType> cards = new ArrayList<>();
    private final List<EventBus.EventType> syncs = new ArrayList<>();
    private final EventBus.EventObserver cardObserver = event -> cards.add(event.getType());
    private final EventBus.EventObserver syncObserver = event -> syncs.add(event.getType());

    @After
    public void unsubscribe() {
        bus.unsubscribe(cardObserver);
        bus.unsubscribe(syncObserver);
    }

    @Test
    public void publishedEventsReachTheirTypesSubscribersOnTheMainLooper() {
        bus.subscribe(EventBus.EventType.SDK_CARDS_UPDATED, cardObserver);
        bus.subscribe(EventBus.EventType.SDK_CARDS_UPDATED, cardObserver);
        bus.subscribe(EventBus.EventType.SDK_FAILED_SYNC, syncObserver);

        bus.publish(this, EventBus.EventType.SDK_CARDS_UPDATED, null);
        assertTrue("delivered later, not inside publish", cards.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(EventBus.EventType.SDK_CARDS_UPDATED), cards);
        assertTrue(syncs.isEmpty());

        bus.publish(this, EventBus.EventType.SDK_LC_MESSAGE, new byte[] {1});
        assertTrue("no subscriber, nothing posted", shadowOf(Looper.getMainLooper()).isIdle());

        bus.unsubscribe(cardObserver);
        bus.publish(this, EventBus.EventType.SDK_CARDS_UPDATED, null);
        bus.publish(this, EventBus.EventType.SDK_FAILED_SYNC, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cards.size());
        assertEquals(List.of(EventBus.EventType.SDK_FAILED_SYNC), syncs);
    }

    @Test
    public void observersMayChangeTheBusWhileBeingNotified() {
        EventBus.EventObserver once = new EventBus.EventObserver() {
            @Override
            public void onEvent(EventBus.Event event) {
                bus.unsubscribe(this);
                bus.subscribe(EventBus.EventType.SDK_CARDS_UPDATED, syncObserver);
            }
        };
        bus.subscribe(EventBus.EventType.SDK_CARDS_UPDATED, once);
        bus.subscribe(EventBus.EventType.SDK_CARDS_UPDATED, cardObserver);
        bus.publish(this, EventBus.EventType.SDK_CARDS_UPDATED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cards.size());
        assertTrue(syncs.isEmpty());

        bus.publish(this, EventBus.EventType.SDK_CARDS_UPDATED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cards.size());
        assertEquals(1, syncs.size());
        try {
            bus.subscribe(EventBus.EventType.SDK_CARDS_UPDATED, null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
