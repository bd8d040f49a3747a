/*
 * Exercises the globals API through the connection ConnectionContext hands out: namespaces, typed
 * values, permanent and temporary subscripts, killing, increments, ordered subscript and node
 * walks, locks, nested transactions, ValueList round trips, the globals directory, routine calls
 * and the Impl wrapper classes. Each test connects to a namespace named after System.nanoTime so
 * its globals start empty, and the AfterEach closes the connection only while it is still open.
 */
package com.selberix.globals;

import com.selberix.globals.impl.ConnectionImpl;
import com.selberix.globals.impl.GlobalsDirectoryImpl;
import com.selberix.globals.impl.NodeReferenceImpl;
import com.selberix.globals.impl.ValueListImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Kernel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The globals API on the process connection (the non-thread-specific flavour).
 */
class GlobalsTest {

    private Connection connection;

    @BeforeEach
    void connect() {
        connection = ConnectionContext.getConnection();
        connection.connect("TEST" + System.nanoTime(), "user", "secret");
    }

    @AfterEach
    void close() {
        // The check matters for any test that closes the connection itself and doesn't reconnect.
        if (connection.isConnected()) {
            connection.close();
        }
    }

    @Test
    void connectsSwitchesNamespaceAndCloses() {
        assertTrue(connection.isConnected());
        // The node reference keeps working across namespace changes and reads whichever namespace
        // is current, so the value set in OTHER can't be seen from SECOND.
        connection.setNamespace("OTHER");
        assertEquals("OTHER", connection.getNamespace());
        NodeReference node = connection.createNodeReference("G");
        node.set("other", 1);
        connection.setNamespace("SECOND");
        assertNull(node.getString(1), "each namespace has its own globals");
        // Empty and null namespace names are refused with GlobalsException.
        assertThrows(GlobalsException.class, () -> connection.setNamespace(""));
        assertThrows(GlobalsException.class, () -> connection.setNamespace(null));
        connection.close();
        assertFalse(connection.isConnected());
        // After close, node operations and transaction calls fail instead of doing nothing.
        assertThrows(GlobalsException.class, () -> node.set("x"));
        assertThrows(GlobalsException.class, connection::startTransaction);
        // A connect with no arguments reopens the connection in the namespace the test expects by
        // default, USER.
        connection.connect();
        assertEquals("USER", connection.getNamespace());
        // connect refuses a null namespace just as setNamespace does.
        assertThrows(GlobalsException.class, () -> connection.connect(null, "u", "p"));
    }

    @Test
    void setsAndReadsEveryValueType() {
        NodeReference node = connection.createNodeReference("Values");
        node.set(7, "int");
        node.set(8L, "long");
        node.set(2.5, "double");
        node.set("text", "string");
        node.set(new byte[] {1, 2, 3}, "bytes");
        // getObject hands back the stored type, Integer for 7 and Long for 8L, so assertEquals
        // compares boxed values of matching type.
        assertEquals(7, node.getObject("int"));
        assertEquals(8L, node.getObject("long"));
        assertEquals(2.5, node.getDouble("double"));
        // getString renders a stored double as text, 2.5 becoming "2.5".
        assertEquals("2.5", node.getString("double"));
        assertEquals("text", node.getString("string"));
        assertArrayEquals(new byte[] {1, 2, 3}, node.getBytes("bytes"));
        // getLong widens a value stored as an int.
        assertEquals(7L, node.getLong("int"));
        // An undefined node reads as null through the getters that return objects but throws
        // through the primitive getters, which have no null to return.
        assertNull(node.getObject("missing"));
        assertNull(node.getString("missing"));
        assertNull(node.getBytes("missing"));
        assertThrows(GlobalsException.class, () -> node.getInt("missing"));
        assertThrows(GlobalsException.class, () -> node.getLong("missing"));
        assertThrows(GlobalsException.class, () -> node.getDouble("missing"));

        // Permanent subscripts extend the reference's own path: after these two calls node points
        // at Values("perm", 1), and a set with no subscript arguments writes there.
        node.appendSubscript("perm");
        node.appendSubscript(1);
        node.set("one");
        // setSubscript replaces the subscript at a 1-based position, so position 2 turns the path
        // into Values("perm", 2).
        node.setSubscript(2, 2L);
        node.set("two");
        // Position 3 is one past the current count of 2 and appends; the rules test shows that
        // skipping a position is refused.
        node.setSubscript(3, 1.5);
        node.set("deep");
        assertEquals(3, node.getSubscriptCount());
        assertEquals("perm", node.getStringSubscript(1));
        assertEquals(2L, node.getLongSubscript(2));
        assertEquals(1.5, node.getDoubleSubscript(3));
        // Cutting the count to 2 drops the 1.5, leaving the path at Values("perm", 2), where "two"
        // was stored.
        node.setSubscriptCount(2);
        assertEquals("two", node.getString());
        // This read goes to Values("perm", 2, 1.5).
        assertEquals("deep", node.getString(1.5), "temporary subscripts follow the permanent ones");
        // A fresh reference with no permanent subscripts reaches the first value by passing the
        // whole path as arguments.
        assertEquals("one", connection.createNodeReference("Values").getString("perm", 1));
        assertEquals(2, node.getSubscriptCount(), "temporary subscripts are dropped after the call");
    }

