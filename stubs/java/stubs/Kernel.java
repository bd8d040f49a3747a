/*
 * STAND-IN for the database server's kernel, the host that this client library talks to and that
 * can't be had here. The C library in stubs/native hands every native call of the client on to the
 * static method here of the same name, with the calling object first. Globals are kept in memory,
 * one sorted tree per namespace; routines are Java code registered with register().
 */
package stubs;

import com.selberix.globals.Connection;
import com.selberix.globals.GlobalsException;
import com.selberix.globals.ValueList;
import com.selberix.globals.internal.ValueListJNI;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Kernel {

    private static final int LOCK_INCREMENTAL = 0x01, LOCK_SHARED = 0x02, LOCK_IMMEDIATE_RELEASE = 0x04;
    private static final Object LOW = new Object(), HIGH = new Object();
    private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern CANONICAL = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d*[1-9])?");

    /** Global name followed by the subscripts; numbers sort before strings, a prefix before its descendants. */
    static final java.util.Comparator<List<Object>> KEY_ORDER = (a, b) -> {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = compareSubscripts(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return a.size() - b.size();
    };

    private static final Map<String, TreeMap<List<Object>, Object>> namespaces = new HashMap<>();
    private static final Map<String, TreeMap<List<Object>, Map<Long, int[]>>> locks = new HashMap<>();
    private static final Map<Long, Object> handles = new HashMap<>();
    private static final Map<String, Function<Object[], Object>> routines = new ConcurrentHashMap<>();
    private static long nextHandle = 1;
    private static long processConnection;

    private Kernel() {}

    /** A server connection: its namespace, open transaction levels and deferred lock releases. */
    static final class Conn {
        String namespace;
        int concurrency = 1;
        final List<Object[]> journal = new ArrayList<>();
        final Deque<Integer> marks = new ArrayDeque<>();
        final List<Object[]> deferred = new ArrayList<>();
        final Deque<Byte> loopback = new ArrayDeque<>();
    }

    /** A node reference: its connection (0 = the process connection), global name and subscripts. */
    static final class Node {
        long conn;
        String name;
        final List<Object> subs = new ArrayList<>();
    }

    /** A value list being built or read. */
    static final class ListCursor {
        List<Object> items;
        int pos;

        ListCursor(List<Object> items) {
            this.items = items;
        }
    }

    /**
     * Registers a routine in place of deploying it to a server: "label^routine" for functions and
     * procedures, "Class.method" for class methods. It gets the call's arguments and returns its result.
     */
    public static void register(String entry, Function<Object[], Object> routine) {
        routines.put(entry, routine);
    }

    /** Runs a registered routine; an unknown one is refused. */
    public static Object run(String entry, Object[] args) {
        Function<Object[], Object> routine = routines.get(entry);
        if (routine == null) {
            throw new GlobalsException("<NOROUTINE> " + entry);
        }
        return routine.apply(args);
    }

    // ---- connections (Session, LCBJNIDatabaseConnection, LCBJNISocket) ----

    public static synchronized long connectImpl(Object self, String namespace, String user, String password, boolean processWide) {
        // The user and password are ignored, so any pair opens a connection; a real server would
        // check them before connecting.
        Conn c = new Conn();
        c.namespace = checkNamespace(namespace);
        long handle = register(c);
        if (processWide) {
            processConnection = handle;
        }
        return handle;
    }

    public static long connectImpl(Object self, String namespace, String user, String password) {
        return connectImpl(self, namespace, user, password, false);
    }

    public static long connect(Object self, String namespace, String user, String password, String exeName) {
        return connectImpl(self, namespace, user, password, false);
    }

    /** Closes what the handle names: a session's connection, a node reference or a list. */
    public static synchronized void closeImpl(Object self, long handle) {
        if (!(self instanceof Connection)) {
            handles.remove(handle);
            return;
        }
        disconnectImpl(self, handle);
        if (processConnection == handle) {
            processConnection = 0;
        }
    }

    public static synchronized void disconnectImpl(Object self, long handle) {
        releaseAllLocksImpl(self, handle);
        handles.remove(handle);
    }

    public static void disconnect(Object self, long handle) {
        disconnectImpl(self, handle);
    }

    public static synchronized void setNamespaceImpl(Object self, long handle, String namespace) {
        conn(handle).namespace = checkNamespace(namespace);
    }

    public static synchronized String getNamespaceImpl(Object self, long handle) {
        return conn(handle).namespace;
    }

    public static String getProductVersionImpl(Object self, long handle) {
        conn(handle);
        // The version text is fixed, whereas a real server reports its own product version.
        return "Globals stand-in kernel 1.0 (in-memory, for tests and examples)";
    }

    public static synchronized void setDefaultConcurrencyLevelImpl(Object self, long handle, int level) {
        conn(handle).concurrency = level;
    }

    public static synchronized int getDefaultConcurrencyLevelImpl(Object self, long handle) {
        return conn(handle).concurrency;
    }

    /** Runs a routine for the call kinds of Session: function, bytes, list, procedure, then the class method forms. */
    public static Object callImpl(Object self, long handle, int kind, String name, String routine, Object[] args) {
        synchronized (Kernel.class) {
            conn(handle);
        }
        Object result = run(kind < 4 ? name + "^" + routine : name + "." + routine, args);
        if (kind == 3 || kind == 7) {
            return null;
        }
        if ((kind == 1 || kind == 5) && result != null && !(result instanceof byte[])) {
            return string(result).getBytes(StandardCharsets.UTF_8);
        }
        if ((kind == 2 || kind == 6) && result instanceof List) {
            return newList(copy((List<?>) result));
        }
        return result;
    }

    /** Rebuilds the indexes of a class imported into the connection's namespace by object persistence. */
    public static void buildIndicesImpl(Object self, long handle, String className) {
        String namespace;
        synchronized (Kernel.class) {
            namespace = conn(handle).namespace;
        }
        try {
            com.selberix.jdbc.CacheServer.buildIndices(namespace, className);
        } catch (java.sql.SQLException ex) {
            throw new GlobalsException(ex.getMessage());
        }
    }

    // ---- transactions ----

    public static synchronized void startTransactionImpl(Object self, long handle) {
        Conn c = conn(handle);
        c.marks.push(c.journal.size());
    }

    public static synchronized void commitImpl(Object self, long handle) {
        Conn c = conn(handle);
        if (c.marks.isEmpty()) {
            throw new GlobalsException("<COMMIT> not in a transaction");
        }
        c.marks.pop();
        endIfOutermost(c);
    }

    /** Undoes the last levelCount transaction levels, every open level at most. */
    public static synchronized void rollbackImpl(Object self, long handle, int levelCount) {
        Conn c = conn(handle);
        if (levelCount < 0) {
            throw new GlobalsException("Invalid rollback level count: " + levelCount);
        }
        for (int i = 0; i < levelCount && !c.marks.isEmpty(); i++) {
            int mark = c.marks.pop();
            while (c.journal.size() > mark) {
                Object[] undo = c.journal.remove(c.journal.size() - 1);
                TreeMap<List<Object>, Object> data = data((String) undo[0]);
                if (undo[2] == null) {
                    data.remove(undo[1]);
                } else {
                    data.put((List<Object>) undo[1], undo[2]);
                }
            }
        }
        endIfOutermost(c);
    }

    public static void rollbackImpl(Object self, long handle) {
        rollbackImpl(self, handle, Integer.MAX_VALUE);
    }

    public static synchronized int transactionLevelImpl(Object self, long handle) {
        return conn(handle).marks.size();
    }

    /** Rolls back every open level and releases every lock of the connection. */
    public static synchronized void releaseAllLocksImpl(Object self, long handle) {
        Conn c = conn(handle);
        rollbackImpl(self, handle);
        for (TreeMap<List<Object>, Map<Long, int[]>> table : locks.values()) {
            for (Iterator<Map<Long, int[]>> it = table.values().iterator(); it.hasNext(); ) {
                Map<Long, int[]> holders = it.next();
                holders.remove(handle);
                if (holders.isEmpty()) {
                    it.remove();
                }
            }
        }
        Kernel.class.notifyAll();
    }

    private static void endIfOutermost(Conn c) {
        if (c.marks.isEmpty()) {
            c.journal.clear();
            for (Object[] release : c.deferred) {
                unlock((String) release[0], (List<Object>) release[1], (Long) release[2], (Integer) release[3]);
            }
            c.deferred.clear();
        }
    }

    // ---- node references ----

    public static void initImpl(Object self) {
        initImpl(self, 0, null);
    }

    public static void initImpl(Object self, String name) {
        initImpl(self, 0, name);
    }

    public static void initImpl(Object self, long connection) {
        initImpl(self, connection, null);
    }

    public static synchronized void initImpl(Object self, long connection, String name) {
        Node n = new Node();
        n.conn = connection;
        n.name = name == null ? null : globalName(name);
        setField(self, "__impl", register(n));
    }

    public static synchronized void setNameImpl(Object self, long impl, String name) {
        node(impl).name = globalName(name);
    }

    public static synchronized String getNameImpl(Object self, long impl) {
        return node(impl).name;
    }

    public static synchronized Object getObjectImpl(Object self, long impl) {
        Object v = value(impl);
        return v instanceof List ? newList(copy((List<?>) v)) : v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    public static synchronized String getStringImpl(Object self, long impl) {
        Object v = value(impl);
        return v == null ? null : string(v);
    }

    public static synchronized byte[] getBytesImpl(Object self, long impl) {
        Object v = value(impl);
        return v == null ? null : v instanceof byte[] ? ((byte[]) v).clone() : string(v).getBytes(StandardCharsets.UTF_8);
    }

    public static synchronized int getIntImpl(Object self, long impl) {
        return number(defined(impl)).intValue();
    }

    public static synchronized long getLongImpl(Object self, long impl) {
        return number(defined(impl)).longValue();
    }

    public static synchronized double getDoubleImpl(Object self, long impl) {
        return number(defined(impl)).doubleValue();
    }

    public static synchronized long getListImpl(Object self, long impl) {
        Object v = value(impl);
        return v == null ? 0 : register(new ListCursor(copy(asList(v))));
    }

    public static synchronized boolean getListImpl(Object self, long impl, long listImpl) {
        Object v = value(impl);
        if (v == null) {
            return false;
        }
        ListCursor l = list(listImpl);
        l.items = copy(asList(v));
        l.pos = 0;
        return true;
    }

    public static boolean getListImpl(Object self, long impl, Object valueList) {
        return getListImpl(self, impl, listHandle(valueList));
    }

    public static void setIntImpl(Object self, long impl, int value) {
        put(impl, value);
    }

    public static void setLongImpl(Object self, long impl, long value) {
        put(impl, value);
    }

    public static void setDoubleImpl(Object self, long impl, double value) {
        put(impl, value);
    }

    public static void setStringImpl(Object self, long impl, String value) {
        put(impl, value);
    }

    public static void setBytesImpl(Object self, long impl, byte[] value) {
        put(impl, value == null ? null : value.clone());
    }

    public static synchronized void setListImpl(Object self, long impl, long listImpl) {
        put(impl, copy(list(listImpl).items));
    }

    public static void setListImpl(Object self, long impl, Object valueList) {
        setListImpl(self, impl, listHandle(valueList));
    }

    public static synchronized void killImpl(Object self, long impl) {
        Node n = node(impl);
        Conn c = conn(n);
        List<Object> k = key(n);
        NavigableMap<List<Object>, Object> tree = data(c.namespace).subMap(k, true, plus(k, HIGH), true);
        for (Map.Entry<List<Object>, Object> e : tree.entrySet()) {
            journal(c, e.getKey(), e.getValue());
        }
        tree.clear();
    }

    public static synchronized void killNodeImpl(Object self, long impl) {
        Node n = node(impl);
        Conn c = conn(n);
        List<Object> k = key(n);
        journal(c, k, data(c.namespace).get(k));
        data(c.namespace).remove(k);
    }

    public static synchronized long incrementImpl(Object self, long impl, int number) {
        Object old = value(impl);
        BigDecimal value = (old == null ? BigDecimal.ZERO : number(old)).add(BigDecimal.valueOf(number));
        put(impl, value.stripTrailingZeros().scale() <= 0 ? (Object) value.longValue() : value);
        return value.longValue();
    }

    /** 0 undefined, 1 value, 10 subnodes, 11 both. */
    public static synchronized int dataImpl(Object self, long impl) {
        Node n = node(impl);
        TreeMap<List<Object>, Object> data = data(conn(n).namespace);
        List<Object> k = key(n);
        List<Object> next = data.higherKey(k);
        return (data.containsKey(k) ? 1 : 0) + (next != null && isPrefix(k, next) ? 10 : 0);
    }

    // ---- subscripts ----

    public static void appendSubscriptImpl(Object self, long impl, int subscript) {
        appendSubscript(impl, subscript);
    }

    public static void appendSubscriptImpl(Object self, long impl, long subscript) {
        appendSubscript(impl, subscript);
    }

    public static void appendSubscriptImpl(Object self, long impl, double subscript) {
        appendSubscript(impl, subscript);
    }

    public static void appendSubscriptImpl(Object self, long impl, String subscript) {
        appendSubscript(impl, subscript);
    }

    public static void setSubscriptImpl(Object self, long impl, int subscrNum, int value) {
        setSubscript(impl, subscrNum, value);
    }

    public static void setSubscriptImpl(Object self, long impl, int subscrNum, long value) {
        setSubscript(impl, subscrNum, value);
    }

    public static void setSubscriptImpl(Object self, long impl, int subscrNum, double value) {
        setSubscript(impl, subscrNum, value);
    }

    public static void setSubscriptImpl(Object self, long impl, int subscrNum, String value) {
        setSubscript(impl, subscrNum, value);
    }

    public static synchronized void setSubscriptCountImpl(Object self, long impl, int count) {
        List<Object> subs = node(impl).subs;
        while (subs.size() > Math.max(count, 0)) {
            subs.remove(subs.size() - 1);
        }
    }

    public static synchronized int getIntSubscriptImpl(Object self, long impl, int subscrNum) {
        return number(subscript(impl, subscrNum)).intValue();
    }

    public static synchronized long getLongSubscriptImpl(Object self, long impl, int subscrNum) {
        return number(subscript(impl, subscrNum)).longValue();
    }

    public static synchronized double getDoubleSubscriptImpl(Object self, long impl, int subscrNum) {
        return number(subscript(impl, subscrNum)).doubleValue();
    }

    public static synchronized String getStringSubscriptImpl(Object self, long impl, int subscrNum) {
        return string(subscript(impl, subscrNum));
    }

    public static synchronized Object getObjectSubscriptImpl(Object self, long impl, int subscrNum) {
        return subscript(impl, subscrNum);
    }

    /** The subscript after the last one at its level ("" starts), or "" past the last. */
    public static synchronized String nextSubscriptImpl(Object self, long impl) {
        return sibling(impl, true);
    }

    public static synchronized String previousSubscriptImpl(Object self, long impl) {
        return sibling(impl, false);
    }

    /** The reference string of the next node holding a value in the global, "" at the end. */
    public static synchronized String nextNodeSubscriptsImpl(Object self, long impl) {
        return walkNodes(impl, true);
    }

    public static synchronized String previousNodeSubscriptsImpl(Object self, long impl) {
        return walkNodes(impl, false);
    }

    // ---- locks ----

    /** Waits up to timeout seconds (-1 without end) while another connection holds a clashing lock. */
    public static synchronized void acquireLockImpl(Object self, long impl, int options, int timeout) {
        Node n = node(impl);
        Conn c = conn(n);
        long handle = handleOf(n);
        List<Object> k = key(n);
        boolean shared = (options & LOCK_SHARED) != 0;
        if ((options & LOCK_INCREMENTAL) == 0) {
            releaseLocksOnly(handle);
        }
        long deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000L;
        while (clashes(c.namespace, k, handle, shared)) {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                throw new GlobalsException("<LOCK> timed out on " + ref(k));
            }
            try {
                Kernel.class.wait(deadline == Long.MAX_VALUE ? 0 : wait);
            } catch (InterruptedException e) {
                throw new GlobalsException("<LOCK> interrupted on " + ref(k));
            }
        }
        locks.computeIfAbsent(c.namespace, ns -> new TreeMap<>(KEY_ORDER))
            .computeIfAbsent(k, x -> new HashMap<>()).computeIfAbsent(handle, h -> new int[2])[shared ? 1 : 0]++;
    }

    /** Inside a transaction a release that is not immediate waits for the transaction's end. */
    public static synchronized void releaseLockImpl(Object self, long impl, int options) {
        Node n = node(impl);
        Conn c = conn(n);
        Object[] release = {c.namespace, key(n), handleOf(n), (options & LOCK_SHARED) != 0 ? 1 : 0};
        if ((options & LOCK_IMMEDIATE_RELEASE) == 0 && !c.marks.isEmpty()) {
            c.deferred.add(release);
        } else {
            unlock((String) release[0], (List<Object>) release[1], (Long) release[2], (Integer) release[3]);
        }
    }

    private static void releaseLocksOnly(long handle) {
        for (TreeMap<List<Object>, Map<Long, int[]>> table : locks.values()) {
            table.values().forEach(holders -> holders.remove(handle));
            table.values().removeIf(Map::isEmpty);
        }
        Kernel.class.notifyAll();
    }

    private static boolean clashes(String namespace, List<Object> k, long handle, boolean shared) {
        for (Map.Entry<List<Object>, Map<Long, int[]>> e : locks.getOrDefault(namespace, new TreeMap<>(KEY_ORDER)).entrySet()) {
            List<Object> held = e.getKey();
            if (KEY_ORDER.compare(held, k) != 0 && !isPrefix(held, k) && !isPrefix(k, held)) {
                continue;
            }
            for (Map.Entry<Long, int[]> holder : e.getValue().entrySet()) {
                if (holder.getKey() != handle && (holder.getValue()[0] > 0 || (!shared && holder.getValue()[1] > 0))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void unlock(String namespace, List<Object> k, long handle, int kind) {
        Map<Long, int[]> holders = locks.getOrDefault(namespace, new TreeMap<>(KEY_ORDER)).get(k);
        int[] counts = holders == null ? null : holders.get(handle);
        if (counts != null && counts[kind] > 0) {
            counts[kind]--;
            if (counts[0] + counts[1] == 0) {
                holders.remove(handle);
            }
            if (holders.isEmpty()) {
                locks.get(namespace).remove(k);
            }
            Kernel.class.notifyAll();
        }
    }

    // ---- value lists ----

    public static synchronized long createListImpl(Object self, long handle) {
        return register(new ListCursor(new ArrayList<>()));
    }

    public static synchronized void appendImpl(Object self, long impl, Object value) {
        Object element = value;
        if (value instanceof byte[]) {
            element = ((byte[]) value).clone();
        } else if (value instanceof ValueList) {
            element = copy(list(listHandle(value)).items);
        } else if (value != null && !(value instanceof String || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof BigDecimal)) {
            throw new GlobalsException("Type " + value.getClass().getName() + " cannot be added to a list");
        }
        list(impl).items.add(element);
    }

    /** The next element; a list element fills reuse when one is given. */
    public static synchronized Object nextImpl(Object self, long impl, Object reuse) {
        ListCursor l = list(impl);
        if (l.pos >= l.items.size()) {
            throw new GlobalsException("<LIST> no more elements");
        }
        Object v = l.items.get(l.pos++);
        if (reuse != null) {
            ListCursor into = list(listHandle(reuse));
            into.items = copy(asList(v));
            into.pos = 0;
            return reuse;
        }
        return v instanceof List ? newList(copy((List<?>) v)) : v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    public static synchronized void skipImpl(Object self, long impl, int count) {
        ListCursor l = list(impl);
        l.pos = Math.max(0, Math.min(l.items.size(), l.pos + count));
    }

    public static synchronized void resetImpl(Object self, long impl) {
        list(impl).pos = 0;
    }

    public static synchronized int lengthImpl(Object self, long impl) {
        return list(impl).items.size();
    }

    public static synchronized void clearImpl(Object self, long impl) {
        ListCursor l = list(impl);
        l.items.clear();
        l.pos = 0;
    }

    // ---- globals directory ----

    public static synchronized String globalNameImpl(Object self, long handle, String name, boolean forward) {
        TreeMap<List<Object>, Object> data = data(conn(handle).namespace);
        String from = name == null || name.isEmpty() ? "" : globalName(name);
        List<Object> k = from.isEmpty() ? (forward ? data.ceilingKey(List.of(LOW)) : data.floorKey(List.of(HIGH)))
            : (forward ? data.higherKey(List.of(from, HIGH)) : data.lowerKey(List.of(from)));
        return k == null ? "" : (String) k.get(0);
    }

    // ---- in-process socket streams ----

    public static synchronized void writeImpl(Object self, long handle, byte[] b, int off, int len) {
        // Bytes written are queued on the connection itself and come back to its own reads; a real
        // socket stream would send them to the server instead.
        Deque<Byte> loopback = conn(handle).loopback;
        for (int i = off; i < off + len; i++) {
            loopback.add(b[i]);
        }
    }

    public static synchronized int readImpl(Object self, long handle, byte[] b, int off, int len) {
        Deque<Byte> loopback = conn(handle).loopback;
        int n = 0;
        while (n < len && !loopback.isEmpty()) {
            b[off + n++] = loopback.poll();
        }
        // An empty queue gives -1 at once. A socket input stream would block until data arrives
        // and give -1 only at the end of the stream.
        return n == 0 ? -1 : n;
    }

    // ---- helpers ----

    static long register(Object o) {
        long handle = nextHandle++;
        handles.put(handle, o);
        return handle;
    }

    static Conn conn(long handle) {
        Object o = handles.get(handle);
        if (!(o instanceof Conn)) {
            throw new GlobalsException("<NOT CONNECTED>");
        }
        return (Conn) o;
    }

    private static Conn conn(Node n) {
        return conn(handleOf(n));
    }

    private static long handleOf(Node n) {
        return n.conn != 0 ? n.conn : processConnection;
    }

    private static Node node(long impl) {
        Object o = handles.get(impl);
        if (!(o instanceof Node)) {
            throw new GlobalsException("Invalid or closed node reference");
        }
        return (Node) o;
    }

    private static ListCursor list(long impl) {
        Object o = handles.get(impl);
        if (!(o instanceof ListCursor)) {
            throw new GlobalsException("Invalid or closed list");
        }
        return (ListCursor) o;
    }

    private static ValueList newList(List<Object> items) {
        return new ValueListJNI(register(new ListCursor(items)), true);
    }

    /** The native handle of a ValueListJNI, or of the list a forwarding ValueList wraps. */
    private static long listHandle(Object valueList) {
        Object o = valueList;
        while (!(o instanceof ValueListJNI)) {
            try {
                o = field(o.getClass(), "__impl").get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return ((ValueListJNI) o).impl();
    }

    static TreeMap<List<Object>, Object> data(String namespace) {
        return namespaces.computeIfAbsent(namespace, ns -> new TreeMap<>(KEY_ORDER));
    }

    private static List<Object> key(Node n) {
        if (n.name == null) {
            throw new GlobalsException("<NAME> no global name set");
        }
        List<Object> k = new ArrayList<>(n.subs.size() + 1);
        k.add(n.name);
        k.addAll(n.subs);
        return k;
    }

    private static Object value(long impl) {
        Node n = node(impl);
        return data(conn(n).namespace).get(key(n));
    }

    private static Object defined(long impl) {
        Object v = value(impl);
        if (v == null) {
            throw new GlobalsException("<UNDEFINED> " + ref(key(node(impl))));
        }
        return v;
    }

    private static synchronized void put(long impl, Object value) {
        if (value == null) {
            throw new GlobalsException("Cannot set a null value");
        }
        Node n = node(impl);
        Conn c = conn(n);
        List<Object> k = key(n);
        TreeMap<List<Object>, Object> data = data(c.namespace);
        journal(c, k, data.get(k));
        data.put(k, value);
    }

    private static void journal(Conn c, List<Object> k, Object old) {
        if (!c.marks.isEmpty()) {
            c.journal.add(new Object[] {c.namespace, k, old});
        }
    }

    private static synchronized void appendSubscript(long impl, Object value) {
        setSubscript(impl, node(impl).subs.size() + 1, value);
    }

    private static synchronized void setSubscript(long impl, int subscrNum, Object value) {
        if (value instanceof Double && !Double.isFinite((Double) value)) {
            throw new GlobalsException("Invalid subscript: " + value);
        }
        List<Object> subs = node(impl).subs;
        if (subscrNum == subs.size() + 1) {
            // A new subscript of any value is accepted here, including "", and put() will store a
            // value under it. A real server refuses a null subscript when a value is set.
            subs.add(value);
        } else if (subscrNum >= 1 && subscrNum <= subs.size()) {
            subs.set(subscrNum - 1, value);
        } else {
            throw new GlobalsException("Subscript number out of range");
        }
    }

    private static Object subscript(long impl, int subscrNum) {
        List<Object> subs = node(impl).subs;
        if (subscrNum < 1 || subscrNum > subs.size()) {
            throw new GlobalsException("Subscript number out of range");
        }
        return subs.get(subscrNum - 1);
    }

    private static String sibling(long impl, boolean forward) {
        Node n = node(impl);
        List<Object> k = key(n);
        if (k.size() < 2) {
            return "";
        }
        List<Object> prefix = k.subList(0, k.size() - 1);
        Object last = k.get(k.size() - 1);
        TreeMap<List<Object>, Object> data = data(conn(n).namespace);
        List<Object> found;
        if ("".equals(last)) {
            found = forward ? data.ceilingKey(plus(prefix, LOW)) : data.lowerKey(plus(prefix, HIGH));
        } else {
            found = forward ? data.higherKey(plus(plus(prefix, last), HIGH)) : data.lowerKey(k);
        }
        return found != null && isPrefix(prefix, found) ? string(found.get(prefix.size())) : "";
    }

    private static String walkNodes(long impl, boolean forward) {
        Node n = node(impl);
        List<Object> k = key(n);
        TreeMap<List<Object>, Object> data = data(conn(n).namespace);
        List<Object> found;
        if (k.size() > 1 && "".equals(k.get(k.size() - 1))) {
            List<Object> prefix = k.subList(0, k.size() - 1);
            found = forward ? data.ceilingKey(plus(prefix, LOW)) : data.lowerKey(plus(prefix, HIGH));
        } else {
            found = forward ? data.higherKey(k) : data.lowerKey(k);
        }
        return found != null && found.size() > 1 && found.get(0).equals(n.name) ? ref(found) : "";
    }

    private static List<Object> plus(List<Object> k, Object sub) {
        List<Object> longer = new ArrayList<>(k);
        longer.add(sub);
        return longer;
    }

    private static boolean isPrefix(List<Object> prefix, List<Object> k) {
        return k.size() > prefix.size() && KEY_ORDER.compare(prefix, k.subList(0, prefix.size())) == 0;
    }

    private static int compareSubscripts(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == LOW || b == HIGH) {
            return -1;
        }
        if (a == HIGH || b == LOW) {
            return 1;
        }
        boolean na = isNumber(a), nb = isNumber(b);
        if (na && nb) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (na || nb) {
            return na ? -1 : 1;
        }
        return ((String) a).compareTo((String) b);
    }

    /** Numbers, and strings in canonical number form such as "2" or "2.5", are numeric subscripts. */
    private static boolean isNumber(Object s) {
        return s instanceof Number || s instanceof String && CANONICAL.matcher((String) s).matches();
    }

    /** A reference string such as ^G(1,"ab"). */
    private static String ref(List<Object> k) {
        StringBuilder sb = new StringBuilder("^").append(k.get(0));
        for (int i = 1; i < k.size(); i++) {
            Object s = k.get(i);
            sb.append(i == 1 ? "(" : ",");
            sb.append(isNumber(s) ? string(s) : "\"" + ((String) s).replace("\"", "\"\"") + "\"");
        }
        return k.size() > 1 ? sb.append(')').toString() : sb.toString();
    }

    private static String globalName(String name) {
        String n = name.startsWith("^") ? name.substring(1) : name;
        // The only check is for an empty name; a real server also rejects names that break its
        // global-name syntax.
        if (n.isEmpty()) {
            throw new GlobalsException("<NAME> invalid global name: " + name);
        }
        return n;
    }

    private static String checkNamespace(String namespace) {
        if (namespace == null || namespace.isEmpty()) {
            throw new GlobalsException("<NAMESPACE> invalid namespace: " + namespace);
        }
        return namespace;
    }

    /** The canonical text of a value: numbers without trailing zeros. */
    static String string(Object v) {
        if (v instanceof List) {
            throw new GlobalsException("<LIST> a list has no string value");
        }
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        if (v instanceof Double || v instanceof BigDecimal) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    /** The numeric value of a value: a string counts for its leading number, 0 when it has none. */
    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        Matcher m = NUMERIC.matcher(string(v));
        return m.lookingAt() ? new BigDecimal(m.group()) : BigDecimal.ZERO;
    }

    private static List<Object> asList(Object v) {
        if (!(v instanceof List)) {
            throw new GlobalsException("<LIST> value is not a list");
        }
        return (List<Object>) v;
    }

    /** A deep copy, so that a stored list and a list being read never share elements. */
    private static List<Object> copy(List<?> items) {
        List<Object> out = new ArrayList<>(items.size());
        for (Object o : items) {
            out.add(o instanceof List ? copy((List<?>) o) : o instanceof byte[] ? ((byte[]) o).clone() : o);
        }
        return out;
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("No field " + name);
    }

    private static void setField(Object o, String name, long value) {
        try {
            field(o.getClass(), name).setLong(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
