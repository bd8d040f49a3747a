package com.selberix.xep;

import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;
import com.selberix.xep.internal.task.SerializeTask;
import com.selberix.xep.internal.task.StoreTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 Event reference.

 An Event object is a reference to an actual event in a metadata schema cluster (database) and is used as the
 primary interface to a COS database for accessing objects corresponding to a specific class (@XEPObject annotated)
 in the schema.

 A root level object graph can be serialized into a COS database by invoking the Event.store(Object) method which
 spawns root, child, grandchild etc objects corresponding to the class properties specified at the time importSchema
 was invoked. An object can be deserialized from a COS database by invoking the Event.getObject(long id) or
 Event.getObject(Object[] idkey) methods passing either the object id (OID) or the idkey values which correspond to
 the id keys specified at the time importSchema was invoked.
 */
public abstract class Event {


    /**
     * Index modes select whether inserts update indexes inline (SYNC) or leave indexing to be
     * started or stopped separately.
     */
    public final static int INDEX_MODE_ASYNC_ON = 0;
    public final static int INDEX_MODE_ASYNC_OFF = 1;
    public final static int INDEX_MODE_SYNC = 2;


    /**
     * Fetch levels control which parts of an object graph are skipped during deserialization.
     * DATATYPES_ONLY skips collections, objects and arrays alike.
     */
    public final static int FETCH_LEVEL_ALL = 11;
    public final static int FETCH_LEVEL_DATATYPES_ONLY = 12;
    public final static int FETCH_LEVEL_NO_ARRAY_TYPES = 13;
    public final static int FETCH_LEVEL_NO_OBJECT_TYPES = 14;
    public final static int FETCH_LEVEL_NO_COLLECTIONS = 15;


    /**
     * This is a flush threshold in bytes, compared against the write offset in persister.buffer.
     */
    final static int MAX_BUFFER_SIZE = 500000;


    final EventPersister persister;


    final Class clazz;


    int fetchLevel = FETCH_LEVEL_ALL;


    int indexMode;


    ArrayBlockingQueue<byte[]> parallelInsertQueue;
    ConcurrentHashMap<Object, byte[]> parallelInsertMap;
    List<Callable<Object>> tasks;
    ExecutorService executor;


    Event(EventPersister eventPersister, String className, int mode) {
        persister = eventPersister;
        indexMode = mode;
        clazz = eventPersister.loadClass(className);
        ClassInfo classInfo = persister.getClassInfo(clazz);
        // A missing global or COS class name means the schema was never imported for this class,
        // so no Event is built.
        if (classInfo.globalName != null && classInfo.cosClassName != null) {
            // Synchronous mode needs no indexing setup. Async modes start or stop indexing
            // immediately.
            if (indexMode != INDEX_MODE_SYNC) {
                initIndexing();
            }
        }
        else {
            throw new XEPException("Corresponding COS class not found, make sure to call importSchema first.");
        }
    }


    /**
     * close holds no resources and does nothing.
     */
    public final void close() {}

    /**
     * Inserts a newly instanced root level Persistent Object or an object graph into the Event's corresponding
     * database. If object does not specify a key field or idkey, then the oid is returned.
     *
     * @param object The object to be inserted into database.
     *
     * @return The row number corresponding to the newly inserted object
     */
    public final long store(Object object) {
        if (object == null) {
            throw new XEPException("Cannot store null object.");
        }
        return writeObject(object, persister.getClassInfo(clazz));
    }