    @Test
    void subscriptRulesHold() {
        NodeReference node = connection.createNodeReference("Rules");
        node.appendSubscript("a");
        // With one subscript, position 3 would skip position 2, so it is refused.
        assertThrows(GlobalsException.class, () -> node.setSubscript(3, 1));
        // Reading a subscript at a position beyond the count fails as well.
        assertThrows(GlobalsException.class, () -> node.getIntSubscript(2));
        // The count can't be raised above the 1 subscript present, nor set below 0.
        assertThrows(GlobalsException.class, () -> node.setSubscriptCount(2));
        assertThrows(GlobalsException.class, () -> node.setSubscriptCount(-1));
        // A null subscript is refused, and so is a float one.
        assertThrows(GlobalsException.class, () -> node.set("v", "x", null));
        assertThrows(GlobalsException.class, () -> node.set("v", 1.5f));
        assertThrows(GlobalsException.class, () -> node.setName(null));
        // None of the refused calls changed the reference: it still holds the single subscript
        // "a".
        assertEquals(1, node.getSubscriptCount());
        assertFalse(node.exists("x"), "a refused subscript leaves nothing behind");
        node.set("kept");
        assertEquals("kept", node.getString());
    }

    @Test
    void killsSubtreesAndValues() {
        NodeReference node = connection.createNodeReference("Tree");
        // Tree(1) gets both a value and a child Tree(1, 2), while Tree(2) is a sibling that the
        // kills must leave alone.
        node.set("root", 1);
        node.set("child", 1, 2);
        node.set("other", 2);
        assertTrue(node.exists(1));
        assertTrue(node.hasData(1));
        assertTrue(node.hasSubnodes(1));
        assertFalse(node.hasSubnodes(1, 2));
        // killNode removes only the value at Tree(1) and keeps its subnodes, while the kill
        // further down removes the whole subtree.
        node.killNode(1);
        assertFalse(node.hasData(1));
        assertTrue(node.hasSubnodes(1));
        assertTrue(node.exists(1), "subnodes alone make a node exist");
        // exists with no arguments checks the permanent path, here Tree(1).
        node.appendSubscript(1);
        assertTrue(node.exists());
        // A count of 0 brings the reference back to the bare Tree root.
        node.setSubscriptCount(0);
        assertEquals("child", node.getString(1, 2));
        node.kill(1);
        assertFalse(node.hasSubnodes(1));
        assertNull(node.getString(1, 2));
        assertEquals("other", node.getString(2));
    }

