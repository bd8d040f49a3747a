/*
 * Stores objects in a remote server and reads them back, sending serialized bytes over the
 * persister's JDBC connection. Sequential bulkStore packs records into the shared persister.buffer
 * and sends a batch whenever the buffer grows past MAX_BUFFER_SIZE. The parallel bulkStore splits
 * serialization across SerializeTasks, with one BulkStoreTask collecting their output.
 * remoteBulkFetch reads every record of a cursor serially into parallelFetchMap, then
 * BulkFetchTasks call runBulkFetchTask to deserialize index slices into parallelFetchResults. Work
 * on persister.buffer runs under synchronized(persister), and both fetch maps are replaced at the
 * start of each fetch.
 */
package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Deserializer;
import com.selberix.xep.internal.Serializer;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;
import com.selberix.xep.internal.task.BulkFetchTask;
import com.selberix.xep.internal.task.BulkStoreTask;
import com.selberix.xep.internal.task.SerializeTask;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

/**
 * This class represents an <e>event</e>, similar to a 
 * <e>table</e> or a <e>list</e> into which <e>objects</e> can be stored and 
 * retrieved. It provides functionality for storing, 
 * retrieving, updating, deleting, and querying objects.
 */

public final class RemoteEvent extends Event {

    /**
     * idKeyType flag values. bulkStore tests only the USER_KEYS bit with &, so user keys (1) and
     * user keys with indexes (5) give nonzero, while generated keys (2) and generated keys with
     * indexes (6) give zero.
     */
    static int NO_ID_KEYS  = 0;
    static int USER_KEYS = 1;
    static int GENERATED_KEYS = 2;
    static int UPDATE_INDEXES = 4;
    
    /**
     * Raw record bytes keyed by their position in the fetch. The skip-list keeps keys sorted, so
     * values() come back in fetch order.
     */
    ConcurrentSkipListMap<Integer, byte[]> parallelFetchMap;
    /**
     * Deserialized objects under the same keys as parallelFetchMap, so the result array keeps the
     * server's row order.
     */
    ConcurrentSkipListMap<Integer, Object> parallelFetchResults;
    
    final void bulkStore(Object[] objects)
    {	
        // A generated key field takes precedence over user id keys when both are set.
        ClassInfo classInfo = persister.getClassInfo(clazz);
        int idKeyType = NO_ID_KEYS;
        if(classInfo.generatedKeyField != null){
            idKeyType = GENERATED_KEYS;
        }
        else if((classInfo.idKeys != null)){
            idKeyType = USER_KEYS;		
        }
        
        // The index flag is added only in INDEX_MODE_SYNC and only when the class has indexes.
        if((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0) ){
            idKeyType += UPDATE_INDEXES;
        }
        
        if(objects == null){
            throw new XEPException("Cannot store null object array.");
        }
        // offset is the write position in persister.buffer, and count is the number of object
        // records in the current batch.
        int offset = 0;
        int count = 0;
        VList vList = persister.getList();
        byte[] classNameBytes = classInfo.cosClassName.getBytes();
        int classNameLength = classNameBytes.length;
        // The whole batch build holds the persister lock, because persister.buffer is shared with
        // every other remote call.
        synchronized(persister){
            // The batch header is a 4-byte length and then the class name. set4ByteInt returns the
            // position just after the integer it wrote.
            offset = persister.set4ByteInt(classNameLength, offset);
            System.arraycopy(classNameBytes, 0, persister.buffer, offset, classNameLength);
            offset += classNameLength;
            for(int i=0; i < objects.length;  i++){
                Object object = objects[i];
                if(object == null){
                    throw new XEPException("Cannot store null object: object # " + i + " is null.");
                }
                // classInfo is reloaded only when an object's class differs from the last one.
                // idKeyType stays as computed from the event's own class.
                if(classInfo == null || classInfo.clazz != object.getClass()){
                    classInfo = persister.getClassInfo(object.getClass());
                }
                Serializer.writeObject(this, persister, object, classInfo,  vList);
                int len = vList.getLength();
                // Objects that serialize to zero bytes are skipped and are not counted in the
                // batch.
                if(len == 0){
                    vList.clear();
                    continue;
                }
                // With user keys, a length-prefixed id string comes before the data. Exactly
                // USER_KEYS (1) uses the quoted form, for example keys {7,"a"} give "7","a" in
                // quotes with a comma. With the index flag (5) the same keys give 7||a.
                if((idKeyType & USER_KEYS) != 0){
                    String idStr = null;
                    if(idKeyType == USER_KEYS){
                        idStr = getIdKeysAsString(TypeMap.getIdValues(object, classInfo, false));
                    }
                    else{
                        idStr = getIdKeysAsDelimitedString(TypeMap.getIdValues(object, classInfo, false));
                    }
                    byte[] idBytes = idStr.getBytes();
                    int cidLen = idBytes.length;
                    offset = persister.set4ByteInt(cidLen, offset);
                    System.arraycopy(idBytes, 0, persister.buffer, offset, cidLen);
                    offset += cidLen;
                }
                // Each record ends with a 4-byte data length and then the serialized bytes copied
                // from vList.
                offset = persister.set4ByteInt(len, offset);
                System.arraycopy(vList.getData(), 0, persister.buffer, offset, len);
                offset += len;
                count++;
                // Once more than MAX_BUFFER_SIZE bytes are buffered, the batch is sent and the
                // buffer restarts with only the class-name header, so one batch can go past that
                // limit by up to one object.
                if(offset > MAX_BUFFER_SIZE){
                    offset = flushBuffer(count,offset,idKeyType,classNameBytes,classNameLength);
                    count = 0;
                }
                vList.clear();
            }
            persister.recycleList(vList);
            // offset always holds at least the 4-byte header here, so this final send happens on
            // every call. That includes count 0, for example an empty array or a flush on the last
            // object.
            if(offset > 0){
                Util.remoteBulkStore(persister.jdbcConnection, persister, persister.buffer, count, offset, idKeyType);
            }
        }
    }

