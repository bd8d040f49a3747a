package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.util.MachineInfo;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.FieldInfo;
import com.selberix.xep.internal.Generator;
import com.selberix.xep.internal.TypeMap;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * EventPersister allows Java programs to
 * insert and delete / update / query Java objects in a
 * Caché database.
 */
public final class EventPersister {

    private String protocolVersion = "0";
    private String serverLocale;
    private boolean closed, isUnicode;
    private ClassLoader classLoader = null;
    private Generator generator = null;
    private Map<Class, ClassInfo> classInfo;
    private Queue<VList> vListQueue;
    private InterfaceResolver interfaceResolver = null;
    CacheConnection jdbcConnection = null;
    private static final int DEFAULT_BUFFER_SIZE = 5000000;

    /**
     * <p>
     * This field is used to cache the data sent to the server. 
     * </p>
     */
    public byte buffer[];
	public byte header[];

    /**
     * Allocates the 5,000,000-byte shared buffer only once per persister, so later calls keep its
     * contents, while header is replaced on every call. Both get 'X' at index 12, the marker
     * position used by the header layout below. The method is synchronized so two threads cannot
     * each allocate a buffer.
     */
    synchronized void initBuffer() {
    	if (buffer==null) {
    		buffer = new byte[DEFAULT_BUFFER_SIZE];
    		buffer[12] = 'X';
    	}
		header = new byte[14]; // non-singleton header
		header[12] = 'X';
    }

    /**
     * Constructs a connection ready for use but not yet connected.
     */
    public EventPersister() {
        closed = true;
        vListQueue = new ConcurrentLinkedQueue<VList>();
        classInfo = new ConcurrentHashMap<Class, ClassInfo>();
    }

    /**
     * Opens a TCP connection to the Caché server.
     *
     * @param host name or IP address of the host running the Caché server
     * @param port Server port
     * @param namespace Namespace to use
     * @param username Username
     * @param password Password
     */
    public final void connect(String host, int port, String namespace, String username, String password) {
    	// The buffers are allocated before the argument checks, so even a failed connect leaves
    	// them allocated.
    	initBuffer();
        validateStringParameter(host, "host");
        // The named-pipe style host "SPCHOST" is rejected, because only TCP/IP is supported.
        if (host.equalsIgnoreCase( "SPCHOST")) {
        	throw new XEPException("TCP/IP connections only.");
        }
        validateStringParameter(namespace, "namespace");
        try {
            // Calling this on an already open connection is a no-op, so the arguments of the
            // second call are ignored.
            if ( jdbcConnection != null && !jdbcConnection.isClosed() ) {
                return;
            }
            Class.forName("com.selberix.jdbc.CacheDriver");
            String url = "jdbc:Cache://" + host + ":" + port + "/" + namespace;
            jdbcConnection = (CacheConnection)DriverManager.getConnection(url, username, password);
            closed = false;
            // Provisional values; handshake replaces them with the server's reply.
            isUnicode = jdbcConnection.isServerUnicode();
            serverLocale = jdbcConnection.getServerLocale();
            handshake();
        } catch (Exception ex) {
            throw new XEPException(ex);
        }
    }