    @Test
    void increments() {
        NodeReference node = connection.createNodeReference("Counter");
        // Incrementing an undefined node starts from 0, so +5 gives 5 and -2 then gives 3.
        assertEquals(5, node.increment(5));
        assertEquals(3, node.increment(-2));
        // The numeric string "10" is incremented as the number 10.
        node.set("10", "s");
        assertEquals(11, node.increment(1, "s"));
        assertEquals(11, node.getInt("s"));
        node.set(2.5, "d");
        // increment returns an int, so 2.5 + 1 = 3.5 comes back as 3.
        assertEquals(3, node.increment(1, "d"));
        assertEquals(3.5, node.getDouble("d"), "the stored value keeps its fraction");
    }

    @Test
    void walksSubscriptsAndNodes() {
        NodeReference node = connection.createNodeReference("Walk");
        node.set("a", "b");
        node.set("x", 10);
        node.set("y", 2);
        node.set("z", 2.5);
        // Walk(2) has both a value and the child Walk(2, "k"), which the node walk below visits
        // between 2 and 2.5.
        node.set("deep", 2, "k");
        List<String> forward = new java.util.ArrayList<>();
        // The empty string starts the walk and is also what nextSubscript returns past the last
        // subscript, which ends the loop.
        for (String s = node.nextSubscript(""); !s.isEmpty(); s = node.nextSubscript(s)) {
            forward.add(s);
        }
        assertEquals(List.of("2", "2.5", "10", "b"), forward, "numbers first, numerically, then strings");
        // previousSubscript("") starts from the end, giving the last subscript, "b".
        assertEquals("b", node.previousSubscript(""));
        assertEquals("2.5", node.previousSubscript(10));
        // Nothing comes before 2, so the empty string is returned.
        assertEquals("", node.previousSubscript(2));
        // With 2 as a leading subscript, the walk runs over the children of Walk(2).
        assertEquals("k", node.nextSubscript(2, ""));

        // nextNodeSubscripts returns the full subscript path of the next node, parents before
        // children: from the start it is Walk(2), after Walk(2) comes Walk(2, "k"), then
        // Walk(2.5).
        assertArrayEquals(new Object[] {"2"}, node.nextNodeSubscripts(""));
        assertArrayEquals(new Object[] {"2", "k"}, node.nextNodeSubscripts(2));
        assertArrayEquals(new Object[] {"2.5"}, node.nextNodeSubscripts(2, "k"));
        assertArrayEquals(new Object[] {"b"}, node.previousNodeSubscripts(""));
        assertArrayEquals(new Object[] {"2", "k"}, node.previousNodeSubscripts(2.5));
        assertNull(node.nextNodeSubscripts("b"), "past the last node the walk ends");
    }

    @Test
    void locksAndReleases() {
        NodeReference node = connection.createNodeReference("Lock");
        // Option 107 is accepted and reads back 0, while option 1 is refused further down.
        node.setOption(107, 0);
        assertEquals(0, node.getOption(107));
        // The trailing arguments are subscripts below Lock, so a shared lock on Lock(1) and an
        // exclusive lock on Lock(2) are held together.
        node.acquireLock(NodeReference.SHARED_LOCK, NodeReference.LOCK_INCREMENTALLY, 1);
        node.acquireLock(NodeReference.EXCLUSIVE_LOCK, NodeReference.LOCK_INCREMENTALLY, 2);
        node.releaseLock(NodeReference.SHARED_LOCK, NodeReference.RELEASE_IMMEDIATELY, 1);
        node.acquireLock(NodeReference.EXCLUSIVE_LOCK, NodeReference.LOCK_NON_INCREMENTALLY);
        node.releaseLock(NodeReference.EXCLUSIVE_LOCK, NodeReference.RELEASE_AT_TRANSACTION_END);
        // 99 is refused both as a lock type and as a release mode.
        assertThrows(GlobalsException.class, () -> node.acquireLock(99, NodeReference.LOCK_INCREMENTALLY));
        assertThrows(GlobalsException.class, () -> node.releaseLock(NodeReference.SHARED_LOCK, 99));
        assertThrows(GlobalsException.class, () -> node.setOption(1, 1));
    }

