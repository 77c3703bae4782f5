package com.ralrerix.subscription.utils;

import java.util.LinkedList;

/**
 * A simple read/write lock.  Multiple readers can enter concurrently.
 * A single writer can enter when no readers have entered.  Read requests
 * are honoured in a FIFO order; If a writer is waiting for access, further
 * read requests become pending until a write request has been honoured.
 * Read requests arriving when a write request has been honoured and before
 * the completion of that write request are deferred until the write has
 * completed.
 *
 */
public class RWLock {
  /**
   * activeWriters is only ever 0 or 1.
   */
  private int activeReaders;
  private int waitingReaders;
  private int activeWriters;
  // incremented each time waiting readers are granted read access
  private int readGeneration;

  // queue of waiting writers, one monitor object per writer
  private LinkedList writers;

  public RWLock () {
    activeReaders  = 0;
    waitingReaders = 0;
    activeWriters  = 0;
    writers = new LinkedList();
  }
  
  /**
   * Request read access.
   */
  public synchronized void doRead() {
    /* If no active writer or no writers waiting in the writers queue,
       do the read immediately;
       Otherwise wait for read */
    if (activeWriters == 0 && writers.isEmpty())
      activeReaders++;
    else {
      // The waiting reader is counted here, and doneWrite moves it to activeReaders before waking
      // it.
      waitingReaders++;
      // The loop ends only when doneWrite advances the generation, so notifyAll calls and spurious
      // wakeups keep the reader waiting.
      int generation = readGeneration;
      boolean interrupted = false;
      while (generation == readGeneration) {
        try {
          wait();
        } catch(InterruptedException e) {
          // should be some logging done here
          interrupted = true;
        } //try-catch
      }
      // The interrupt is restored after access is granted. An interrupt never abandons the wait.
      if (interrupted)
        Thread.currentThread().interrupt();
    }
  } //doRead
  
  /**
   * Signal that the read is complete.
   */
  public synchronized void doneRead() {
    /* If there are no readers still reading, schedule a waiting writer */
    boolean lastReader = --activeReaders <= 0;
    // The next writer is marked active before it wakes, so a reader arriving meanwhile sees
    // activeWriters and waits.
    if ((lastReader) && (!writers.isEmpty())) {
      Object singleSlot = writers.removeFirst();
      activeWriters++;
      // The flag is set under the writer's own monitor, which notify requires.
      synchronized(singleSlot) {
        ((int[]) singleSlot)[0] = 1;
        singleSlot.notify();
      }
    }
  }

  /**
   * Request write access.
   */
  public void doWrite() {
    //a new array per writer; its single element is set when write access is granted
    int[] hold = new int[1];
    // hold stays locked from queuing until hold.wait(). A releaser must lock hold to set the flag,
    // so it cannot notify before this thread waits.
    synchronized (hold) {
      synchronized (this) {
        boolean canExecute = true;
        /* If there are writers waiting in the queue we have to wait for write;
           Otherwise, actively schedule the write */
        if (!writers.isEmpty())
          canExecute = false;
        else if (activeReaders != 0)
          canExecute = false;
        else if (activeWriters != 0)
          canExecute = false;
        else
          activeWriters++;

        if (canExecute) {
          return;
        }
        // Writers are granted in arrival order.
        writers.addLast(hold);
      } //synchronized
      // wait outside the lock's own monitor so readers and writers can release it
      boolean interrupted = false;
      // Looping on the flag covers spurious wakeups.
      while (hold[0] == 0) {
        try {
          hold.wait();
        } catch (InterruptedException e) {
          // should be some logging done here
          interrupted = true;
        } //try-catch
      }
      if (interrupted)
        Thread.currentThread().interrupt();
    } //synchronized
  } //doWrite
  
  /**
   * Signal that a write request has been completed.
   */
  public synchronized void doneWrite() {
    // waiting readers are released first, otherwise the next writer in FIFO order
    activeWriters--;
    // All waiting readers are admitted together, ahead of any queued writer.
    if (waitingReaders > 0) {
      activeReaders += waitingReaders;
      waitingReaders = 0;
      readGeneration++;
      notifyAll();
    } else if (!writers.isEmpty()) {
      Object singleSlot = writers.removeFirst();
      activeWriters++;
      synchronized (singleSlot) {
        ((int[]) singleSlot)[0] = 1;
        singleSlot.notify();
      }
    }
    
  } //doneWrite
}