    final void bulkStore(Object[] objects, int splitFactor)
    {
        // A splitFactor of 1 falls back to the sequential path, where the calling thread does all
        // the work.
        if(splitFactor == 1){
            bulkStore(objects);
            return;
        }
        int start = 0;
        // The objects are split into splitFactor-1 inclusive ranges, and any remainder gets one
        // extra task. Example: 11 objects with splitFactor 3 give batchSize 5, so the ranges are
        // 0-4, 5-9 and then 10-10.
        int batchSize = objects.length/(splitFactor -1);
        int end = batchSize - 1;
    	
        ClassInfo classInfo = persister.getClassInfo(clazz);
        int idKeyType = NO_ID_KEYS;
        if(classInfo.generatedKeyField != null){
            idKeyType = GENERATED_KEYS;
        }
        else if((classInfo.idKeys != null)){
            idKeyType = USER_KEYS;		
        }
        
        if((indexMode == INDEX_MODE_SYNC) && (classInfo.indexCount > 0) ){
            idKeyType += UPDATE_INDEXES;
        }
        
        // executor and tasks are fields replaced on every parallel call; getAllParallel uses the
        // same fields.
        this.executor = Executors.newCachedThreadPool();
        this.tasks = new ArrayList<>();
        
        // With user keys the serialized objects are collected in a map; otherwise they go into a
        // bounded queue sized to the number of objects, and at least one.
        if((idKeyType & USER_KEYS) != 0){
            this.parallelInsertMap = new ConcurrentHashMap<>(objects.length);
        }
        else{
            this.parallelInsertQueue = new ArrayBlockingQueue<>(Math.max(1, objects.length));
        }
        
        try{
            for(int i=0; i < splitFactor-1; i++){
                this.tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, end)));
                start = end + 1;
                end =  start + batchSize -1;
            }
            if(start < objects.length){
                this.tasks.add(Executors.callable(new SerializeTask(this, classInfo, objects, start, objects.length-1)));
            }
            // One BulkStoreTask is given the total object count alongside the serializers.
            this.tasks.add(Executors.callable(new BulkStoreTask(this, classInfo, idKeyType, objects.length)));
            // runTasks waits until every task is done or one has failed, and the pool is always
            // shut down afterwards.
            this.runTasks();
    	    
            }catch(InterruptedException ex){
                ex.printStackTrace();
                throw new XEPException(ex);
            }finally{
               this.executor.shutdownNow();
            }
    }
    @Override
    byte[] getData(ClassInfo classInfo, long id)
    {
        // A numeric id is sent as its decimal string.
        return Util.remoteGetObject(persister.jdbcConnection, persister, classInfo.globalName, Long.toString(id));
        
    }
    @Override
    public byte[] getData(ClassInfo classInfo, Object[] ids)
    {
        // Composite keys are sent in the quoted, comma-separated form from getIdKeysAsString.
        return Util.remoteGetObject(persister.jdbcConnection, persister, classInfo.globalName, getIdKeysAsString(ids));

    }
    @Override
    public boolean  exists(ClassInfo classInfo, Object[] ids)
    {
        return Util.remoteExists(persister.jdbcConnection, persister,  classInfo.globalName, getIdKeysAsString(ids));

    }
    @Override
    public void setData(ClassInfo classInfo, byte[] data, int length, Object[] idKeys){
        // Objects with id keys are stored under that key string; without keys, a different
        // remoteStore overload is called with the global name bytes.
        if(idKeys != null){
            Util.remoteStore(persister.jdbcConnection, persister, classInfo.globalName, getIdKeysAsString(idKeys), data, length);
        }
        else{
            Util.remoteStore(persister.jdbcConnection, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length, persister);
        }
        
        
    }
    @Override
    final long setData(ClassInfo classInfo, byte[] data, int length)
    {
        // Only classes with a generated key field get the new id back; for all others this method
        // returns 0.
        if(classInfo.generatedKeyField != null){
            return Util.remoteStore(persister.jdbcConnection, persister, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length);
        }
        else{
            Util.remoteStore(persister.jdbcConnection, classInfo.globalNameAsBytes, classInfo.globalNameAsBytes.length, data, length, persister);
        }
        return 0;
    }
    @Override
    long[] setDataBulk(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays)
    {
        long[] ids = Util.bulkRemoteStore(persister.jdbcConnection, persister, classInfo.globalNameAsBytes, byteArrays);
        // The ids returned by the server are written back into the objects' generated key fields.
        setGeneratedKeys(classInfo, objects, ids);
        return ids;
    }
    
    @Override
    final void setDataBulkIdsAsync(ClassInfo classInfo, Object[] objects, List<byte[]> byteArrays)
    {
        // stores each serialized object remotely under its id keys
        for(int i = 0; i < objects.length; i++){
            Object object = objects[i];
            if(classInfo == null || classInfo.clazz != object.getClass()){
                classInfo = persister.getClassInfo(object.getClass());
            }
            byte[] aBuff = byteArrays.get(i);
            setData(classInfo, aBuff, aBuff.length, TypeMap.getIdValues(object,classInfo, false));
        }        
    }
    
    /**
     * Needs at least one key. Example: {1,"x"} gives "1","x" with each key in quotes and a comma
     * between them, and a single key gives just "1" in quotes.
     */
    private static String getIdKeysAsString(Object [] idKeys){
        String result = "";
        int i;
        for(i=0; i < idKeys.length-1; i++){
            result += "\"" + idKeys[i].toString() + "\",";
        }
        result += "\"" + idKeys[idKeys.length-1].toString() + "\"";
        return result;
    }
    
    /**
     * Example: {1,"x"} gives 1||x, and a single key gives just its text.
     */
    private static String getIdKeysAsDelimitedString(Object [] idKeys){
        String result = "";
        int i;
        for(i=0; i < idKeys.length-1; i++){
            result += idKeys[i].toString() + "||";
        }
        result += idKeys[idKeys.length-1].toString();
        return result;
    }
    
    /**
     * Reserves 4 bytes for the length, writes each key with one framing byte on each side and one
     * separator byte between keys, then back-fills the length. Keys "ab","c" give (2+3)+(1+2)=8,
     * and the method returns the offset after them.
     */
    static int writeIdKeys(EventPersister persister, Object[] idKeys, int offset){
        int lenOffset = offset;
        offset += 4;
        int totalLen = 0;
        
        for(int i=0; i < idKeys.length; i++){
            persister.buffer[offset] = 34;
            byte[] currentKey = idKeys[i].toString().getBytes();
            int currentKeyLength = currentKey.length;
            System.arraycopy(currentKey, 0, persister.buffer, offset + 1, currentKeyLength);
            persister.buffer[offset + currentKeyLength+1] = 34;
            
            if(i != idKeys.length - 1){
                persister.buffer[offset+ currentKeyLength +2] = 44;
                offset += (currentKeyLength + 3 );
                totalLen += (currentKeyLength + 3 );
            }
            else{
                offset+= (currentKeyLength + 2);
                totalLen += (currentKeyLength + 2);
            }
        }
        persister.set4ByteInt(totalLen, lenOffset);
        return offset;
    }
    
    
    /**
     * Same length-prefixed layout with two separator bytes between keys and no framing. Keys
     * "ab","c" give (2+2)+1=5.
     */
    static int writeIdKeysAsDelimitedString(EventPersister persister, Object[] idKeys, int offset){
        int lenOffset = offset;
        offset += 4;
        int totalLen = 0;
        for(int i=0; i < idKeys.length; i++){
            byte[] currentKey = idKeys[i].toString().getBytes();
            int currentKeyLength = currentKey.length;
            System.arraycopy(currentKey, 0, persister.buffer, offset, currentKeyLength);
            
            if(i != idKeys.length - 1){
                persister.buffer[offset+ currentKeyLength ] = 124;
                persister.buffer[offset+ currentKeyLength + 1] = 124;
                offset += (currentKeyLength + 2 );
                totalLen += (currentKeyLength + 2 );
            }
            else{
                offset += currentKeyLength;
                totalLen += currentKeyLength;
            }
        }
        persister.set4ByteInt(totalLen, lenOffset);
        return offset;
    }
   

    /**
     * Sends the current batch, then rebuilds the class-name header at the start of the buffer and
     * returns the offset just after it, ready for the next record.
     */
    int flushBuffer(int count, int offset, int idKeyType, byte[] globalNameBytes, int globalNameLength){
        Util.remoteBulkStore(persister.jdbcConnection, persister, persister.buffer, count, offset, idKeyType);
        offset = 0;
        offset = persister.set4ByteInt(globalNameLength, offset);
        System.arraycopy(globalNameBytes, 0, persister.buffer, offset, globalNameLength);
        offset += globalNameLength;
        return offset;
    }
    
    
    /**
     * Deserializes the inclusive range start..end from parallelFetchMap into parallelFetchResults
     * under the same indexes. If end is below start, the loop does nothing. Each call takes its
     * own VList from the persister.
     */
    public void runBulkFetchTask(ClassInfo classInfo, int start, int end) throws Exception
    {
        VList vList = persister.getList();
        for(int i = start; i <= end; i++){
            vList.setAuxList(parallelFetchMap.get(i));
            parallelFetchResults.put(i, Deserializer.readObject(this, persister, classInfo, vList, Deserializer.createObject(persister, classInfo.clazz)));
        }
        persister.recycleList(vList);
    }
    
    /**
     * Reading the bytes is serial and holds the persister lock; only deserialization runs in
     * parallel later. Parameters and the cursor number are written to the buffer with a request
     * header.
     */
    Object[] remoteBulkFetch(CacheConnection jdbcConnection, int cursorID,  
            ClassInfo classInfo, String sqlText, Object[] parameters, int splitFactor) {
        
        parallelFetchResults = new ConcurrentSkipListMap<Integer, Object>();
        parallelFetchMap = new ConcurrentSkipListMap<Integer, byte[]>();
        VList vList = persister.getList();
        int fetchIndex = 0;
        try{
            synchronized(persister){
                int length = Util.writeParameters(persister, classInfo.cosClassName, parameters);
                persister.writeHeader((byte)87,length,0, cursorID);
                
                List<byte[]> results = jdbcConnection.xepCallReturnListByteArrays(persister.buffer, length);
                // Each returned buffer may hold several records. Each record gets the next
                // consecutive index, so indexes run from 0 to the row count minus one.
                for(byte[] aBuffer : results){
                    vList.setAuxList(aBuffer);
                    while( !vList.atEnd() ){
                        parallelFetchMap.put(fetchIndex, vList.getBytes());
                        fetchIndex++;
                    }
                    vList.clear();	
                }
           }
           // A query with no rows returns a zero-length array of the event class without starting
           // any tasks.
           if(parallelFetchMap.isEmpty()){ // return empty array
                return (Object[])Array.newInstance(clazz, 0);
            }
            return getAllParallel(classInfo, splitFactor);
        }catch(Exception ex){
            throw new XEPException(ex);
        }finally{
            persister.recycleList(vList);
        }
    }
    
    private  Object[] getAllParallel(ClassInfo classInfo, int splitFactor) {
        
        this.executor = Executors.newCachedThreadPool();
        int size = parallelFetchMap.size();
        this.tasks = new ArrayList<>();
        
        try{
            // Example: 10 records with splitFactor 3 give batchSize 3, so the slices are 0-2, 3-5
            // and then 6-9. With 2 records, batchSize is 0, the first two slices are empty, and
            // the last one takes 0-1.
            int batchSize = size/splitFactor;
            int start = 0;
            int end = batchSize - 1;

            for(int i=0; i < splitFactor-1; i++){
                this.tasks.add(Executors.callable(new BulkFetchTask(this, classInfo, start, end)));
                start = end + 1;
                end =  start + batchSize -1;
            }
            if(start < size){
                this.tasks.add(Executors.callable(new BulkFetchTask(this, classInfo, start, size-1)));
            }
            
            // runTasks waits for each slice and ends the call with the first one that failed.
            this.runTasks();
            // The array is sized to the number of results, and values() fills it in index order.
            Object[] results = (Object[])Array.newInstance(classInfo.clazz, parallelFetchResults.size());
            parallelFetchResults.values().toArray(results);
            return results;
            
        }catch(InterruptedException ex){
            ex.printStackTrace();
            throw new XEPException(ex);
        }finally{
            this.executor.shutdownNow();
        }    
    }     
    
    RemoteEvent(EventPersister persister, String name, int indexPolicy) {
        super(persister, name, indexPolicy);
    }
}