    @Test
    void transactionsNestAndRollBack() {
        NodeReference node = connection.createNodeReference("Tx");
        node.set("before", 1);
        connection.startTransaction();
        node.set("first", 1);
        connection.startTransaction();
        node.set("second", 2);
        assertEquals(2, connection.transactionLevel());
        // rollback(1) undoes one level: the set made in the inner transaction is gone, and the
        // outer one's "first" remains.
        connection.rollback(1);
        assertEquals(1, connection.transactionLevel());
        assertNull(node.getString(2));
        assertEquals("first", node.getString(1));
        connection.startTransaction();
        node.kill(1);
        // commit ends only the innermost level, leaving level 1 open.
        connection.commit();
        assertEquals(1, connection.transactionLevel());
        // The commit of a nested level doesn't make its kill permanent; this outer rollback still
        // reverts it.
        connection.rollback();
        assertEquals(0, connection.transactionLevel());
        assertEquals("before", node.getString(1), "rollback undoes every set and kill since the first start");

        connection.startTransaction();
        node.set("kept", 3);
        connection.commit();
        assertEquals(0, connection.transactionLevel());
        connection.startTransaction();
        node.set("dropped", 4);
        // releaseAllLocks also ends the open transaction by rolling it back, as the level of 0 and
        // the undefined Tx(4) show.
        connection.releaseAllLocks();
        assertEquals(0, connection.transactionLevel());
        assertEquals("kept", node.getString(3));
        assertNull(node.getString(4));
    }

    @Test
    void storesAndReadsValueLists() {
        // inner holds two elements and becomes the seventh element of list.
        ValueList inner = connection.createList();
        inner.append("in", 2);
        ValueList list = connection.createList();
        list.append(1);
        list.append(2L);
        list.append(3.5);
        list.append(new BigDecimal("4.25"));
        list.append("five");
        list.append(new byte[] {6});
        list.append(inner);
        // The nested list counts as one element, giving 7.
        assertEquals(7, list.length());
        NodeReference node = connection.createNodeReference("Lists");
        node.set(list, "l");
        ValueList read = node.getList("l");
        // Each typed getNext call reads the next element in order and moves on past it.
        assertEquals(1, read.getNextInt());
        assertEquals(2L, read.getNextLong());
        assertEquals(3.5, read.getNextDouble());
        assertEquals(new BigDecimal("4.25"), read.getNextDecimal());
        assertEquals("five", read.getNextString());
        assertArrayEquals(new byte[] {6}, read.getNextBytes());
        ValueList nested = read.getNextList();
        assertEquals("in", nested.getNextString());
        assertEquals(2, nested.getNextInt());
        // resetToFirst rewinds to the start, and skipNext(4) passes 1, 2L, 3.5 and 4.25, landing
        // on "five".
        read.resetToFirst();
        read.skipNext(4);
        assertEquals("five", read.getNextObject());
        // getAll returns the elements as objects; the test expects the byte array back as a String
        // built from its bytes and compares only the first six, leaving out the nested list.
        Object[] all = read.getAll(false);
        assertEquals(Arrays.asList(1, 2L, 3.5, new BigDecimal("4.25"), "five", new String(new byte[] {6})),
            Arrays.asList(all).subList(0, 6));
        ValueList reused = connection.createList();
        // Passing an existing list makes getList fill and return that same instance instead of a
        // new one.
        assertSame(reused, node.getList(reused, "l"));
        assertEquals(7, reused.length());
        read.resetToFirst();
        read.skipNext(6);
        // getNextList can likewise read into an existing list, here inner itself.
        assertSame(inner, read.getNextList(inner));
        assertEquals("in", inner.getNextString());
        reused.clear();
        assertEquals(0, reused.length());
        // An undefined node gives null whether or not a list to fill is passed.
        assertNull(node.getList(reused, "none"));
        assertNull(node.getList("none"), "an undefined node has no list");
        // A null target list is refused.
        assertThrows(GlobalsException.class, () -> node.getList((ValueList) null));
    }

