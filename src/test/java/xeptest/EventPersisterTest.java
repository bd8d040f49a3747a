/*
 * Tests object persistence through EventPersister and Event: connecting, importing schemas,
 * storing and reading objects by server id or by user key, updates and deletes, bulk and parallel
 * stores, SQL queries over events, index modes, transactions, routine calls with streams, and
 * deleting extents and classes. Objects come from the item and account helpers and are read back
 * through getObject or an EventQuery, while SQL on the JDBC connection checks which indexes exist.
 */
package xeptest;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.EventQuery;
import com.selberix.xep.XEPException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import stubs.Kernel;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Object persistence through EventPersister, on the stand-in server.
 */
class EventPersisterTest {

    /**
     * JUnit builds a new instance for each test by default, so this initializer gives every test
     * its own namespace.
     */
    private final String namespace = "XEP" + System.nanoTime();
    private EventPersister persister;

    @BeforeEach
    void connect() {
        persister = new EventPersister();
        persister.connect("localhost", 1972, namespace, "user", "secret");
    }

    @AfterEach
    void close() {
        persister.close();
    }

    static Item item(String name, int qty) {
        Item item = new Item();
        item.name = name;
        item.qty = qty;
        return item;
    }

    static Account account(String bank, int number, String owner) {
        Account account = new Account();
        account.bank = bank;
        account.number = number;
        account.owner = owner;
        // amount follows from number: account number 7 gives 7 * 10.5 = 73.5, which
        // storesAndReadsByIdKeys checks.
        account.amount = number * 10.5;
        return account;
    }

    private Set<String> names(List<Item> items) {
        Set<String> names = new TreeSet<>();
        items.forEach(i -> names.add(i.name));
        return names;
    }

    private List<Item> allItems(Event event) {
        EventQuery<Item> query = event.createQuery("SELECT * FROM xeptest.Item");
        query.execute();
        List<Item> all = query.getAll();
        // The query is closed once its rows have been read.
        query.close();
        return all;
    }

    @Test
    void connectsOnceAndRefusesBadArguments() {
        EventPersister other = new EventPersister();
        // The host SPCHOST, an empty host and an empty namespace are each refused.
        assertThrows(XEPException.class, () -> other.connect("SPCHOST", 1972, namespace, "u", "p"));
        assertThrows(XEPException.class, () -> other.connect("", 1972, namespace, "u", "p"));
        assertThrows(XEPException.class, () -> other.connect("localhost", 1972, "", "u", "p"));
        Connection first = persister.getJDBCConnection();
        // The second connect, to another namespace, keeps the existing JDBC connection.
        persister.connect("localhost", 1972, "ELSEWHERE", "u", "p");
        assertSame(first, persister.getJDBCConnection(), "a second connect is a no-op");
        persister.close();
        // Closing twice is allowed; afterwards the calls that need the connection throw
        // XEPException.
        persister.close();
        assertThrows(XEPException.class, persister::getJDBCConnection);
        assertThrows(XEPException.class, () -> persister.getEvent("xeptest.Item"));
        assertThrows(XEPException.class, () -> persister.callFunction("any", "Routine"));
    }

    @Test
    void importsSchemas() {
        // Importing Person also imports Address, the type of its home field, and the names of all
        // imported classes come back.
        assertArrayEquals(new String[] {"xeptest.Person", "xeptest.Address"}, persister.importSchema("xeptest.Person"));
        assertArrayEquals(new String[] {"xeptest.Item", "xeptest.Sensor"}, persister.importSchema(new String[] {"xeptest.Item", "xeptest.Sensor"}));
        // importSchemaFull brings Vehicle in alongside Car, which the stored make field relies on.
        assertArrayEquals(new String[] {"xeptest.Vehicle", "xeptest.Car"}, persister.importSchemaFull("xeptest.Car"));
        // Item's data lives in the global xeptest.ItemD.
        assertEquals("xeptest.ItemD", persister.getGlobalName("xeptest.Item"));
        assertThrows(XEPException.class, () -> persister.getGlobalName("xeptest.Log"), "not imported");
        assertThrows(XEPException.class, () -> persister.importSchema("xeptest.Gadget"), "not eligible");

        Car car = new Car();
        car.make = "Volvo";
        car.doors = 5;
        Event cars = persister.getEvent("xeptest.Car");
        // store of an array returns the ids in array order, and the first is read straight back.
        Car read = (Car) cars.getObject(cars.store(new Object[] {car})[0]);
        assertEquals("Volvo", read.make, "the inherited field is stored");
        assertEquals(5, read.doors);
    }

