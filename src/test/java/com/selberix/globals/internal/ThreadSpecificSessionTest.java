/*
 * Runs in a process where the thread-specific session flavour is claimed first, then checks that
 * connections belong to threads and that locks held by one thread block another. The test thread
 * and a single-thread executor each get their own Connection to THREADS; the test thread holds an
 * exclusive lock on Shared(1) while the other thread first times out on a shared lock below it,
 * then waits with no timeout until a commit releases the lock.
 */
package com.selberix.globals.internal;

import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsException;
import com.selberix.globals.NodeReference;
import com.selberix.internal.lcbjni.LCBJNINonThreadDatabaseConnection;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The thread-specific flavour, claimed first in a JVM of its own (surefire forks one per class).
 */
class ThreadSpecificSessionTest {

    @Test
    void eachThreadHasItsOwnConnectionAndLocksClashBetweenThem() throws Exception {
        // Load order decides the flavour, so the thread-specific library is loaded before the
        // other.
        ThreadSpecificSession.loadLibrary();
        NonThreadSpecificSession.loadLibrary();
        assertEquals(Session.SESSION_TYPE_THREAD_SPECIFIC, Session.getSessionType(), "the first flavour keeps the process");
        assertThrows(GlobalsException.class, () -> new LCBJNINonThreadDatabaseConnection().connect("THREADS", "u", "p"),
            "the lcbjni layer takes the same flavour");
        Connection mine = ConnectionContext.getConnection();
        // Within one thread ConnectionContext returns the same connection each time.
        assertSame(mine, ConnectionContext.getConnection());
        mine.connect("THREADS", "u", "p");
        NodeReference node = mine.createNodeReference("Shared");
        node.acquireLock(NodeReference.EXCLUSIVE_LOCK, NodeReference.LOCK_INCREMENTALLY, 1);

        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // The executor's single thread gets and connects its own connection, and every later
            // task on that executor runs on the same thread.
            Connection theirs = other.submit(() -> {
                Connection c = ConnectionContext.getConnection();
                c.connect("THREADS", "u", "p");
                return c;
            }).get();
            assertNotSame(mine, theirs);
            long start = System.nanoTime();
            GlobalsException refused = other.submit(() -> {
                NodeReference n = theirs.createNodeReference("Shared");
                // With a timeout of 1 the shared lock on Shared(1, "sub") fails after the wait the
                // elapsed-time check measures, because Shared(1) is held exclusively by the test
                // thread.
                n.setOption(NodeReference.LOCK_TIMEOUT, 1);
                return assertThrows(GlobalsException.class,
                    () -> n.acquireLock(NodeReference.SHARED_LOCK, NodeReference.LOCK_INCREMENTALLY, 1, "sub"));
            }).get();
            assertTrue(System.nanoTime() - start >= 900_000_000L, "the thread waits out the timeout first");
            assertTrue(refused.getMessage().contains("LOCK"));

            // This task blocks in acquireLock with no timeout, so the future stays undone until
            // the test thread's lock goes away.
            CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> {
                NodeReference n = theirs.createNodeReference("Shared");
                n.setOption(NodeReference.LOCK_TIMEOUT, NodeReference.NO_LOCK_TIMEOUT);
                n.acquireLock(NodeReference.EXCLUSIVE_LOCK, NodeReference.LOCK_INCREMENTALLY, 1);
                return n.getString(1);
            }, other);
            Thread.sleep(200);
            assertFalse(waiting.isDone());
            mine.startTransaction();
            node.set("written", 1);
            // Released at transaction end, the lock stays held until commit.
            node.releaseLock(NodeReference.EXCLUSIVE_LOCK, NodeReference.RELEASE_AT_TRANSACTION_END, 1);
            Thread.sleep(200);
            assertFalse(waiting.isDone(), "the release waits for the transaction's end");
            mine.commit();
            assertEquals("written", waiting.get(), "both connections see the namespace's globals");
        } finally {
            // Runs even when an assertion fails, so the executor doesn't outlive the test.
            other.shutdownNow();
        }
    }
}
