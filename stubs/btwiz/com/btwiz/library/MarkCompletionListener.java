// Stand-in for com.btwiz.library.MarkCompletionListener (BTWiz library): a completion callback that
// another thread can wait on.
package com.btwiz.library;

import java.util.concurrent.CountDownLatch;

public class MarkCompletionListener implements Runnable {

    private final CountDownLatch done = new CountDownLatch(1);

    @Override
    public void run() {
        done.countDown();
    }

    /** Blocks the calling thread until run() has been called. */
    public void blockUntilCompletion() throws InterruptedException {
        done.await();
    }
}