    @Test
    void storesAndReadsObjectsWithEveryFieldKind() {
        persister.importSchema("xeptest.Person");
        Person ann = new Person();
        ann.name = "Ann";
        ann.age = 34;
        // Every field kind gets a value other than its default, so a field lost on the way would
        // show up on read-back.
        ann.big = 1L << 40;
        ann.small = 7;
        ann.tiny = 8;
        ann.active = true;
        ann.score = 9.75;
        ann.ratio = 0.5f;
        ann.grade = 'A';
        ann.boxed = 11;
        ann.balance = new BigDecimal("123.45");
        ann.born = new Date(86_400_000L);
        ann.seen = new java.sql.Timestamp(1_000_000L);
        ann.lucky = new int[] {3, 7};
        ann.tags = List.of("x", "y");
        ann.counts = Map.of("k", 1);
        ann.home = new Address();
        ann.home.city = "Oslo";
        ann.home.zip = 150;
        Event people = persister.getEvent("xeptest.Person");
        long id = people.store(ann);
        assertTrue(id > 0);
        assertEquals(id, ann.id, "the server-assigned id is written into the generated field");

        Person read = (Person) people.getObject(id);
        assertEquals(id, read.id);
        // List.of compares boxed values, so each expected value is written with the field's exact
        // type, such as (short) 7 and 0.5f.
        assertEquals(List.of("Ann", 34, 1L << 40, (short) 7, (byte) 8, true, 9.75, 0.5f, 'A', 11),
            List.of(read.name, read.age, read.big, read.small, read.tiny, read.active, read.score, read.ratio, read.grade, read.boxed));
        assertEquals(new BigDecimal("123.45"), read.balance);
        EventQuery<Person> richer = people.createQuery("SELECT * FROM xeptest.Person WHERE balance > ?");
        // The filter 123.4 matches 123.45 only if the fraction survives in the SQL column.
        richer.setParameter(1, new BigDecimal("123.4"));
        richer.execute();
        assertEquals(id, richer.getNext(null).id, "SQL keeps the fraction");
        assertEquals(ann.born, read.born);
        assertEquals(ann.seen, read.seen);
        assertArrayEquals(new int[] {3, 7}, read.lucky);
        assertEquals(List.of("x", "y"), read.tags);
        assertEquals(Map.of("k", 1), read.counts);
        assertEquals("Oslo", read.home.city);
        assertEquals(150, read.home.zip);

        // The fetch level is set on a query yet changes what people.getObject returns, so it acts
        // on the event and not on that query alone.
        EventQuery<Person> levels = people.createQuery("SELECT * FROM xeptest.Person");
        levels.setFetchLevel(Event.FETCH_LEVEL_NO_ARRAY_TYPES);
        read = (Person) people.getObject(id);
        assertNull(read.lucky);
        assertNotNull(read.tags);
        levels.setFetchLevel(Event.FETCH_LEVEL_NO_OBJECT_TYPES);
        read = (Person) people.getObject(id);
        assertNull(read.home);
        assertNotNull(read.lucky);
        levels.setFetchLevel(Event.FETCH_LEVEL_NO_COLLECTIONS);
        read = (Person) people.getObject(id);
        assertNull(read.tags);
        assertNull(read.counts);
        assertNotNull(read.home);
        // DATATYPES_ONLY leaves out arrays, objects and collections together, while plain fields
        // like name still load.
        levels.setFetchLevel(Event.FETCH_LEVEL_DATATYPES_ONLY);
        read = (Person) people.getObject(id);
        assertNull(read.lucky);
        assertNull(read.tags);
        assertNull(read.home);
        assertEquals("Ann", read.name);
    }