    /**
     * Closes an open connection to the Caché server.
     *
     * No-op if the connection has already been closed.
     */
    public final void close() {
        // closed is set only after the JDBC close succeeds, so a failed close leaves the persister
        // marked open.
        if ( closed ) {
            return;
        }
        if ( jdbcConnection != null ) {
            try {
                jdbcConnection.close();
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
        closed = true;
    }

    /**
     * Runs a procedure on the Caché server that does not return a value.
     *
     * @param procedureName Name of the procedure
     * @param routineName Name of the routine containing the procedure
     * @param args Any arguments to pass in to the procedure
     */
    public final void callProcedure(String procedureName, String routineName, Object... args) {
        checkIfClosed();
        Util.remoteProcedure(jdbcConnection, this, procedureName, routineName, args);
    }

    /**
     * Runs a function on the Caché server and returns a value.
     *
     * @param functionName Name of the function
     * @param routineName Name of the routine containing the function
     * @param args Any arguments to pass in to the function
     */
    public final Object callFunction(String functionName, String routineName, Object... args) {
        return Util.remoteFunction(jdbcConnection, this, functionName, routineName, args);
    }

    /**
     * Runs a class method on the Caché server and returns a value.
     *
     * @param className Name of the class to run the method in
     * @param methodName Name of the method
     * @param args Any arguments to pass in to the class method
     */
    public Object callClassMethod(String className, String methodName, Object... args) {
        return Util.remoteClassMethod(jdbcConnection, this, className, methodName, args);
    }

    /**
     * Runs a class method on the Caché server that does not return a value.
     *
     * @param className Name of the class to run the method in
     * @param methodName Name of the class method
     * @param args Any arguments to pass in to the class method
     */
    public void callVoidClassMethod(String className, String methodName, Object... args) {
        Util.remoteVoidClassMethod(jdbcConnection, this, className, methodName, args);
    }

    /**
     * Runs a class method on the Caché server and returns an array of bytes.
     *
     * @param className Name of the class to run the method in
     * @param methodName Name of the class method
     * @param args Any arguments to pass in to the class method
     */
    public byte[] callBytesClassMethod(String className, String methodName, Object... args) {
        return Util.remoteBytesClassMethod(jdbcConnection, this, className, methodName, args);
    }

    /**
     * Runs a function on the Caché server and returns an array of bytes.
     *
     * @param functionName Name of the function
     * @param routineName Name of the routine containing the function 
     * @param args Any arguments to pass in to the function
     */
    public byte[] callBytesFunction(String functionName, String routineName, Object... args) {
        return Util.remoteBytesFunction(jdbcConnection, this, functionName, routineName, args);
    }

    public Object callListClassMethod(String className, String methodName, Object... args) {
        return Util.remoteListClassMethod(jdbcConnection, this, className, methodName, args);
    }

    /**
     * Runs a function on the Caché server and returns value list.
     *
     * @param functionName Name of the function
     * @param routineName Name of the routine containing the function
     * @param args Any arguments to pass in to the function
     */
    public Object callListFunction(String functionName, String routineName, Object... args) {
        return Util.remoteListFunction(jdbcConnection, this, functionName, routineName, args);
    }

    /**
     * Creates an Event handle for higher-performance event-related operations.
     *
     * @param className Name of the Java class corresponding to the Caché class that has events
     */
    public final synchronized Event getEvent(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        return new RemoteEvent(this, className, Event.INDEX_MODE_ASYNC_ON);
    }

    /**
     * Creates an Event handle for higher-performance event-related operations.
     *
     * @param className Name of the Java class corresponding to the Caché class that has events
     * @param indexMode Index mode used by the event
     */
    public final synchronized Event getEvent(String className, int indexMode) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        return new RemoteEvent(this, className, indexMode);
    }

    /**
     * Retrieves the JDBC Connection object underlying this EventPersister object.
     *
     * @return A JDBC Connect object
     */
    public final Connection getJDBCConnection() {
        if ( closed ) {
            throw new XEPException("The underlying connection is closed.");
        }
        return jdbcConnection;
    }

    /**
     * <p>
     * Imports the insert and delete schemas of the corresponding class on the Caché server.
     * </p>
     *
     * @param classOrJarFileName Name of the class to be imported (can use package name to 
     *        disambiguate between the same class name in different packages) or name of a jar 
     *        file, in which case all classes in jar will be imported
     * @return Array of generated COS classes
     */
    public final String[] importSchema(String classOrJarFileName) {
        validateStringParameter(classOrJarFileName, "class or jar file name");
        return importSchema(getClassesFromJar(classOrJarFileName), true);
    }

    /**
     * <p>
     * Imports the insert and delete schemas of the corresponding class on the Caché server for all
     * fields, including inherited.
     * </p>
     *
     * @param classOrJarFileName Name of the class to be imported (can use package name to disambiguate 
     *        between the same class name in different packages) or name of a jar file
     * @return Array of generated COS classes
     */
    public final String[] importSchemaFull(String classOrJarFileName) {
        validateStringParameter(classOrJarFileName, "class or jar file name");
        return importSchema(getClassesFromJar(classOrJarFileName), false);
    }

    /**
     * <p>
     * Imports the insert and delete schemas of the corresponding classes on the Caché server for all
     * fields, including inherited.
     * </p>
     *
     * @param classNames Names of classes to be imported (can use package names to disambiguate between 
     *        same class names in different packages); non-eligible classes will be skipped
     * @return Array of generated COS classes
     */
    public final String[] importSchemaFull(String[] classNames) {
        return importSchema(loadClasses(classNames), false);
    }

    /**
     * <p>
     * Imports the insert and delete schemas of the corresponding classes on the Caché server.
     * </p>
     *
     * @param classNames Names of classes to be imported (can use package names to disambiguate between 
     *        same class names in different packages)
     * @return Array of generated COS classes
     */
    public final String[] importSchema(String[] classNames) {
        return importSchema(loadClasses(classNames), true);
    }

    /**
     * Associates a classLoader with this EventPersister. This will be the class loader used when
     * XEP loads a class by name.
     *
     * @param loader Any ClassLoader
     */
    public final synchronized void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    /**
     * Associates an InterfaceResolver that will be used to find implementations of an interface.
     *
     * @param interfaceResolver An implementation of InterfaceResolver interface
     */
    public final synchronized void setInterfaceResolver(InterfaceResolver interfaceResolver) {
        this.interfaceResolver = interfaceResolver;
    }

    public InterfaceResolver getInterfaceResolver() {
        return interfaceResolver;
    }

    /**
     * Validates the schema of the corresponding class against the class on the Caché server.
     *
     * @param className Name of the corresponding class
     */
    public final void refactorEvent(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        if ( generator == null ) {
            generator = new Generator(this);
        }
        Class clazz = loadClass(className);
        validateSchema(clazz);
    }

    /**
     * Deletes the corresponding persistent extent on the Caché server.
     *
     * @param className Name of the corresponding class
     */
    public void deleteExtent(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        Util.callApiXEP(this, "DeleteExtent", className);
    }

    /**
     * Deletes the class on the Caché server.
     *
     * @param className Name of the class to delete
     */
    public void deleteClass(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        Util.callApiXEP(this, "DeleteClass", className);
    }

    /**
     * Starts a transaction on the Caché server.
     */
    public final void startTransaction() {
        checkIfClosed();
        try {
            jdbcConnection.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
    }

    /**
     * Commits changes performed in the current transaction to the database.
     */
    public final void commit() {
        checkIfClosed();
        try {
            jdbcConnection.commit();
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
    }

    /**
     * Rolls back changes performed in the current transaction.
     */
    public final void rollback() {
        checkIfClosed();
        try {
            jdbcConnection.rollback();
        } catch (SQLException ex) {
            throw new XEPException(ex);
        }
    }

    public final void rollback(int level) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final int getTransactionLevel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the name of the corresponding global on the Caché server.
     *
     * @param className Name of the class
     */
    public String getGlobalName(String className) {
        checkIfClosed();
        validateStringParameter(className, "class name");
        Class clazz = loadClass(className);
        validateSchema(clazz);

        ClassInfo info = getClassInfo(clazz);
        if ( info == null || info.globalName == null ) {
            throw new XEPException("Corresponding global name not found, make sure to call importSchema first.");
        }
        return info.globalName;
    }

    /**
     * Saves a collection of bytes in a persistent stream, returning a unique identifier for the content.
     *
     * @param globalName Global name where the data should be saved
     * @param data Array of bytes
     * @return Identifier for the stream
     */
    public long setBinaryStream(String globalName, byte[] data) {
        return Util.remoteSetBinaryStream(jdbcConnection, this, globalName, data);
    }

    /**
     * Retrieves a collection of bytes from a persistent stream.
     *
     * @param globalName Global name of the stream
     * @param id Identifier of the stream to retrieve
     * @return The contents of the stream
     */
    public byte[] getBinaryStream(String globalName, long id) {
        return Util.remoteGetBinaryStream(jdbcConnection, this, globalName, id);
    }

    /**
     * Saves a string of characters in a persistent stream, returning a unique identifier for the content.
     *
     * @param globalName Global name where the data should be saved
     * @param data String of characters
     * @return Identifier for the stream
     */
    public long setCharacterStream(String globalName, String data) {
        return Util.remoteSetCharacterStream(jdbcConnection, this, globalName, data);
    }

    /**
     * Retrieves a string of characters from a persistent stream.
     *
     * @param globalName Global name of the stream
     * @param id Identifier of the stream to retrieve
     * @return The contents of the stream
     */
    public String getCharacterStream(String globalName, long id) {
        return Util.remoteGetCharacterStream(jdbcConnection, this, globalName, id);
    }

    //// internal / package scope

    /**
     * Inserts an object without a supplied ID and returns the ID assigned by the server.
     */
    final long insertObject(String className, byte[] data) {
        // The server may answer as an Integer, Long or numeric String. Any other type leaves ret
        // at 0, which is not treated as an error here. -1 signals that the insert failed.
        Object rawResult = callFunction("InsertObjectNoId", "%apiXEP", className, data);
        long ret = 0;
        if (rawResult instanceof Integer)
        	ret = (Integer)rawResult;
        else if (rawResult instanceof String)
        	ret = Long.parseLong((String)rawResult);
        else if (rawResult instanceof Long)
        	ret = (Long)rawResult;
        if ( ret == -1 ) {
            throw new XEPException("Error inserting data.");
        }
        return ret;
    }

    /**
     * Inserts an object together with its ID values.
     */
    final void insertObject(String className, byte idList[], byte data[]) {
        // An empty string from the server means success; any other text is the error message.
        String error = (String)callFunction("InsertObject", "%apiXEP", className, idList, data);
        if ( !error.equals("") ) {
            throw new XEPException(error);
        }
    }

    /**
     * Walks up the superclass chain until some class has ID keys, then stores the inherited keys
     * on this descriptor so later lookups find them directly. Returns null for unknown classes and
     * when Object is reached.
     */
    FieldInfo[] getIdKeys(Class clazz) {
        ClassInfo classDescriptor = classInfo.get(clazz);
        if ( classDescriptor == null ) {
            return null;
        }
        synchronized (this) {
            FieldInfo[] idKeys = classDescriptor.idKeys;
            if ( idKeys == null ) {
	            Class superClass = clazz.getSuperclass();
	            if ( superClass == Object.class ) {
	                return null;
	            }
	            idKeys = getIdKeys(superClass);
	            if ( idKeys != null ) {
	                classDescriptor.idKeys = idKeys;
	            }
            }
            return idKeys;
        }
    }

    String getCOSClassName(Class clazz) {
        return classInfo.get(clazz).cosClassName;
    }

    final Class loadClass(String className) {
        try {
	        if ( classLoader == null ) {
	            return Class.forName(className);
	        }
	        return classLoader.loadClass(className);
        }
        catch (ClassNotFoundException ex) {
        	throw new XEPException("Class not found: " + ex.getMessage());
        }
    }

    /**
     * Builds or refreshes the ClassInfo for clazz from server metadata, then recurses into
     * superclasses (when the class is not flat) and into the classes of object, list, set and map
     * fields. Only classes not yet in classInfo are recursed into, so cyclic references end the
     * recursion. The descriptor is put into the map before the recursion, which is what stops a
     * self-referencing class from looping.
     */
    final synchronized void validateSchema(Class clazz) {
        ClassInfo classDescriptor = classInfo.get(clazz);
        if ( classDescriptor == null ) {
            classDescriptor = new ClassInfo(clazz, this);
            classInfo.put(clazz, classDescriptor);
        }
        String javaTimestamp = Generator.getClassLastCompiled(clazz);
        String className = TypeMap.normalizeName(clazz.getName());
        classDescriptor.cosClassName = className;
        Map<String, String> cosInfo = new LinkedHashMap<String, String>();
        String cosTimestamp = getMetaData(classDescriptor, className, cosInfo);
        FieldInfo[] javaInfoArray = FieldInfo.getFieldInfo(this, clazz, classDescriptor.flat);
        // A timestamp that differs from the server's means the Java class changed after import.
        // refactorCheck then reorders the fields to match the server's column order and accepts
        // new fields only if they are datatypes.
        if (cosTimestamp != null && !javaTimestamp.equals(cosTimestamp)) {
            javaInfoArray = refactorCheck(cosInfo, javaInfoArray);
        }
        Class superClass = clazz.getSuperclass();
        if ( !classDescriptor.flat ) {
            while ( superClass != null && superClass != Object.class && !classInfo.containsKey(superClass) ) {
                validateSchema(superClass);
                superClass = superClass.getSuperclass();
            }
        }
        for (FieldInfo fInfo : javaInfoArray) {
            if ( fInfo.isTypeObject() && !classInfo.containsKey(fInfo.clazz) ) {
                validateSchema(fInfo.clazz);
            } else if ( fInfo.isListOrSet() ) {
                FieldInfo cType = fInfo.types[0];
                if ( cType.isTypeObject() && !classInfo.containsKey(cType.clazz) ) {
                    validateSchema(cType.clazz);
                }
            } else if ( fInfo.isMap() ) {
                FieldInfo cType = fInfo.types[0];
                if ( cType.isTypeObject() && !classInfo.containsKey(cType.clazz) ) {
                    validateSchema(cType.clazz);
                }
                cType = fInfo.types[1];
                if ( cType.isTypeObject() && !classInfo.containsKey(cType.clazz) ) {
                    validateSchema(cType.clazz);
                }
            }
        }
        // When the server reported no ID keys, ID information comes from annotations. Otherwise
        // the server's key fields are resolved. Keys whose clazz is still null are searched for up
        // the superclass chain, passing superclasses without keys, until a matching superclass
        // FieldInfo with its clazz resolved replaces them. The search ends below Object: a
        // superclass still being validated (one whose field holds this class) has not resolved
        // its keys yet.
        if ( classDescriptor.idKeys == null ) {
            classDescriptor.fieldInfo = javaInfoArray;
            classDescriptor.processIdAnnotation(javaInfoArray);
        } else {
            classDescriptor.processIdKeys(javaInfoArray);
            for(int j = 0; j < classDescriptor.idKeys.length; j++) {
                if (classDescriptor.idKeys[j].clazz == null) {
                    Class sClass = clazz;
                    do {
                        if (sClass.getSuperclass() == Object.class) {
                            break;
                        }
                        sClass = sClass.getSuperclass();
                        FieldInfo[] sIdKeys = getClassInfo(sClass).idKeys;
                        for (FieldInfo sIdKey : sIdKeys == null ? new FieldInfo[0] : sIdKeys) {
                            if (sIdKey.field.equals(classDescriptor.idKeys[j].field)) {
                                classDescriptor.idKeys[j] = sIdKey;
                            }
                        }
                    } while(classDescriptor.idKeys[j].clazz == null);
                }
            }
        }
    }

    /**
     * Returns the Java fields ordered the way the server lists its columns, with any extra
     * Java-only datatype fields appended at the end. Having more server columns than Java fields
     * is rejected, because dropping a column is not supported. A type mismatch on any shared field
     * throws.
     */
    private FieldInfo[] refactorCheck(Map<String, String> cosInfo, FieldInfo[] javaInfoArray) {
        if ( cosInfo.size() > javaInfoArray.length ) {
            throw new XEPException("Remove column not supported.");
        }
        FieldInfo[] sortedInfo = new FieldInfo[javaInfoArray.length];
        int i = 0;
        Set<String> keySet = cosInfo.keySet();
        for ( String fieldName : keySet ) {
            for (FieldInfo fInfo : javaInfoArray) {
                if (!fieldName.equals(TypeMap.normalizeName(fInfo.field.getName()))) {
                    continue;
                }
                String cosType = TypeMap.getCOSType(fInfo.field, fInfo.field.getType(), interfaceResolver, new HashSet<Class>());
                if (!cosInfo.get(fieldName).equals(cosType)) {
                    throw new XEPException("Types for field " + fieldName + " do not match: " + cosInfo.get(fieldName) + " vs " + cosType);
                }
                sortedInfo[i] = fInfo;
                i++;
                break;
            }
        }
        if ( javaInfoArray.length != keySet.size() ) {
            for (FieldInfo fInfo : javaInfoArray) {
                if (!keySet.contains(TypeMap.normalizeName(fInfo.field.getName()))) {
                    if ( TypeMap.isDatatype(fInfo.field.getType()) ) {
                        sortedInfo[i] = fInfo;
                        i++;
                    } else {
                        throw new XEPException("Unsupported refactoring field type: " + fInfo.field.getType());
                    }
                }
            }
        }
        return sortedInfo;
    }

    /**
     * Parses the comma-separated reply to GetMetaData. Field 0 is the timestamp, where "-1" means
     * the class is missing. Field 1 is the import flags, where "0" clears flat. Field 2 is the
     * global name with its first character dropped. Field 4 is the index count. Field 5 is the ID
     * field names joined by ':', where "%%" means no explicit key. From field 6 on come name/type
     * pairs, which are placed into fields. This sets state on the ClassInfo as a side effect.
     */
    private synchronized String getMetaData(ClassInfo classInfo, String className, Map fields) {
        String[] metadata;
        try { 
            metadata = ((String)callFunction("GetMetaData", "%apiXEP", className)).split(",");
        } catch (Exception e) {
            throw new XEPException("Matching class " + className + " not found; make sure to call importSchema first.");
        }
        String timestamp = metadata[0];
        if ( timestamp.equals("-1") ) {
            throw new XEPException("Matching class " + className + " not found [ " + metadata[1] + "]");
        }
        String importFlags = metadata[1];
        if ( importFlags.equals("0") ) {
            classInfo.flat = false;
        }
        if ( !metadata[2].equals("") ) {
            classInfo.globalName = metadata[2].substring(1);
            classInfo.globalNameAsBytes = ('^' + classInfo.globalName).getBytes();
        }
        classInfo.indexCount = Integer.parseInt(metadata[4]);
        String [] ids = metadata[5].split(":");
        List<Field> idKeys = new ArrayList<Field>();
        FieldInfo[] fieldInfoArray = FieldInfo.getFieldInfo(this, classInfo.clazz, true);
        for(String id : ids) {
            if ( !id.equals("%%")) {
                idKeys.add(getKeys(id, fieldInfoArray));
            }
        }
        // With no explicit key, a single @Id marked generated becomes the key field, if the class
        // has one.
        if (ids.length == 1 && ids[0].equals("%%")) {
            Field gid = getGeneratedIDKey(fieldInfoArray);
            if (gid != null) {
                idKeys.add(gid);
            }
        }
        if ( !idKeys.isEmpty() ) {                                                                              
            FieldInfo[] idFields = new FieldInfo[idKeys.size()];
            for(int i = 0; i < idKeys.size(); i++) {
                idFields[i] = new FieldInfo(this, classInfo.flat);
                idFields[i].field = idKeys.get(i);
            }
            classInfo.idKeys = idFields;
        }
        classInfo.setInheritancePath();
        // len is the number of name/type pairs after the six fixed fields. For example, 10
        // metadata entries give 2 pairs.
        int len = (metadata.length - 6) / 2;
        if ( len == 0 ) { 
            return timestamp;
        }
        for (int i = 6; i < metadata.length; i += 2) {
            // The %%CLASSNAME pair is metadata, not a field, so it is left out of the comparison
            // map.
            if ( !metadata[i].equals("%%CLASSNAME") ) {
                fields.put(metadata[i], metadata[i + 1]);
            }
        }
        return timestamp;
    }

    private void checkIfClosed() {
        if ( closed ) {
            throw new XEPException("Not connected.");
        }
    }

    /**
     * Sends the client's protocol version and machine details. The server's reply
     * "version:unicodeFlag:locale" then overrides the protocolVersion, isUnicode and serverLocale
     * values set during connect.
     */
    private synchronized void handshake() {
        String host = jdbcConnection.getHostAddress();
        String info = (String)callFunction("Handshake", "%apiXEP", 
                                          protocolVersion, 
                                          MachineInfo.getUserName(), 
                                          MachineInfo.getMachineName(), 
                                          MachineInfo.getExeName(), 
                                          MachineInfo.getOSInfo(),
                                          host);
        String[] serverInfo = info.split(":");
        protocolVersion = serverInfo[0];
        isUnicode = serverInfo[1].equals("1");
        serverLocale = serverInfo[2];
    }

    /**
     * Takes a VList from the recycle queue when one is available and points it at byteArray. Only
     * new lists get the current unicode flag and locale.
     */
    public final VList getList(byte[] byteArray) { // reused for memory efficiency
        VList vList = vListQueue.poll();
        if ( vList == null ) {
            vList = new VList (byteArray, isUnicode, serverLocale);
        } else {
            vList.setAuxList(byteArray);
        }
        return vList;
    }

    public final VList getList() { // reused for memory efficiency
        VList vList = vListQueue.poll();
        if ( vList == null ) {
            return new VList (isUnicode, serverLocale);
        }
        return vList;
    }

    /**
     * Clears the list before queuing it, so the next getList caller receives an empty list.
     */
    public final void recycleList(VList vList) { // list of reusable VList is kept for memory efficiency
        vList.clear();
        vListQueue.add(vList);
    }

    public ClassInfo getClassInfo(Class clazz) {
        ClassInfo ci = classInfo.get(clazz);
        if (ci == null) {
            validateSchema(clazz);
            ci = classInfo.get(clazz);
        }
        return ci;
    }

    public ClassInfo getClassInfo(String className) {
        return getClassInfo(loadClass(className));
    }
    
    /**
     * Null and empty strings are rejected the same way.
     */
    static void validateStringParameter(String s, String name) {
        if (s == null || s.equals("")) {
            throw new XEPException("Invalid " + name + " argument: " + s);
        }
    }

    /**
     * Interfaces are skipped in flat mode, and InterfaceResolver implementations are always
     * skipped. The output of every remaining class is concatenated in order.
     */
    private synchronized String[] importSchema(Class[] classes, boolean flat) {
        checkIfClosed();
        if (classes == null || classes.length==0) {
            throw new XEPException("Invalid argument: " + Arrays.toString(classes));
        }
        if ( generator == null ) {
            generator = new Generator(this);
        }
        generator.setImportMode(flat);
        List<String> generated = new ArrayList<String>();
        for (Class clazz : classes) {
            if ( !skipImport(clazz, flat) ) {
                generated.addAll( generator.generate(clazz.getName(), clazz ) );
            }
        }
        String[] ret = new String[generated.size()];
        generated.toArray(ret);
        return ret;
    }

    /**
     * The id name must match a Java field name exactly; otherwise this throws.
     */
    private static Field getKeys(String idName, FieldInfo[] fieldInfoArray) {
        for (FieldInfo fieldInfo : fieldInfoArray) {
            if ( fieldInfo.field.getName().equals(idName) ) {
                return fieldInfo.field;
            }
        }
        throw new XEPException("Invalid ID: " + idName);
    }

    private Class[] loadClasses(String[] classNames) {
        Class[] classes = new Class[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            classes[i] = loadClass(classNames[i]);
        }
        return classes;
    }

    private static boolean skipImport(Class clazz, boolean flatMode) {
        if ( flatMode && clazz.isInterface() ) {
            return true;
        }
        return InterfaceResolver.class.isAssignableFrom(clazz);
    }

    /**
     * A name that does not end in ".jar" is treated as a single class name. Otherwise the jar is
     * added to this persister's class loader before its entries are loaded, so that loadClass can
     * find them.
     */
    private Class[] getClassesFromJar(String jarFileName) {
        if ( !jarFileName.endsWith(".jar")) {
            return new Class[] {loadClass(jarFileName) };
        }
        JarInputStream jarFile = null;
        try {
            jarFile = new JarInputStream(new FileInputStream(jarFileName));
            addToClassPath(jarFileName);
            List<Class> classes = new ArrayList<Class>();
            while (true) {
                JarEntry jarEntry = jarFile.getNextJarEntry();
                if (jarEntry == null) {
                    break;
                }
                if ( jarEntry.isDirectory() ) {
                    continue;
                }
                String name = jarEntry.getName();
                if ( !name.endsWith(".class")) {
                    continue;
                }
                // Converts an entry path to a class name: "a/b/C.class" becomes "a.b.C" by
                // dropping the 6-character ".class" suffix.
                name = name.substring(0, name.length() - 6).replaceAll("/", "\\.");
                classes.add(loadClass(name));
            }
            Class[] c = new Class[classes.size()];
            classes.toArray(c);
            return c;
        } catch (Exception ex) {
            throw new XEPException(ex);
        } finally {
            try {
                if ( jarFile != null ) {
                    jarFile.close();
                }
            } catch (IOException ex) { }
        }
    }

    private void addToClassPath(String jarFileName) throws Exception {
        // The jar gets a class loader of its own, whose parent is the one loadClass used so far.
        URL[] currentJarPath = new URL[1];
        currentJarPath[0] = new File(jarFileName).toURI().toURL();
        classLoader = new URLClassLoader(currentJarPath, classLoader == null ? EventPersister.class.getClassLoader() : classLoader);
    }

    private static Field getGeneratedIDKey(FieldInfo[] fieldInfo) {
        int fieldIndex = -1;
        for(int i = 0; i < fieldInfo.length; i++) {
            Id idAnnotation = fieldInfo[i].field.getAnnotation(Id.class);
            if (idAnnotation != null) { 
                if (fieldIndex != -1) {
                    throw new XEPException("More than one @Id found.");
                }
                if ( idAnnotation.generated() ) {
                    fieldIndex = i;
                }
            }
        }
        if(fieldIndex != -1) {
            return fieldInfo[fieldIndex].field;
        }
        return null;
    }

    /**
     * Fills the separate 14-byte header, not the shared buffer: bytes 0-3 hold len, 4-7 hasIds and
     * 8-11 count, each little-endian, then 'X' at 12 and the function code at 13. For example, len
     * 300 gives bytes 0x2C, 0x01, 0x00, 0x00. initBuffer must have run first or header is null.
     */
    public void writeHeader(int len, byte function, int count, int hasIds)
    {
		header[0] = (byte) (len);
		header[1] = (byte) ((len >> 8));
		header[2] = (byte) ((len >> 16));
		header[3] = (byte) ((len >> 24));
		header[4] = (byte) (hasIds);
		header[5] = (byte) ((hasIds >> 8));
		header[6] = (byte) ((hasIds >> 16));
		header[7] = (byte) ((hasIds >> 24));
		header[8] = (byte) (count);
		header[9] = (byte) ((count >> 8));
		header[10] = (byte) ((count >> 16));
		header[11] = (byte) ((count >> 24));
		header[12] = 'X';
		header[13] = function;
    }
    
    /**
     * Stores val little-endian at buffer[offset..offset+3]; callers must keep offset + 4 within the
     * buffer length or this throws ArrayIndexOutOfBoundsException. For example, val 0x01020304 at
     * offset 20 gives bytes 04, 03, 02, 01.
     */
    public void write4ByteInt(int offset, int val)
    {
		buffer[offset] = (byte) (val);
		buffer[offset + 1] = (byte) ((val >> 8));
		buffer[offset + 2] = (byte) ((val >> 16));
		buffer[offset + 3] = (byte) ((val >> 24));
    }
    
    /**
     * Writes the same 14-byte header layout straight into the start of the shared buffer: three
     * little-endian ints at offsets 0, 4 and 8, 'X' at 12 and the function code at 13. Any payload
     * must therefore start at offset 14 or later.
     */
    public void writeHeader(byte function, int first, int second, int third)
    {
    	buffer[12] = 'X';
    	buffer[13] = function;
    	write4ByteInt(0,first);
    	write4ByteInt(4,second);
    	write4ByteInt(8,third);
    }
    
	/**
	 * Same little-endian layout as write4ByteInt, but it returns the next free offset (offset + 4)
	 * so callers can chain writes one after another.
	 */
	public int set4ByteInt(int number, int offset)
	{
		buffer[offset] = (byte) (number);
		buffer[offset + 1] = (byte) ((number >> 8));
		buffer[offset + 2] = (byte) ((number >> 16));
		buffer[offset + 3] = (byte) ((number >> 24));
		return (offset + 4);
	}
}