    /**
     * Inserts a batch of newly instanced root level Persistent Objects or object graphs into the Event's corresponding
     * database.
     * If objects do not specify a key field or idkey, then the oid array is returned.
     *
     * @param objects An array of objects to be inserted into database.
     */
    public final long[] store(Object[] objects) {

        if (objects == null) {
            throw new XEPException("Cannot store null object array.");
        }

        ClassInfo classInfo = persister.getClassInfo(clazz);
        long [] ids = new long[objects.length];

        // check if we can take the bulk store fastpath (only done for RemoteEvents)
        if ((this instanceof RemoteEvent) && (classInfo.flat == true)) {
            ((RemoteEvent)this).bulkStore(objects);
            return ids;
        }

        // If not, go the standard route of serializing objects into byte[]'s
        List<byte[]> bas = new ArrayList<byte[]>();
        VList vlist = persister.getList();

        for (int i = 0; i < objects.length; i++) {
            Object object = objects[i];
            if (object == null) {
                throw new XEPException("Cannot store null object: object # " + i + " is null.");
            }
            // need to deal with polymorphics
            if (classInfo == null || classInfo.clazz != object.getClass()) {
                classInfo = persister.getClassInfo(object.getClass());
            }
            Serializer.writeObject(this, persister, object, classInfo, vlist);
            // An object that serializes to nothing is skipped. As a result, bas can be shorter
            // than objects.
            if (vlist.getLength() != 0) {
                bas.add(vlist.copyData());
            }
            vlist.clear();
        }
        persister.recycleList(vlist);

        // If every object serialized to nothing, no database call is made and the ids stay zero.
        if (bas.isEmpty()) {
            return ids;
        }

        // With user-defined id keys and no generated key field there are no OIDs to return, so ids
        // stays all zeros.
        if (classInfo.idKeys != null && classInfo.generatedKeyField == null) {
            setDataBulkIds(classInfo, objects, bas);
        }
        else {
           ids = setDataBulk(classInfo, objects, bas);
        }
        bas.clear();
        return ids;
    }