    @Test
    void storesAndReadsByIdKeys() {
        persister.importSchema(new String[] {"xeptest.Account", "xeptest.Sensor"});
        Event accounts = persister.getEvent("xeptest.Account");
        // Account uses bank and number as its key, so store returns 0 and reads pass an Object[]
        // of the key values in that order.
        assertEquals(0, accounts.store(account("North", 7, "Ann")), "user keys give no server id");
        Account read = (Account) accounts.getObject(new Object[] {"North", 7});
        assertEquals("Ann", read.owner);
        assertEquals(73.5, read.amount);
        assertNull(accounts.getObject(new Object[] {"North", 8}));
        assertThrows(XEPException.class, () -> accounts.store(account("North", 7, "Again")), "the key is taken");
        // Key values must fit the key fields: 7.5 for the int number is refused, and so is storing
        // with a null bank.
        assertThrows(XEPException.class, () -> accounts.getObject(new Object[] {"North", 7.5}));
        assertThrows(XEPException.class, () -> accounts.store(account(null, 1, "No bank")));

        // Sensor is keyed by code and asks for synchronous indexing, which indexesAsTheEventAsks
        // shows it needs.
        Event sensors = persister.getEvent("xeptest.Sensor", Event.INDEX_MODE_SYNC);
        Sensor sensor = new Sensor();
        sensor.code = "s1";
        sensor.reading = 42;
        sensors.store(sensor);
        assertEquals(42, ((Sensor) sensors.getObject(new Object[] {"s1"})).reading);
        assertTrue(sensors.exists(persister.getClassInfo("xeptest.Sensor"), new Object[] {"s1"}));
    }

    @Test
    void updatesAndDeletes() {
        persister.importSchema(new String[] {"xeptest.Person", "xeptest.Account"});
        Event people = persister.getEvent("xeptest.Person");
        Person person = new Person();
        person.name = "Cy";
        long id = people.store(person);
        person.age = 61;
        // updateObject writes the object's fields over the stored record with that id.
        people.updateObject(id, person);
        assertEquals(61, ((Person) people.getObject(id)).age);
        Person changed = new Person();
        people.updateObject(id, changed);
        assertEquals(id, ((Person) people.getObject(id)).id, "a new object is updated under its id");
        people.deleteObject(id);
        assertNull(people.getObject(id));
        // Updating an id after its record was deleted fails.
        assertThrows(XEPException.class, () -> people.updateObject(id, person));

        Event accounts = persister.getEvent("xeptest.Account");
        accounts.store(account("South", 1, "Bob"));
        accounts.updateObject(new Object[] {"South", 1}, account("South", 1, "Bea"));
        assertEquals("Bea", ((Account) accounts.getObject(new Object[] {"South", 1})).owner);
        accounts.deleteObject(new Object[] {"South", 1});
        assertNull(accounts.getObject(new Object[] {"South", 1}));
    }

