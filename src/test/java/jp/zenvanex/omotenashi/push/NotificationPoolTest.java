/*
 * Checks how NotificationPool replaces, orders and removes stored local notifications, using
 * Robolectric's application context. Entries are added through a helper with a fixed title, text,
 * priority and extras, and read back in the pool iterator's order through storedIds.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's replace and removal rules, which scheduling, firing and rescheduling rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPoolTest {
    private final NotificationPool pool = new NotificationPool(RuntimeEnvironment.getApplication());

    @Test
    public void addReplacesTheSameIdKeepsTimeOrderAndRefusesBadInput() {
        // An empty id or a null time is refused, and add returns null.
        assertNull(add("", inMinutes(10)));
        assertNull(add("x", null));
        add("a", inMinutes(20));
        add("b", inMinutes(10));
        Calendar moved = inMinutes(5);
        // Re-adding a stored id replaces that entry instead of adding a second one. The new time,
        // 5 minutes ahead, puts a before b at 10 minutes.
        add("a", moved);

        assertEquals(List.of("a", "b"), storedIds());
        // The first entry carries the moved Calendar's time, so the replacement took the new time.
        assertEquals(moved.getTimeInMillis(), pool.getNotificationObjectListIterator().next().getTimeInMillis());
    }

    @Test
    public void removePassedDropsPassedEntriesAndGivenAModelItsId() {
        add("passed", inMinutes(-1));
        PushLocalDataModel a = add("a", inMinutes(10));
        add("b", inMinutes(20));

        // Given null, only entries whose time has passed are removed.
        pool.removePassedAndSameNotificationFromDB(null);
        assertEquals(List.of("a", "b"), storedIds());

        add("passed", inMinutes(-1));
        // Given a model, both the passed entries and the entry with the model's id are removed, so
        // passed and a go and b stays.
        pool.removePassedAndSameNotificationFromDB(a);
        assertEquals(List.of("b"), storedIds());
    }

    private PushLocalDataModel add(String id, Calendar at) {
        return pool.add(id, "title", at, "text", LocalNotificationPriority.PRIORITY_NORMAL, 0, null, null);
    }

    /**
     * Minutes from now; a negative count gives a time already passed.
     */
    private static Calendar inMinutes(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        return at;
    }

    private List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        pool.getNotificationObjectListIterator().forEachRemaining(m -> ids.add(m.getId()));
        return ids;
    }
}