    /**
     * Inserts a batch of newly instanced root level Persistent Objects or object graphs into the Event's corresponding
     * database using multiple threads. This is an experimental method added to increase the store performance
     * for relatively large object graphs. Current implementation does not support batching for polymorphic
     * object stores.
     *
     * @param objects An array of objects to be inserted into database.
     * @param splitFactor The desired number of threads created to store batch
     */
    public final void parallelStore(Object[] objects, int splitFactor) {

        ClassInfo classInfo = persister.getClassInfo(clazz);

        // check if we can take the bulk store fastpath (only done for RemoteEvents)
        if ((this instanceof RemoteEvent) && (classInfo.flat == true)) {
            ((RemoteEvent)this).bulkStore(objects, splitFactor);
            return;
        }
            
        // A split factor of 1 leaves no thread to serialize, so the objects are stored in one go.
        if (splitFactor == 1) {
            store(objects);
            return;
        }
        int start = 0;
        // Work is split so that splitFactor counts the store task as well. For example, 10 objects
        // with splitFactor 4 give interval 10/3 = 3. Two serialize tasks cover objects 0..2 and
        // 3..5, a tail task covers 6..9, and one StoreTask stores the records.
        int interval = objects.length/(splitFactor-1);
        int end = interval-1;

        // With id keys, user or generated, the map ties each object's bytes to the object, so the
        // store task pairs every object with its own record. Otherwise any order will do, and the
        // queue's capacity equals the object count (at least one), so serializer threads never
        // block on put.
        if (classInfo.idKeys != null) {
            parallelInsertMap = new ConcurrentHashMap<Object, byte[]>(objects.length);
        }
        else {
            parallelInsertQueue = new ArrayBlockingQueue<byte[]>(Math.max(1, objects.length));
        }

        executor = Executors.newCachedThreadPool();

        tasks =  new ArrayList<Callable<Object>>();

        try {
            for (int i = 0; i < splitFactor-2; i++) {
                tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, end)));
                start = end+1;
                end = start + interval-1;
           }
           // This covers the remainder left over by integer division. It also covers the whole
           // array when the loop above added no tasks.
           if (start < objects.length) {
               tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, objects.length-1)));
           }
           tasks.add(Executors.callable(new StoreTask(this, classInfo, objects)));
           runTasks();
       }
       catch (InterruptedException ex) {
           ex.printStackTrace();
           throw new XEPException(ex);
       }
       finally {
           // shutdownNow interrupts any thread still waiting for records once the tasks are done
           // or one has failed.
           executor.shutdownNow();
       }
    }


    /**
     * Starts the tasks and waits for each in turn. The first one that fails, such as a serializer
     * that meets a null object, ends the call with its XEPException.
     */
    final void runTasks() throws InterruptedException {
        List<Future<Object>> futures = new ArrayList<Future<Object>>();
        for (Callable<Object> task : tasks) {
            futures.add(executor.submit(task));
        }
        for (Future<Object> future : futures) {
            try {
                future.get();
            }
            catch (ExecutionException ex) {
                throw ex.getCause() instanceof XEPException ? (XEPException) ex.getCause() : new XEPException(ex.getCause());
            }
        }
    }


    /**
     * Create an EventQuery result set object.
     *
     * @param sqlText The SQL Query text.
     *
     * @return An EventQuery result set object.
     */
    public final <E> EventQuery<E> createQuery(String sqlText) {
        EventPersister.validateStringParameter(sqlText, "sql query text");
        return new EventQuery<E>(sqlText, persister.jdbcConnection, this);
    }


    /**
     * Retrieves a persistent object specified by an object id (OID).
     *
     * @param id The object id (OID) of the corresponding persistent object
     *
     * @return An instanced persistent object
     */
    public final Object getObject(long id) {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        byte [] data = getData(classInfo, id);
        return Deserializer.readObject(this, persister, classInfo,  data, null);
    }


    /**
     * Writes back to the database a Persistent Object.
     *
     * @param id The object id (OID) of the corresponding persistent object
     * @param object The object instance to be stored
     */
    public final void updateObject(long id, Object object) {
        if (object == null) {
            throw new XEPException("Cannot store null object.");
        }
        // A numeric OID is passed as its decimal string, the same form a single-component idkey
        // takes.
        updateObject(Long.toString(id), object);
    }


    /**
     * Deletes a Persistent Object.
     *
     * @param id The object id (OID) of the corresponding persistent object
     */
    public final void deleteObject(long id) {
        deleteObject(Long.toString(id));
    }


    /**
     * Retrieves a persistent object specified by an idkey (a combination of field values specified
     * as using @IdKey).
     *
     * @param idkeys An idkey array, values must be of type String, Integer or Long.
     *
     * @return An instanced persistent object
     */
    public final Object getObject(Object[] idkeys) {
        return readObject(buildIdKey(idkeys));
    }


    /**
     * Writes back to the database a Persistent Object.
     *
     * @param idkeys An idkey array, values must be of type String, Integer or Long.
     * @param object The object instance to be stored
     */
    public final void updateObject(Object[] idkeys, Object object) {
        updateObject(buildIdKey(idkeys), object);
    }


    /**
     * Deletes a Persistent Object.
     *
     * @param idkeys An idkey array, values must be of type String, Integer or Long.
     */
    public final void deleteObject(Object[] idkeys) {
        deleteObject(buildIdKey(idkeys));
    }


    /**
     * @param objectOrClass The instance or class of the supplied object can not be null.
     *
     * @throws XEPException If the input parameter is not an @XEPObject annotated instance or corresponding Class.
     */
    public static void isEvent(Object objectOrClass) {
        Class c;
        if (objectOrClass == null) {
            throw new XEPException("Null object or class.");
        }
        else if (objectOrClass instanceof Class) {
            c = (Class)objectOrClass;
        }
        else {
            c = objectOrClass.getClass();
        }
        TypeMap.isEvent(c, new ArrayDeque<Class> ());
    }


    /**
     * starts indexing for the class. Applicable if INDEX_MODE_ASYNC_ON
     * or INDEX_MODE_ASYNC_OFF was set for the class
     *
     * @throws XEPException if class is synchronous
     */
    public final synchronized void startIndexing() {
        if (indexMode == INDEX_MODE_SYNC) {
            throw new XEPException("Unable to start async indexing: event created with synchronous indexing option selected.");
        }
        if (asyncIndexingCheck()) {
            Util.callApiXEP(persister, "StartIndexing", persister.getCOSClassName(clazz));
        }
    }


    /**
     * stops indexing for the class. Applicable if INDEX_MODE_ASYNC_ON
     * or INDEX_MODE_ASYNC_OFF was set for the class
     *
     * @throws XEPException if class is synchronous
     */
    public final synchronized void stopIndexing() {
        if (indexMode == INDEX_MODE_SYNC) {
            throw new XEPException("Unable to stop async indexing: event created with synchronous indexing option selected.");
        }
        if (asyncIndexingCheck()) {
            Util.callApiXEP(persister, "StopIndexing", persister.getCOSClassName(clazz));
        }
    }
    

    /**
     * wait for indexing to stop or the timeout criteria is met
     *
     * @param timeout The maximum time to wait
     *
     * @throws XEPException if class is synchronous
     * @return true if indexing has stopped before the specified timeout period elapses,
     * false otherwise
     */
    public final synchronized boolean waitForIndexing(int timeout) {
        if (indexMode == INDEX_MODE_SYNC) {
            throw new XEPException("Unable to get status of async indexing: event created with synchronous indexing option selected.");
        }
        if (asyncIndexingCheck()) {
            // The server returns "0" when the timeout elapsed before indexing stopped.
            return !persister.callFunction("WaitForIndexing", "%apiXEP", persister.getCOSClassName(clazz), timeout).equals("0");
        }
        return true;
    }


    final long writeObject(Object object, ClassInfo classInfo) {
        long retVal = 0;
        VList vlist = Serializer.writeObject(this, persister, object, classInfo);

        // There are two key schemes. User id keys with no generated field are stored under their
        // key values. Everything else receives a server-assigned id, which is returned.
        if (classInfo.idKeys != null && classInfo.generatedKeyField == null) {
            Object[] idval = TypeMap.getIdValues(object, classInfo, true);
            // In synchronous mode, when the class has indexes, the insert goes through
            // insertObject so the indexes are updated along with the data.
            if (indexMode == INDEX_MODE_SYNC && classInfo.indexCount > 0) {
                VList keys = persister.getList();
                for (Object obj: idval) {
                    keys.append(obj);
                }
                persister.insertObject(classInfo.cosClassName, keys.copyData(), vlist.copyData());
                persister.recycleList(keys);
            }
            else {
                setData(classInfo, vlist.getData(), vlist.getLength(), idval);
            }
        }
        else {
            // A generated key field also forces insertObject in synchronous mode, so the
            // server-assigned id comes back to be written into the field.
            if (indexMode == INDEX_MODE_SYNC && (classInfo.indexCount> 0 || classInfo.generatedKeyField != null)) {
                retVal = persister.insertObject(classInfo.cosClassName, vlist.copyData());
            }
            else {
                retVal = setData(classInfo, vlist.getData(), vlist.getLength());
            }
            // The returned id is written into the object's generated key field, so the caller's
            // instance reflects what was stored.
            if (classInfo.generatedKeyField != null) {
               try {
                    classInfo.generatedKeyField.set(object, retVal);
                }
                catch(Exception ex) {
                    throw new XEPException(ex);
                }
            }
        }
        // The VList is returned to the persister's pool after its data has been sent or copied.
        persister.recycleList(vlist);
        return retVal;
    }


    abstract long [] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> bas);


    final void setDataBulkIds(ClassInfo classInfo, Object[] objects, List<byte[]> bas) {
        int len = objects.length;
        // Each object's key values are written into a single reused keys list. clear runs before
        // each object so keys from earlier objects are not carried over.
        if ((indexMode == INDEX_MODE_SYNC && classInfo.indexCount > 0)) {
            VList keys = persister.getList();
            for (int i = 0; i < len; i++) {
                Object obj = objects[i];
                // need to deal with polymorphics
                if (classInfo.clazz != obj.getClass()) {
                    classInfo = persister.getClassInfo(obj.getClass());
                }
                Object[] idval = TypeMap.getIdValues(obj, classInfo, true);
                keys.clear();
                for (Object id : idval) {
                    keys.append(id);
                }
                // bas.get(i) pairs with objects[i]. This relies on every object producing
                // non-empty data.
                persister.insertObject(classInfo.cosClassName, keys.copyData(), bas.get(i));
            }
            persister.recycleList(keys);
        }
        else {
            setDataBulkIdsAsync(classInfo, objects, bas);
        }
    }


    abstract void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> bas);


    final Object readObject(String idkey) {
        // The idkey string is split on the literal "||", the same separator buildIdKey uses to
        // join the components.
        String[] idkeys = idkey.split("\\|\\|");
        ClassInfo classInfo = persister.getClassInfo(clazz);
        byte[] data = getData(classInfo, idkeys);
        return Deserializer.readObject(this, persister, classInfo, data, idkeys);
    }


    final void deleteObject(String idkey) {
        Util.callApiXEP(persister, "DeleteObject", persister.getCOSClassName(clazz), idkey);
    }


    final void updateObject(String idkey, Object object) {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        VList vlist = Serializer.writeObject(this, persister, object, classInfo);
        Util.callApiXEP(persister, "UpdateObject", classInfo.cosClassName, idkey, vlist.copyData());
        persister.recycleList(vlist);
    }


    public abstract boolean exists(ClassInfo classInfo, Object[] idkeys);

    
    abstract byte [] getData(ClassInfo classInfo, long id);


    public abstract byte [] getData(ClassInfo classInfo, Object[] idkeys);


    public abstract void setData(ClassInfo classInfo, byte [] bs, int len, Object[] idkeys);


    abstract long setData(ClassInfo classInfo, byte [] bs, int len);


    private static boolean isValidId(Class type) {
        return (type == Integer.class || type == Long.class || type == String.class);
    }


    /**
     * Components are joined with "||". For example, {"A", 5L} becomes "A||5". Null components and
     * types other than Integer, Long and String are rejected before anything is appended.
     */
    private static String buildIdKey(Object[] idkeys) {
        String sid = "";
        for (int i=0; i<idkeys.length; i++) {
            Object idkey = idkeys[i];
            if (idkey == null) {
                throw new XEPException("IDKEY component cannot be null.");
            }
            if (!isValidId(idkey.getClass())) {
                throw new XEPException("Invalid IDKEY field type: "+idkey.getClass()+".");
            }
            sid += idkey.toString();
            if (i != idkeys.length-1) {
                sid += "||";
            }
        }
        return sid;
    }


    /**
     * Returns false for classes with id keys, so no indexing call is sent. It throws only when
     * such a class has indexes but no generated key field.
     */
    private boolean asyncIndexingCheck() {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        if (classInfo.idKeys != null) {
           if (classInfo.indexCount != 0 && classInfo.generatedKeyField == null) {
                throw new XEPException("Asynchronous indexing not supported in conjunction with use of user defined id keys. Use synchronous indexing instead.");
           }
            return false;
        }
        return true;
    }


   /**
     * Returns whether or not RHS Persistent collections (List, Set and Map) will be fetched from object graph enumeration.
     *
     * @return True if Persistent collections will not be fetched during object deserialisation
     */
    public final boolean skipCollections() {
        // The default FETCH_LEVEL_ALL makes all three skip checks return false.
        return (fetchLevel == FETCH_LEVEL_DATATYPES_ONLY) || (fetchLevel == FETCH_LEVEL_NO_COLLECTIONS);
    }


    /**
     * Returns whether or not RHS Persistent objects will be fetched from object graph enumeration.
     *
     * @return True if Persistent objects will not be fetched during object deserialisation
     */
    public final boolean skipObjects() {
        return (fetchLevel == FETCH_LEVEL_DATATYPES_ONLY) || (fetchLevel == FETCH_LEVEL_NO_OBJECT_TYPES);
    }


    /**
     * Returns whether or not Persistent arrays would be eagerly fetched during the enumeration of an object graph.
     *
     * @return True if arrays will not be fetched during object deserialisation
     */
    public final boolean skipArrays() {        
        return (fetchLevel == FETCH_LEVEL_DATATYPES_ONLY) || (fetchLevel == FETCH_LEVEL_NO_ARRAY_TYPES);
    }


    private void initIndexing() {
        ClassInfo classInfo = persister.getClassInfo(clazz);
        // A class with id keys and no indexes has nothing to index asynchronously, so no server
        // call is made.
        if (classInfo.idKeys != null) {
           if (classInfo.indexCount == 0) {
               return;
           }
           if (classInfo.generatedKeyField == null) {
                throw new XEPException("Asynchronous indexing not supported in conjunction with use of user defined id keys. Use synchronous indexing instead.");
            }
        }
        // The async mode chosen at construction sets the initial indexing state on the server.
        if (indexMode == INDEX_MODE_ASYNC_ON) {
            Util.callApiXEP(persister, "StartIndexing", persister.getCOSClassName(clazz));
        }
        else {
            Util.callApiXEP(persister, "StopIndexing", persister.getCOSClassName(clazz));
        }
    }


    // called by remotes only
    public void runBulkStoreTask(int idKeys, ClassInfo classInfo, int numObj)  throws Exception {
        byte[] data;
        int count = 0;
        int offset = 0;

        // Block is automatically released when an exception occurs
        byte[] classNameByteArray = classInfo.cosClassName.getBytes();
        int classNameLen = classNameByteArray.length;
        // All records are packed into the shared persister.buffer. Holding the persister lock
        // stops other bulk stores on the same persister from overwriting it midway.
        synchronized (persister) {
            // Buffer layout: a 4-byte class-name length, the class-name bytes, then one record per
            // object. Each record is its id keys (user-key mode only), a 4-byte data length and
            // the data bytes.
            offset = persister.set4ByteInt(classNameLen, offset);
            System.arraycopy(classNameByteArray, 0, persister.buffer, offset, classNameLen);
            offset += classNameLen;

            // In user-key mode the serializers fill parallelInsertMap keyed by the object itself,
            // so the id values can be read back from that key here.
            if ((idKeys& RemoteEvent.USER_KEYS) != 0 ) {
                // wait until every object has been serialized into the map
                while (parallelInsertMap.size() != numObj ) {
                    Thread.sleep(1);
                }
                for (Object key : parallelInsertMap.keySet()) {
                    count++;
                    data = parallelInsertMap.get(key);
                    if (data.length != 0) {
                        // Exactly USER_KEYS writes the key values one by one. Any other value with
                        // that bit set writes them as one delimited string.
                        if (idKeys == RemoteEvent.USER_KEYS) {
                            offset = RemoteEvent.writeIdKeys(persister, TypeMap.getIdValues(key, classInfo, false), offset);
                        } else {
                            offset = RemoteEvent.writeIdKeysAsDelimitedString(persister, TypeMap.getIdValues(key, classInfo, false), offset);
                        }
                        int len = data.length;
                        offset = persister.set4ByteInt(len, offset);
                        System.arraycopy(data, 0, persister.buffer, offset, len);
                        offset += len;
                        // The buffer is flushed once offset passes MAX_BUFFER_SIZE. Records are
                        // only checked after they are appended, so the buffer must have room
                        // beyond that limit for one full record. flushBuffer returns the offset at
                        // which writing continues, and count restarts so that each flush reports
                        // only its own records.
                        if (offset > Event.MAX_BUFFER_SIZE) {
                            offset = ((RemoteEvent) this).flushBuffer(count, offset, idKeys, classNameByteArray, classNameLen);
                            count = 0;
                        }
                    }
                }
            }
            else {
                for (int i = 0; i < numObj; i++ ) {
                    count++;
                    // take blocks until a serializer thread has produced the next byte array.
                    // Exactly numObj arrays are consumed.
                    data = parallelInsertQueue.take();
                    // An empty serialization still counts toward count but adds no record.
                    if (data.length != 0) {
                        int len = data.length;
                        offset = persister.set4ByteInt(len, offset);
                        System.arraycopy(data, 0, persister.buffer, offset, len);
                        offset += len;
                    }
                    if (offset > Event.MAX_BUFFER_SIZE) {
                        offset = ((RemoteEvent) this).flushBuffer(count, offset, idKeys, classNameByteArray, classNameLen);
                        count = 0;
                    }
                }
            }
            // This sends the final partial batch left after the last flush. Nothing is sent if no
            // records were written.
            if (offset > 0) {
                Util.remoteBulkStore(persister.jdbcConnection, persister, persister.buffer, count, offset, idKeys);
            }
        }
    }


    public void runStoreTask(Object[] objects, ClassInfo classInfo) throws Exception {
        for (Object object: objects) {
            byte[] data;
            if (parallelInsertQueue != null) {
                data = parallelInsertQueue.take();
            }
            else {
                // wait until a serializer has put this object's own bytes into the map
                while ((data = parallelInsertMap.get(object)) == null) {
                    Thread.sleep(1);
                }
            }

            // This mirrors writeObject. Without user id keys the server-assigned id is written back
            // into the generated key field. With user id keys the object's key values are used.
            if (classInfo.idKeys == null || classInfo.generatedKeyField != null) {
                long retval;
                if (indexMode == INDEX_MODE_SYNC && classInfo.indexCount> 0) {
                   retval =  persister.insertObject(classInfo.cosClassName, data);
                }
                else {
                   retval =  setData(classInfo, data, data.length);
                }
                 if (classInfo.generatedKeyField != null) {
                   try {
                        classInfo.generatedKeyField.set(object, retval);
                    }
                    catch(Exception ex) {
                        throw new XEPException(ex);
                    }
               }
            }
            else {
                Object[] idval = TypeMap.getIdValues(object, classInfo, true);
                if (indexMode == INDEX_MODE_SYNC && classInfo.indexCount > 0) {
                    VList keys = persister.getList();
                    for (Object obj: idval) {
                        keys.append(obj);
                    }
                    persister.insertObject(classInfo.cosClassName, keys.copyData(), data);
                    persister.recycleList(keys);
                }
                else {
                    setData(classInfo, data, data.length, idval);
                }
            }
        }
    }
 

    public final void runSerializeTask(Object[] objects, ClassInfo classInfo, int start, int end) throws InterruptedException {
        // each thread gets its own vlist
        VList vlist = persister.getList();

        for (int i = start; i <= end; i++) {
            if (objects[i] == null) {
                throw new XEPException("Cannot store null object: object # " + i + " is null.");
            }
            Serializer.writeObject(this, persister, objects[i], classInfo, vlist);
            // The caller sets one of the two. The queue hands records on in any order; the map keeps
            // each object's bytes tied to the object, so the store pairs them with its id keys.
            if (parallelInsertQueue != null) {
                // copyData is taken before clear, so the stored bytes are not affected when the
                // list is reused.
                parallelInsertQueue.put(vlist.copyData());
            }
            else {
                parallelInsertMap.put(objects[i], vlist.copyData());
            }
            vlist.clear();
        }
        persister.recycleList(vlist);
    }


    /**
     * ids[i] belongs to objects[i], so ids must be no longer than objects.
     */
    void setGeneratedKeys(ClassInfo classInfo, Object[] objects, long[] ids) {
         if (classInfo.generatedKeyField != null) {
             for (int i = 0; i < ids.length; i++) {
                 try {
                     classInfo.generatedKeyField.set(objects[i], ids[i]);
                 }
                 catch (Exception ex) {
                     throw new XEPException(ex);
                 }
             }
         }
     }

}
