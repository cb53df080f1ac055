package com.tordetix.cache2;

import com.tordetix.util.AbsoluteTimer;
import com.tordetix.util.GameUtil;
import java.util.Enumeration;
import java.util.Hashtable;

/*
Registry of countdown timers, addressed by integer id.
*/

public class TimerRegistry {

  private int durationMs; // the full time of expiration duration in milliseconds
  private long startTime; // time at which the timer started

  private static Hashtable entries = new Hashtable();
  private static GameUtil idGenerator = new GameUtil();

  public static final byte MODE_MONOTONIC = 0;  // by default
  public static final byte MODE_WALL = 1;

  private byte clockMode = MODE_MONOTONIC;

  private TimerRegistry(int cycleDurationMs) {
    this.durationMs = cycleDurationMs;
  }

  // a positive duration uses the monotonic clock, otherwise the wall clock
  public static int register(int durationMs) {
    // The sign only picks the clock. The stored duration is its absolute value, and zero selects
    // the wall clock.
    TimerRegistry newInstance = new TimerRegistry(java.lang.Math.abs(durationMs));
    if (durationMs > 0) {
      newInstance.clockMode = MODE_MONOTONIC;
      newInstance.startTime = AbsoluteTimer.now();
    } else {
      newInstance.clockMode = MODE_WALL;
      newInstance.startTime = GameUtil.currentTimeMillis();
    }
    int newId = idGenerator.nextId();
    entries.put(new Integer(newId), newInstance);

    return newId;
  }

  public static int registerWithStart(int cycleStartTimestamp, int cycleDurationMs) {
      int currentId = register(cycleDurationMs);
      // The start time is replaced by the given timestamp. That timestamp must come from the clock
      // chosen by the sign of cycleDurationMs.
      update(currentId, cycleStartTimestamp, cycleDurationMs);
      return currentId;
  }

  // purges an event by id, regardless of current remaining or elapsed
  public static void remove(int id) {
    entries.remove(new Integer(id));
  }

  // purges ALL timer entries, regardless of status
  public static void clear() {
    entries.clear();
  }

  // keeps only the timers that still have time remaining
  public static void purgeExpired() {
    Enumeration ids = entries.keys();
    // Kept timers go into a new table that is swapped in afterwards, so entries is not changed
    // while it is enumerated. A timer whose elapsed time equals its duration is dropped.
    Hashtable temp = new Hashtable();

    // purge all entries that are used up
    while (ids.hasMoreElements()) {
      Object id = ids.nextElement();
      TimerRegistry timer = ((TimerRegistry)entries.get(id));
      if (timer.clockMode == MODE_MONOTONIC) {
        if ((AbsoluteTimer.now() - timer.startTime) < timer.durationMs) {
          temp.put(id, timer);
        }
      } else {
        if ((GameUtil.currentTimeMillis() - timer.startTime) < timer.durationMs) {
          temp.put(id, timer);
        }
      }
    }
    entries = temp;
  }

  public static int percentElapsed(int id) {
    TimerRegistry timer = ((TimerRegistry)entries.get(new Integer(id)));

    if (timer != null) {
      if (timer.clockMode == MODE_MONOTONIC) {
        // This divides by the duration, so a zero-duration timer throws here. For example, 1500 ms
        // elapsed of 6000 gives 25.
        return (int)(AbsoluteTimer.now() - timer.startTime) * 100 / timer.durationMs;
      } else {
        return (int)(GameUtil.currentTimeMillis() - timer.startTime) * 100 / timer.durationMs;
      }
    }
    return -1;
  }

  public static int elapsed(int id) {
    TimerRegistry timer = ((TimerRegistry)entries.get(new Integer(id)));

    if (timer != null) {
      if (timer.clockMode == MODE_MONOTONIC) {
        return (int)(AbsoluteTimer.now() - timer.startTime);
      } else {
        return (int)(GameUtil.currentTimeMillis() - timer.startTime);
      }
    }
    return -1;
  }

  public static int remainingSeconds(int id) {
    TimerRegistry timer = ((TimerRegistry)entries.get(new Integer(id)));

    if (timer != null) {
      if (timer.clockMode == MODE_MONOTONIC) {
        // Integer division truncates toward zero: 1999 ms left gives 1, and 1500 ms past expiry
        // gives -1.
        return (timer.durationMs - (int)(AbsoluteTimer.now() - timer.startTime)) / 1000;
      } else {
        return (timer.durationMs - (int)(GameUtil.currentTimeMillis() - timer.startTime)) / 1000;
      }
    }
    return -1;
  }

  public static int remaining(int id) {
    TimerRegistry timer = ((TimerRegistry)entries.get(new Integer(id)));

    if (timer != null) {
      if (timer.clockMode == MODE_MONOTONIC) {
        return timer.durationMs - (int)(AbsoluteTimer.now() - timer.startTime);
      } else {
        return timer.durationMs - (int)(GameUtil.currentTimeMillis() - timer.startTime);
      }
    }
    return -1;
  }

  public static void update(int id, int timestamp, int durationMs) {
    TimerRegistry timer = ((TimerRegistry)entries.get(new Integer(id)));
    if (timer != null) {
      // The clock mode is unchanged, so the timestamp must be on this timer's clock. As in
      // register, the duration is stored as its absolute value.
      timer.startTime = timestamp;
      timer.durationMs = Math.abs(durationMs);
    }
  }
};
