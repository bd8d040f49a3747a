/*
 * Checks the document query classes against three People documents stored as globals before each
 * test: a (Ann, 34), b (Bob, 51) and c (Anton, with no age). Each query executes over a
 * DocumentMap, and the keys left in its candidateIt iterator are gathered into a sorted set for
 * comparison. Leaf comparisons, And and Or combinations, and the checks the numeric constructors
 * make on their arguments are covered.
 */
package com.selberix.gds.query;

import com.selberix.gds.DocumentMap;
import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.NodeReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class QueryTest {

    private Connection connection;
    private DocumentMap documents;

    @BeforeEach
    void storeDocuments() {
        connection = ConnectionContext.getConnection();
        // The nanoTime suffix gives every test a namespace of its own, so People documents stored
        // by earlier tests don't show up.
        connection.connect("DOCS" + System.nanoTime(), "u", "p");
        NodeReference people = connection.createNodeReference("People");
        people.set("Ann", "a", "name");
        people.set(34, "a", "age");
        people.set("Bob", "b", "name");
        people.set(51, "b", "age");
        // Document c has no age subscript, which the LT case and the And and Or cases rely on to
        // show that a missing field doesn't match.
        people.set("Anton", "c", "name");
        documents = new DocumentMap(connection, "People");
    }

    @AfterEach
    void close() {
        connection.close();
    }

    private Set<String> run(Query query) {
        query.execute(documents);
        Set<String> keys = new TreeSet<>();
        // candidateIt is read only after execute has run; the TreeSet makes the order in which
        // keys arrive irrelevant to the assertions.
        query.candidateIt.forEachRemaining(keys::add);
        return keys;
    }

    @Test
    void leafQueriesMatchTheirDocuments() {
        assertEquals(Set.of("b"), run(new Equals("name", "Bob")));
        assertEquals(Set.of("a", "c"), run(new NotEquals("name", "Bob")));
        assertEquals(Set.of("b"), run(new GT("age", 40)));
        assertEquals(Set.of("a"), run(new LT("age", 40)), "a document without the field is left out");
        assertEquals(Set.of("a", "c"), run(new StartsWith("name", "An")));
        assertEquals(Set.of(), run(new Equals("missing", "x")));
    }

    @Test
    void combinesQueries() {
        assertEquals(Set.of("a"), run(new And(new StartsWith("name", "An"), new LT("age", 40))));
        assertEquals(Set.of(), run(new And(new Equals("name", "Nobody"), new GT("age", 0))));
        // Swapping the operands of the line above must give the same empty set, whichever side
        // finds nothing.
        assertEquals(Set.of(), run(new And(new GT("age", 0), new Equals("name", "Nobody"))));
        assertEquals(Set.of("b", "c"), run(new Or(new Equals("name", "Anton"), new GT("age", 40))));
        assertEquals(Set.of("b"), run(new Or(new Equals("name", "Nobody"), new GT("age", 40))));
        // A null operand on either side makes the run throw; the test only asks for some
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> run(new And(null, new GT("age", 0))));
        assertThrows(RuntimeException.class, () -> run(new Or(new GT("age", 0), null)));
    }

    @Test
    void numericComparisonsRefuseOtherTypes() {
        // GT and LT refuse a float, a short and a null when they are constructed, before any
        // document is read.
        assertThrows(IllegalArgumentException.class, () -> new GT("age", 1.5f));
        assertThrows(IllegalArgumentException.class, () -> new LT("age", (short) 1));
        assertThrows(IllegalArgumentException.class, () -> new LT("age", null));
    }
}
