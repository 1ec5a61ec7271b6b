/*
 * Checks the buffer-state events of AudioSource by logging each listener call and each read's
 * samples into one list. The asserted list therefore pins both what was read and where each FULL
 * or NEEDS_DATA falls between the reads and writes.
 */
package jp.solveren.android.sdk.infrastructure.audio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceTest {

    @Test
    public void tellsFullAtCapacityAndNeedsDataWhenAReadOrFlushLeavesItBelow() {
        List<String> events = new ArrayList<>();
        AudioSource source = new AudioSource(4,
                state -> events.add(state == AudioSource.BufferState.FULL ? "FULL" : "NEEDS_DATA"));
        AudioBuffer reader =
                (samples, offset, count) -> events.add(Arrays.toString(Arrays.copyOfRange(samples, offset, offset + count)));

        source.write(new short[] {1, 2, 3}, 0, 3);
        // Only offset 1 with count 1 is taken, so 4 is appended; 3 + 1 reaches the capacity of 4,
        // and the first FULL is expected from this write.
        source.write(new short[] {0, 4, 0}, 1, 1);
        source.read(3, reader);
        // One sample is left after the read, so these four make five, more than the capacity; FULL
        // is expected again, and the read of 5 returns all of them.
        source.write(new short[] {5, 6, 7, 8}, 0, 4);
        source.read(5, reader);
        // A single sample stays below capacity, so this write adds no event. Flush then reports
        // NEEDS_DATA, and the read after it gets an empty array followed by NEEDS_DATA.
        source.write(new short[] {9}, 0, 1);
        source.flush();
        source.read(2, reader);

        assertEquals(List.of("FULL", "[1, 2, 3]", "NEEDS_DATA", "FULL", "[4, 5, 6, 7, 8]", "NEEDS_DATA",
                "NEEDS_DATA", "[]", "NEEDS_DATA"), events);
    }
}