    @Test
    void walksTheGlobalsDirectory() {
        for (String name : new String[] {"Beta", "Alpha", "Gamma"}) {
            connection.createNodeReference(name).set(1);
        }
        // Names come back in sorted order, and the directory keeps a position: next, next, then
        // previous steps back from Beta to Alpha.
        GlobalsDirectory dir = connection.createGlobalsDirectory();
        assertEquals("Alpha", dir.nextGlobalName());
        assertEquals("Beta", dir.nextGlobalName());
        assertEquals("Alpha", dir.previousGlobalName());
        // Passing a name moves the position there first; after Gamma the next call reaches the end
        // and returns the empty string.
        assertEquals("Gamma", dir.nextGlobalName("Beta"));
        assertEquals("", dir.nextGlobalName());
        // After refresh, previous walks back from the end: Gamma, then Beta.
        dir.refresh();
        assertEquals("Gamma", dir.previousGlobalName());
        assertEquals("Beta", dir.previousGlobalName());
    }

    @Test
    void callsRegisteredRoutines() {
        // Functions are registered as name^routine and class methods as class.method; each lambda
        // receives the call's arguments.
        Kernel.register("sum^Math", args -> (Integer) args[0] + (Integer) args[1]);
        Kernel.register("App.Greeter.greet", args -> "hello " + args[0]);
        Kernel.register("App.Greeter.pair", args -> List.of(args[0], args[0]));
        int[] calls = {0};
        // The one-element array lets the lambda count calls; only callProcedure reaches log^Audit,
        // so the count ends at 1.
        Kernel.register("log^Audit", args -> calls[0]++);
        assertEquals(5, connection.callFunction("sum", "Math", 2, 3));
        // The Bytes variants return the result's text as bytes, so a sum of 5 becomes "5".
        assertArrayEquals("hello bob".getBytes(), (byte[]) connection.callBytesClassMethod("App.Greeter", "greet", "bob"));
        assertEquals("hello ann", connection.callClassMethod("App.Greeter", "greet", "ann"));
        Kernel.register("pair^Lists", args -> List.of(args[0], args[0]));
        // A List result comes back as a ValueList from the List variants.
        assertEquals(2, ((ValueList) connection.callListFunction("pair", "Lists", 1)).length());
        assertArrayEquals("5".getBytes(), (byte[]) connection.callBytesFunction("sum", "Math", 2, 3));
        ValueList pair = (ValueList) connection.callListClassMethod("App.Greeter", "pair", "x");
        assertEquals(2, pair.length());
        connection.callProcedure("log", "Audit");
        connection.callVoidClassMethod("App.Greeter", "greet", "x");
        assertEquals(1, calls[0]);
        // Calling a routine that was never registered raises GlobalsException.
        assertThrows(GlobalsException.class, () -> connection.callFunction("none", "Math"));
        assertTrue(connection.getProductVersion().contains("stand-in"));
    }

    @Test
    void implClassesForwardThroughTheContext() {
        // The Impl classes built without a connection act on the connection ConnectionContext
        // hands this thread, so they see the namespace the test connected to.
        Connection impl = new ConnectionImpl();
        assertEquals(connection.getNamespace(), impl.getNamespace());
        NodeReference node = new NodeReferenceImpl("Impl");
        ValueList list = new ValueListImpl();
        list.append("a", 1);
        node.set(list, "list");
        ValueList back = new ValueListImpl();
        assertSame(back, node.getList(back, "list"));
        assertEquals("a", back.getNextString());
        impl.startTransaction();
        node.set(42, "n");
        // Rolling back through impl undoes a set made through a separate NodeReferenceImpl, so
        // both act on one connection.
        impl.rollback();
        assertFalse(node.exists("n"));
        // Impl is the only global in this test's namespace, so it is the first name in the
        // directory.
        assertEquals("Impl", new GlobalsDirectoryImpl().nextGlobalName());
    }
}