    @Test
    void storesArraysOfObjects() {
        persister.importSchema(new String[] {"xeptest.Item", "xeptest.Account"});
        Event items = persister.getEvent("xeptest.Item");
        // Three Items are stored in one call and read back through a query.
        items.store(new Object[] {item("a", 1), item("b", 2), item("c", 3)});
        assertEquals(Set.of("a", "b", "c"), names(allItems(items)), "flat bulk path");
        Event accounts = persister.getEvent("xeptest.Account");
        accounts.store(new Object[] {account("B", 1, "x"), account("B", 2, "y")});
        assertEquals("y", ((Account) accounts.getObject(new Object[] {"B", 2})).owner);

        persister.importSchemaFull("xeptest.Car");
        Car first = new Car(), second = new Car();
        first.make = "Saab";
        second.make = "Fiat";
        Event cars = persister.getEvent("xeptest.Car");
        // The Car store of an array returns the ids in array order.
        long[] ids = cars.store(new Object[] {first, second});
        assertEquals("Fiat", ((Car) cars.getObject(ids[1])).make, "non-flat path returns the ids");
        Car[] more = {new Car(), new Car(), new Car()};
        // With split factor 3, the three new Cars get the next ids after the highest so far, one
        // more per object.
        cars.parallelStore(more, 3);
        assertEquals(Set.of(ids[1] + 1, ids[1] + 2, ids[1] + 3), Set.of(more[0].id, more[1].id, more[2].id), "each gets a new id");
        EventQuery<Car> allCars = cars.createQuery("SELECT * FROM xeptest.Car");
        allCars.execute();
        assertEquals(5, allCars.getAll().size(), "the non-flat parallel store");

        List<Object> many = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            many.add(item("p" + i, i));
        }
        // Ten items plus the three stored earlier make 13.
        items.parallelStore(many.toArray(), 3);
        assertEquals(13, allItems(items).size());
        accounts.parallelStore(new Object[] {account("P", 1, "p1"), account("P", 2, "p2"), account("P", 3, "p3")}, 3);
        assertEquals("p3", ((Account) accounts.getObject(new Object[] {"P", 3})).owner);
    }

    @Test
    void parallelStoreKeepsEachObjectsOwnRecord() {
        persister.importSchemaFull("xeptest.Car");
        Event cars = persister.getEvent("xeptest.Car");
        // The make strings grow longer with i, so records differ in size, and any record stored
        // under another object's id would show a wrong doors value.
        Car[] many = new Car[200];
        for (int i = 0; i < many.length; i++) {
            many[i] = new Car();
            many[i].make = "make " + i + " ".repeat(i);
            many[i].doors = i;
        }
        cars.parallelStore(many, 4);
        for (Car car : many) {
            assertEquals(car.doors, ((Car) cars.getObject(car.id)).doors, car.make);
        }
        Car one = new Car();
        cars.parallelStore(new Car[] {one}, 1);
        // The 200 Cars took ids 1 to 200 in this fresh namespace, so the next one gets 201.
        assertEquals(201, one.id, "a split factor of 1 stores in one go");
    }

    /**
     * The timeout turns a parallel store that hangs on the null into a failure instead of a stuck
     * build.
     */
    @Test
    @Timeout(10)
    void parallelStoreReportsANullObject() {
        persister.importSchema("xeptest.Item");
        persister.importSchemaFull("xeptest.Car");
        // One array per path, plain Items and Cars, each with null at index 1, the index the
        // message names.
        Object[][] arrays = {{item("a", 1), null, item("b", 2)}, {new Car(), null, new Car()}};
        for (Object[] objects : arrays) {
            Event event = persister.getEvent(objects[0].getClass().getName());
            XEPException refused = assertThrows(XEPException.class, () -> event.parallelStore(objects, 3));
            assertEquals("Cannot store null object: object # 1 is null.", refused.getMessage());
        }
    }

    @Test
    void queriesObjects() {
        persister.importSchema(new String[] {"xeptest.Item", "xeptest.Account"});
        Event items = persister.getEvent("xeptest.Item");
        for (int i = 1; i <= 5; i++) {
            items.store(item("i" + i, i));
        }
        // createQuery refuses a DELETE statement.
        assertThrows(XEPException.class, () -> items.createQuery("DELETE FROM xeptest.Item"));
        EventQuery<Item> query = items.createQuery("SELECT * FROM xeptest.Item WHERE qty > ?");
        // qty > 2 matches i3, i4 and i5, in the order they were stored.
        query.setParameter(1, 2);
        assertThrows(XEPException.class, () -> query.getNext(null), "execute first");
        query.execute();
        Item next = query.getNext(null);
        assertEquals("i3", next.name);
        next.qty = 30;
        // updateCurrent writes back the row last returned, so i3's qty becomes 30.
        query.updateCurrent(next);
        assertEquals("i4", query.getNext(null).name);
        // deleteCurrent removes i4, the row the previous getNext returned; the re-run then finds
        // i3 with qty 30 and i5.
        query.deleteCurrent();
        query.execute();
        List<Item> rest = query.getAll();
        assertEquals(List.of(30, 5), List.of(rest.get(0).qty, rest.get(1).qty));
        query.execute();
        Iterator<Item> it = query.getIterator();
        assertEquals("i3", it.next().name);
        assertTrue(it.hasNext());
        assertEquals("i5", it.next().name);
        assertFalse(it.hasNext());
        query.close();
        assertThrows(XEPException.class, query::execute);

        // The selected column is aliased as fromName, yet the fetched Items still have name filled
        // in.
        EventQuery<Item> all = items.createQuery("SELECT name AS fromName FROM xeptest.Item WHERE qty < ?");
        all.setParameter(1, 100);
        // With qty < 100, i1, i2, i3 (now 30) and i5 match; 1 and 3 are parallel splits, and the
        // result keeps row order either way.
        assertEquals(4, all.executeAndFetchAll(1).length);
        Item[] parallel = all.executeAndFetchAll(3);
        assertEquals(List.of("i1", "i2", "i3", "i5"), List.of(parallel[0].name, parallel[1].name, parallel[2].name, parallel[3].name));
        all.setParameter(1, 3);
        // Changing parameter 1 to 3 leaves only i1 and i2.
        assertEquals(2, all.executeAndFetchAll(3).length, "the new value replaces the old one");

        Event accounts = persister.getEvent("xeptest.Account");
        accounts.store(account("Q", 1, "a"));
        accounts.store(account("Q", 2, "b"));
        EventQuery<Account> byOwner = accounts.createQuery("SELECT * FROM xeptest.Account WHERE owner = ?");
        byOwner.setParameter(1, "b");
        byOwner.execute();
        Account b = byOwner.getNext(null);
        assertEquals(2, b.number);
        // deleteCurrent also works for a user-keyed class, removing account Q 2.
        byOwner.deleteCurrent();
        assertNull(accounts.getObject(new Object[] {"Q", 2}));
    }

    /**
     * Lists the IDX_ index names from INFORMATION_SCHEMA through the JDBC connection.
     */
    private Set<String> indexes() throws Exception {
        Set<String> names = new TreeSet<>();
        ResultSet rs = persister.getJDBCConnection().prepareStatement(
            "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME LIKE 'IDX_%'").executeQuery();
        while (rs.next()) {
            names.add(rs.getString(1));
        }
        return names;
    }

    @Test
    void indexesAsTheEventAsks() throws Exception {
        persister.importSchema(new String[] {"xeptest.Log", "xeptest.Sensor", "xeptest.Person"});
        // Importing the three classes creates one index for each.
        assertEquals(Set.of("IDX_LOG_LEVEL", "IDX_PERSON_NAME", "IDX_SENSOR_READING"), indexes());
        // ASYNC_OFF drops the Log index; startIndexing and stopIndexing then rebuild and drop it,
        // and getting the event with ASYNC_ON brings it back.
        Event logs = persister.getEvent("xeptest.Log", Event.INDEX_MODE_ASYNC_OFF);
        assertFalse(indexes().contains("IDX_LOG_LEVEL"));
        logs.startIndexing();
        assertTrue(indexes().contains("IDX_LOG_LEVEL"));
        logs.stopIndexing();
        assertFalse(indexes().contains("IDX_LOG_LEVEL"));
        assertTrue(logs.waitForIndexing(5));
        persister.getEvent("xeptest.Log", Event.INDEX_MODE_ASYNC_ON);
        assertTrue(indexes().contains("IDX_LOG_LEVEL"));

        Event sync = persister.getEvent("xeptest.Log", Event.INDEX_MODE_SYNC);
        // A synchronously indexed event refuses the asynchronous indexing controls.
        assertThrows(XEPException.class, sync::startIndexing);
        assertThrows(XEPException.class, () -> sync.waitForIndexing(1));
        assertThrows(XEPException.class, () -> persister.getEvent("xeptest.Sensor", Event.INDEX_MODE_ASYNC_ON),
            "user id keys with an index need synchronous indexing");

        Event people = persister.getEvent("xeptest.Person", Event.INDEX_MODE_SYNC);
        Person p = new Person();
        p.name = "Indexed";
        long id = people.store(p);
        assertEquals(id, p.id, "the synchronous insert returns the id");
        EventQuery<Person> byName = people.createQuery("SELECT * FROM xeptest.Person WHERE name = ?");
        byName.setParameter(1, "Indexed");
        byName.execute();
        assertEquals(id, byName.getNext(null).id);
    }

    @Test
    void rollsBackAndCommits() {
        persister.importSchema("xeptest.Item");
        Event items = persister.getEvent("xeptest.Item");
        persister.startTransaction();
        long id = items.store(item("temp", 1));
        persister.setBinaryStream("^Blobs", new byte[] {1});
        persister.rollback();
        assertTrue(allItems(items).isEmpty(), "rollback undoes the store");
        persister.startTransaction();
        items.store(item("kept", 2));
        persister.commit();
        // A rollback with no open transaction leaves the committed item in place.
        persister.rollback();
        assertEquals(Set.of("kept"), names(allItems(items)));
        // getTransactionLevel is not supported on EventPersister.
        assertThrows(UnsupportedOperationException.class, persister::getTransactionLevel);
    }

    @Test
    void callsRoutinesAndKeepsStreams() {
        // Routines use the name^routine and class.method naming, as in the globals tests.
        Kernel.register("twice^Calc", args -> 2 * (Integer) args[0]);
        Kernel.register("Calc.Util.hello", args -> "hi " + args[0]);
        Kernel.register("Calc.Util.pair", args -> List.of(args[0], args[0]));
        List<Object> logged = new ArrayList<>();
        Kernel.register("log^Calc", args -> logged.add(args[0]));
        Kernel.register("greet^Calc", args -> "hi " + args[0]);
        assertEquals(42, persister.callFunction("twice", "Calc", 21));
        assertArrayEquals("hi there".getBytes(), persister.callBytesClassMethod("Calc.Util", "hello", "there"));
        assertArrayEquals("hi you".getBytes(), persister.callBytesFunction("greet", "Calc", "you"));
        assertEquals("hi me", persister.callClassMethod("Calc.Util", "hello", "me"));
        assertEquals(List.of(1, 1), persister.callListClassMethod("Calc.Util", "pair", 1));
        // callListFunction on twice returns its plain result, 84, not a list.
        assertEquals(84, persister.callListFunction("twice", "Calc", 42));
        persister.callProcedure("log", "Calc", "first");
        // The void call runs hello but discards its text; only log adds to logged.
        persister.callVoidClassMethod("Calc.Util", "hello", "ignored");
        assertEquals(List.of("first"), logged);
        assertThrows(XEPException.class, () -> persister.callFunction("none", "Calc"));

        byte[] data = {0, 1, 2, (byte) 255};
        // Each stream set returns an id that, together with its global name, reads the stream
        // back.
        long blob = persister.setBinaryStream("^Blobs", data);
        long text = persister.setCharacterStream("^Texts", "line one\nline two");
        assertArrayEquals(data, persister.getBinaryStream("^Blobs", blob));
        assertEquals("line one\nline two", persister.getCharacterStream("^Texts", text));
        // Reading from ^Texts with the character stream's id as binary gives null.
        assertNull(persister.getBinaryStream("^Texts", text));
    }

    @Test
    void deletesExtentsAndClasses() {
        // The nested class is named with $, as Class.getName gives it.
        persister.importSchema("xeptest.Model$Part");
        Event parts = persister.getEvent("xeptest.Model$Part");
        long id = parts.store(new Model.Part());
        persister.deleteExtent("xeptest.Model$Part");
        assertNull(parts.getObject(id), "a nested class goes by its Java name");
        // deleteClass removes the class definition, so a new persister on the same namespace can't
        // get an event for it.
        persister.deleteClass("xeptest.Model$Part");
        EventPersister fresh = new EventPersister();
        fresh.connect("localhost", 1972, namespace, "u", "p");
        assertThrows(XEPException.class, () -> fresh.getEvent("xeptest.Model$Part"));
        fresh.close();

        // isEvent takes a class or an instance; the first two calls pass by not throwing, and the
        // ineligible class, String and null throw XEPException.
        Event.isEvent(Person.class);
        Event.isEvent(new Item());
        assertThrows(XEPException.class, () -> Event.isEvent(Gadget.class));
        assertThrows(XEPException.class, () -> Event.isEvent(String.class));
        assertThrows(XEPException.class, () -> Event.isEvent(null));
    }
}
