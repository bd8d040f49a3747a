/*
 * Wraps a native node handle so Java code can read, write, delete, walk and lock nodes addressed
 * by a name plus an ordered list of subscripts. Each public operation takes the monitor from
 * syncLock() and forwards to a native method, always passing the handle in __impl first. The
 * subscript list lives on the native side, and __subscriptCount records how many of those
 * subscripts belong to the reference itself. The varargs overloads add subscripts for one call
 * only: they append them natively, run the operation, then in a finally block cut the native list
 * back to __subscriptCount, so the reference addresses the same node afterwards whether the call
 * returned or threw. Lock and option calls turn their int arguments into the CACHE_LOCK bit mask
 * and the stored timeout.
 */
package com.selberix.globals.internal;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;
import com.selberix.globals.impl.ValueListImpl;

/**
* NodeReferenceJNI implements the {@link NodeReference} interface (implementing all of its methods) and 
* provides additional JNI-specific methods that are not included in the {@link NodeReference} interface.
*/
public class NodeReferenceJNI implements NodeReference {
   /**
    * Bit flags OR-ed into the options mask sent to acquireLockImpl and releaseLockImpl. They are
    * distinct powers of two, so any combination can be told apart; INCREMENTAL and SHARED are used
    * when acquiring, SHARED and IMMEDIATE_RELEASE when releasing.
    */
   private static final int CACHE_LOCK_INCREMENTAL     = 0x01;
   private static final int CACHE_LOCK_SHARED          = 0x02;
   private static final int CACHE_LOCK_IMMEDIATE_RELEASE = 0x04;
   /**
    * Timeout passed to every acquireLockImpl call; it is read and written as option LOCK_TIMEOUT.
    */
   protected int __lockTimeout;
   /**
    * Native handle for this reference, passed as the first argument of every instance native call
    * except the initImpl overloads. The only Java assignment to it here is in close(), which sets
    * it to 0, so calls made after close pass 0 to native code.
    */
   protected long __impl;
   /**
    * Handle of the connection given to the two connection constructors; when one of the other
    * constructors is used it keeps the default 0.
    */
   protected long __connectionImpl;
   /**
    * Number of subscripts that belong to the reference, as opposed to temporary ones added by
    * varargs calls. It grows by one per appendSubscript call or per setSubscript at the next free
    * position, shrinks only through setSubscriptCount, and is the count every varargs call
    * restores the native list to.
    */
   protected int __subscriptCount;
   
   /**
    * Every constructor starts with no subscripts and a lock timeout of DEFAULT_LOCK_TIMEOUT.
    */
   public NodeReferenceJNI() {
      // The native init runs before the fields are assigned, so whatever initImpl does,
      // __subscriptCount and __lockTimeout end up holding the Java values set on the next lines.
      initImpl();
      __subscriptCount = 0;
      __lockTimeout = DEFAULT_LOCK_TIMEOUT;
   }
   
   public NodeReferenceJNI(String name) {
      // The name goes only to initImpl; no Java field keeps it, so getName later reads it back
      // through getNameImpl.
      initImpl(name);
      __subscriptCount = 0;
      __lockTimeout = DEFAULT_LOCK_TIMEOUT;
   }
   
   public NodeReferenceJNI(long connectionImpl) {
      initImpl(connectionImpl);
      // The same handle given to initImpl is also kept in __connectionImpl.
      __connectionImpl=connectionImpl;
      __subscriptCount = 0;
      __lockTimeout = DEFAULT_LOCK_TIMEOUT;
   }
   
   public NodeReferenceJNI(long connectionImpl, String name) {
      initImpl(connectionImpl, name);
      __connectionImpl=connectionImpl;
      __subscriptCount = 0;
      __lockTimeout = DEFAULT_LOCK_TIMEOUT;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#setName(java.lang.String)
 */
public void setName(String name) {
      // The null check runs under the lock and before any native call, so a null name throws with
      // code 403 and setNameImpl is never reached.
      synchronized(syncLock()) {
         if(name == null) {
            throw new GlobalsException("Name passed to NodeReference.setName is null", 403);
         }
         setNameImpl(__impl, name);
      }
   }
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getName()
 */
public String getName() {
      synchronized(syncLock()) {
         return getNameImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getObject()
 */
public Object getObject() {
      synchronized(syncLock()) {
         return getObjectImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getObject(java.lang.Object[])
 */
public Object getObject(Object... subscripts) {
      // Example: with one persistent subscript 1 and the call getObject("a", 2L), the native list
      // becomes 1,"a",2 for the read, and the finally block then sets the native count back to 1.
      // __subscriptCount itself is never changed, which is why it can serve as the restore point.
      Object retval;
      synchronized(syncLock()) {
         try {
            // appendTemporarySubscripts can throw after adding some subscripts, for example on a
            // null third argument; the finally block still trims whatever was added, so the
            // reference is not left pointing at a deeper node.
            this.appendTemporarySubscripts(subscripts);
            retval = getObjectImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getInt()
 */
public int getInt() {
      synchronized(syncLock()) {
         return getIntImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getInt(java.lang.Object[])
 */
public int getInt(Object... subscripts) {
      // Same append, read, restore sequence as getObject(Object...); retval is declared outside
      // the try so that it can be returned after the finally block has trimmed the list and the
      // lock has been released.
      int retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = getIntImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getLong()
 */
public long getLong() {
      synchronized(syncLock()) {
         return getLongImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getLong(java.lang.Object[])
 */
public long getLong(Object... subscripts) {
      long retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = getLongImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getDouble()
 */
public double getDouble() {
      synchronized(syncLock()) {
         return getDoubleImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getDouble(java.lang.Object[])
 */
public double getDouble(Object... subscripts) {
      double retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = getDoubleImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getString()
 */
public String getString() {
      synchronized(syncLock()) {
         return getStringImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getString(java.lang.Object[])
 */
public String getString(Object... subscripts) {
      String retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = getStringImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getBytes()
 */
public byte[] getBytes() {
      synchronized(syncLock()) {
         return getBytesImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getBytes(java.lang.Object[])
 */
public byte[] getBytes(Object... subscripts) {
      byte[] retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = getBytesImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getList()
 */
public ValueList getList() {
      synchronized(syncLock()) {
         // A returned handle of 0 means no list came back, and the method then returns null
         // instead of wrapping it. Any other handle is wrapped in a new ValueListJNI on every
         // call.
         long listImpl = getListImpl(__impl);
         if(listImpl == 0) return null;
         return new ValueListJNI(listImpl, true);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getList(java.lang.Object[])
 */
public ValueList getList(Object... subscripts) {
      ValueList retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            long listImpl = getListImpl(__impl);
            // Same 0-means-null rule as getList(), applied while the temporary subscripts are
            // still in place.
            retval = listImpl == 0 ? null : new ValueListJNI(listImpl, true);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getList(com.selberix.globals.ValueList)
 */
public ValueList getList(ValueList reuseVal) {
      ValueList retval;
      synchronized(syncLock()) {
         // The null check comes before any native call, so a null reuse list throws without
         // reading the node.
         if(reuseVal == null) {
            throw new GlobalsException("getList: Cannot reuse null ValueList");
         }
         retval = null;
         
         // A ValueListImpl is handed to native code as the object itself, while any other
         // ValueList is cast to ValueListJNI and passed as its native handle. The native call
         // returns a boolean; on true the caller's own list object is returned, on false the
         // method returns null.
         if(reuseVal instanceof ValueListImpl) {
            if(getListImpl(__impl, (ValueListImpl)reuseVal)) {
               retval = reuseVal;
            }
         } else {
            if(getListImpl(__impl, ((ValueListJNI)reuseVal).impl())) {
               retval = reuseVal;
            }
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getList(com.selberix.globals.ValueList, java.lang.Object[])
 */
public ValueList getList(ValueList reuseVal, Object... subscripts) {
      ValueList retval;
      synchronized(syncLock()) {
         if(reuseVal == null) {
            throw new GlobalsException("getNextList: Cannot reuse null ValueList");
         }
         retval = null;
         try {
            // The temporary subscripts are appended only after the null check, so a null reuse
            // list throws before the native list is touched; the finally block still runs and
            // resets the count to __subscriptCount.
            this.appendTemporarySubscripts(subscripts);
            if(reuseVal instanceof ValueListImpl) {
               if(getListImpl(__impl, (ValueListImpl)reuseVal)) {
                  retval = reuseVal;
               }
            } else {
               if(getListImpl(__impl, ((ValueListJNI)reuseVal).impl())) {
                  retval = reuseVal;
               }
            }
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(int)
 */
public void set(int i) {
      synchronized(syncLock()) {
         setIntImpl(__impl, i);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(int, java.lang.Object[])
 */
public void set(int i, Object... subscripts) {
      // Every set overload with subscripts follows this pattern: the value is written at the node
      // named by the persistent plus temporary subscripts, and the native list is then trimmed
      // back to __subscriptCount.
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            setIntImpl(__impl, i);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(long)
 */
public void set(long l) {
      synchronized(syncLock()) {
         setLongImpl(__impl, l);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(long, java.lang.Object[])
 */
public void set(long l, Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            setLongImpl(__impl, l);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(double)
 */
public void set(double d) {
      synchronized(syncLock()) {
         setDoubleImpl(__impl, d);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(double, java.lang.Object[])
 */
public void set(double d, Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            setDoubleImpl(__impl, d);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(java.lang.String)
 */
public void set(String s) {
      synchronized(syncLock()) {
         setStringImpl(__impl, s);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(java.lang.String, java.lang.Object[])
 */
public void set(String s, Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            setStringImpl(__impl, s);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(byte[])
 */
public void set(byte[] b) {
      synchronized(syncLock()) {
         setBytesImpl(__impl, b);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(byte[], java.lang.Object[])
 */
public void set(byte[] b, Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            setBytesImpl(__impl, b);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(com.selberix.globals.ValueList)
 */
public void set(ValueList l) {
      synchronized(syncLock()) {
         // A null list is not stored as a value: it deletes through killNodeImpl, the same native
         // call killNode() makes. Non-null lists take the same ValueListImpl or ValueListJNI split
         // as getList(ValueList).
         if(l == null) {
            killNodeImpl(__impl);
         } else if(l instanceof ValueListImpl) {
            setListImpl(__impl, (ValueListImpl)l);
         } else {
            setListImpl(__impl, ((ValueListJNI)l).impl());
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#set(com.selberix.globals.ValueList, java.lang.Object[])
 */
public void set(ValueList l, Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            if(l == null) {
               killNodeImpl(__impl);
            } else if(l instanceof ValueListImpl) {
               setListImpl(__impl, (ValueListImpl)l);
            } else {
               setListImpl(__impl, ((ValueListJNI)l).impl());
            }
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#kill()
 */
public void kill() {
      synchronized(syncLock()) {
         // kill() goes through killImpl while killNode() goes through killNodeImpl; what each
         // removes from the node and its subnodes is decided by the native code.
         killImpl(__impl);
      }
   }

   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#kill(java.lang.Object[])
 */
public void kill(Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            killImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#killNode()
 */
public void killNode() {
      synchronized(syncLock()) {
         killNodeImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#killNode(java.lang.Object[])
 */
public void killNode(Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            killNodeImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#increment(int)
 */
public long increment(int number) {
      synchronized(syncLock()) {
         // The amount is an int while the result is a long; the returned value is whatever
         // incrementImpl produces, with no further handling here.
         return incrementImpl(__impl, number);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#increment(int, java.lang.Object[])
 */
public long increment(int number, Object... subscripts) {
      long retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = incrementImpl(__impl, number);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval; 
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#exists()
 */
public boolean exists() {
      synchronized(syncLock()) {
         int rc = dataImpl(__impl);
         // dataImpl gives 1 for a value, 10 for subnodes, 11 for both and 0 for neither, so any
         // result but 0 means the node exists.
         return rc != 0;
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#exists(java.lang.Object[])
 */
public boolean exists(Object... subscripts) {
      boolean retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            int rc = dataImpl(__impl);
            // Same nonzero test as exists(), made while the temporary subscripts are appended.
            retval = rc != 0;
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#hasData()
 */
public boolean hasData() {
      // Results 1 and 11 mean the node holds a value.
      synchronized(syncLock()) {
         int rc = dataImpl(__impl);
         return rc == 1 || rc == 11;
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#hasData(java.lang.Object[])
 */
public boolean hasData(Object... subscripts) {
      boolean retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            int rc = dataImpl(__impl);
            retval = rc == 1 || rc == 11;
          } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
  }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#hasSubnodes()
 */
public boolean hasSubnodes() {
      synchronized(syncLock()) {
         int rc = dataImpl(__impl);
         // rc >= 10 covers both 10, subnodes only, and 11, value and subnodes, so a node holding
         // only a value gives false.
         return rc >= 10;
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#hasSubnodes(java.lang.Object[])
 */
public boolean hasSubnodes(Object... subscripts) {
      boolean retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            int rc = dataImpl(__impl);
            retval = rc >= 10;
          } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
  }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#appendSubscript(int)
 */
public void appendSubscript(int i) {
      synchronized(syncLock()) {
         // The native append happens first and the count rises only after it returns, so if
         // appendSubscriptImpl throws, __subscriptCount is not incremented.
         appendSubscriptImpl(__impl, i);
         __subscriptCount++;
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#appendSubscript(long)
 */
public void appendSubscript(long l) {
      synchronized(syncLock()) {
         appendSubscriptImpl(__impl, l);
         __subscriptCount++;
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#appendSubscript(double)
 */
public void appendSubscript(double d) {
      synchronized(syncLock()) {
         appendSubscriptImpl(__impl, d);
         __subscriptCount++;
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#appendSubscript(java.lang.String)
 */
public void appendSubscript(String s) {
      synchronized(syncLock()) {
         appendSubscriptImpl(__impl, s);
         __subscriptCount++;
      }
   }
   
   /**
    * Appends each argument to the native list in order without changing __subscriptCount; callers
    * must already hold syncLock() and must restore the native count afterwards, as every varargs
    * method does in its finally block. Only String, Integer, Long and Double are accepted, and
    * null or any other type, such as Float or Short, throws. Autoboxing picks the native overload:
    * 5 arrives as Integer, 5L as Long and 5.0 as Double. An empty array appends nothing.
    */
   protected void appendTemporarySubscripts(Object... subscripts) {
      for(Object subscript : subscripts) {
         if(subscript == null) {
            throw new GlobalsException("Subscript cannot be null");
         } else if(subscript instanceof String) {
            appendSubscriptImpl(__impl, (String)subscript);
         } else if(subscript instanceof Integer) {
            appendSubscriptImpl(__impl, ((Integer)subscript).intValue());
         } else if(subscript instanceof Long) {
            appendSubscriptImpl(__impl, ((Long)subscript).longValue());
         } else if(subscript instanceof Double) {
            appendSubscriptImpl(__impl, ((Double)subscript).doubleValue());
         } else {
            throw new GlobalsException("Type " + subscript.getClass().getName() + " cannot be passed as a subscript");
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#setSubscript(int, int)
 */
public void setSubscript(int subscrNum, int value) {
      synchronized(syncLock()) {
         // Positions run up to one past the current count. Example: with 2 subscripts,
         // setSubscript(2, v) replaces the second, setSubscript(3, v) appends and raises the count
         // to 3, and setSubscript(4, v) throws before any native call.
         if(subscrNum > __subscriptCount + 1) {
            throw new GlobalsException("Subscript number out of range");
         }
         setSubscriptImpl(__impl, subscrNum, value);
         // The count rises only after setSubscriptImpl returns, so a failing native call leaves
         // __subscriptCount as it was.
         if(subscrNum == __subscriptCount + 1) {
            __subscriptCount++;
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#setSubscript(int, long)
 */
public void setSubscript(int subscrNum, long value) {
      synchronized(syncLock()) {
         if(subscrNum > __subscriptCount + 1) {
            throw new GlobalsException("Subscript number out of range");
         }
         setSubscriptImpl(__impl, subscrNum, value);
         if(subscrNum == __subscriptCount + 1) {
            __subscriptCount++;
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#setSubscript(int, double)
 */
public void setSubscript(int subscrNum, double value) {
      synchronized(syncLock()) {
         if(subscrNum > __subscriptCount + 1) {
            throw new GlobalsException("Subscript number out of range");
         }
         setSubscriptImpl(__impl, subscrNum, value);
         if(subscrNum == __subscriptCount + 1) {
            __subscriptCount++;
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#setSubscript(int, java.lang.String)
 */
public void setSubscript(int subscrNum, String value) {
      synchronized(syncLock()) {
         if(subscrNum > __subscriptCount + 1) {
            throw new GlobalsException("Subscript number out of range");
         }
         setSubscriptImpl(__impl, subscrNum, value);
         if(subscrNum == __subscriptCount + 1) {
            __subscriptCount++;
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getIntSubscript(int)
 */
public int getIntSubscript(int subscrNum) {
      synchronized(syncLock()) {
         // A position is readable only up to the persistent count, so temporary subscripts from
         // varargs calls can never be read back here; with 3 subscripts, position 4 throws.
         if(subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
         }
         return getIntSubscriptImpl(__impl, subscrNum);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getLongSubscript(int)
 */
public long getLongSubscript(int subscrNum) {
      synchronized(syncLock()) {
         if(subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
         }
         return getLongSubscriptImpl(__impl, subscrNum);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getDoubleSubscript(int)
 */
public double getDoubleSubscript(int subscrNum) {
      synchronized(syncLock()) {
         if(subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
         }
         return getDoubleSubscriptImpl(__impl, subscrNum);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getStringSubscript(int)
 */
public String getStringSubscript(int subscrNum) {
      synchronized(syncLock()) {
         if(subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
         }
         return getStringSubscriptImpl(__impl, subscrNum);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getObjectSubscript(int)
 */
public Object getObjectSubscript(int subscrNum) {
      synchronized(syncLock()) {
         if(subscrNum > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
         }
         return getObjectSubscriptImpl(__impl, subscrNum);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getSubscriptCount()
 */
public int getSubscriptCount() {
      synchronized(syncLock()) {
         // Answers from the Java field alone, with no native call; it never includes temporary
         // subscripts because those are trimmed before each varargs call returns.
         return __subscriptCount;
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#setSubscriptCount(int)
 */
public void setSubscriptCount(int num) {
      synchronized(syncLock()) {
         // The count is only ever reduced here. A smaller count drops trailing subscripts on both
         // the native and Java side, an equal count does nothing, and a negative or larger one throws.
         if(num < 0 || num > __subscriptCount) {
            throw new GlobalsException("Subscript number out of range");
         } else if(num < __subscriptCount) {
            // The native count is cut before the Java field, so if setSubscriptCountImpl throws,
            // __subscriptCount still holds the old value.
            setSubscriptCountImpl(__impl, num);
            __subscriptCount = num;
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#nextSubscript()
 */
public String nextSubscript() {
      synchronized(syncLock()) {
         // Returns the String that nextSubscriptImpl gives for the current subscript list, without
         // any conversion here.
         return nextSubscriptImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#nextSubscript(java.lang.Object[])
 */
public String nextSubscript(Object... subscripts) {
      String retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            // The search uses the list extended by the arguments, and its String result is
            // captured before the finally block trims the native list back.
            retval = nextSubscriptImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl,  __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#previousSubscript()
 */
public String previousSubscript() {
      synchronized(syncLock()) {
         return previousSubscriptImpl(__impl);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#previousSubscript(java.lang.Object[])
 */
public String previousSubscript(Object... subscripts) {
      String retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = previousSubscriptImpl(__impl);
         } finally {
            this.setSubscriptCountImpl(__impl,  __subscriptCount);
         }
      }
      return retval;
   }
   
   /**
    * Turns a native reference string into subscripts. Null or empty input gives null, input
    * without '(' gives an empty array, and otherwise the text after '(' up to a ')' is split at
    * commas. Every element is a String, numeric subscripts included, and a part wrapped in double
    * quotes loses those quotes.
    */
   private Object[] getSubscriptsFromRefString(String refString) {
      Object[] retval = null;
      // subscripts are listed between the parentheses, separated by commas
      if(refString == null || refString.length() == 0) { return null; }
      int openOffset = refString.indexOf('(') + 1;
      if(openOffset == 0) return new Object[0];
      // numSubscripts starts at 1 for the text after '(' and gains one for each comma found in the
      // string. For X(1,"ab") the first comma is at index 3 and no other follows, so the count is
      // 2.
      int numSubscripts = 1;
      int commaOffset = refString.indexOf(',');
      while(commaOffset > 0) {
         commaOffset = refString.indexOf(',', commaOffset+1);
         numSubscripts++;
      }
      retval = new Object[numSubscripts];
      // Each pass reads from openOffset to the next ',' or, on the last pass, to the next ')'. For
      // X(1,"ab"): pass one reads indices 2 to 3, giving "1", and openOffset moves to 4; pass two
      // finds ')' at 8, sees quotes at 4 and 7, and keeps "ab" from 5 to 7.
      for(int ii = 0; ii < numSubscripts; ii++) {
         int closeDelim;
         if(ii+1 == numSubscripts) {
            closeDelim = ')';
         } else {
            closeDelim = ',';
         }
         int closeOffset = refString.indexOf(closeDelim, openOffset);
         // Quotes are stripped only when both the first character of the part and the character
         // just before its delimiter are '"'; a part quoted on one side only is kept whole.
         if(refString.charAt(openOffset) == '"' && refString.charAt(closeOffset - 1) == '"') {
            retval[ii] = refString.substring(openOffset + 1, closeOffset - 1);
         } else {
            retval[ii] = refString.substring(openOffset, closeOffset);
         }
         openOffset = closeOffset+1;
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#nextNodeSubscripts()
 */
public Object[] nextNodeSubscripts() {
      synchronized(syncLock()) {
         // The native side returns a single reference string, which is split into subscripts here;
         // a null or empty string reaches the caller as null.
         return getSubscriptsFromRefString(nextNodeSubscriptsImpl(__impl));
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#nextNodeSubscripts(java.lang.Object[])
 */
public Object[] nextNodeSubscripts(Object... subscripts) {
      Object[] retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            // The string is both fetched and parsed before the finally block runs, so the returned
            // array reflects the lookup made with the temporary subscripts.
            retval = getSubscriptsFromRefString(nextNodeSubscriptsImpl(__impl));
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#previousNodeSubscripts()
 */
public Object[] previousNodeSubscripts() {
      synchronized(syncLock()) {
         // Same parsing as nextNodeSubscripts(), applied to the string from
         // previousNodeSubscriptsImpl.
         return getSubscriptsFromRefString(previousNodeSubscriptsImpl(__impl));
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#previousNodeSubscripts(java.lang.Object[])
 */
public Object[] previousNodeSubscripts(Object... subscripts) {
      Object[] retval;
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            retval = getSubscriptsFromRefString(previousNodeSubscriptsImpl(__impl));
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
      return retval;
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#acquireLock(int, int)
 */
public void acquireLock(int lockType, int lockMode) {
      synchronized(syncLock()) {
         // options is a bit mask of the CACHE_LOCK flags. SHARED_LOCK with LOCK_INCREMENTALLY
         // gives 0x02|0x01 = 0x03, while EXCLUSIVE_LOCK with LOCK_NON_INCREMENTALLY sends 0. The
         // timeout is always __lockTimeout, which is DEFAULT_LOCK_TIMEOUT unless changed through
         // option LOCK_TIMEOUT.
         int options = 0;
         // Validation happens while the mask is built, so an invalid type throws before the mode
         // is checked and before any native call is made.
         if(lockType == SHARED_LOCK) { 
            options |= CACHE_LOCK_SHARED;  
         } else if(lockType != EXCLUSIVE_LOCK) {
            throw new GlobalsException("Invalid lock type option: " + lockType);
         }
         if(lockMode == LOCK_INCREMENTALLY) {
            options |= CACHE_LOCK_INCREMENTAL;
         } else if(lockMode != LOCK_NON_INCREMENTALLY) {
            throw new GlobalsException("Invalid lock mode option: " + lockMode);
         }
         acquireLockImpl(__impl, options, __lockTimeout);
      }
   }
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#acquireLock(int, int, java.lang.Object[])
 */
public void acquireLock(int lockType, int lockMode, Object... subscripts) {
      synchronized(syncLock()) {
         try {
            // Here an invalid type or mode throws only after the temporary subscripts were
            // appended; the finally block still trims them off.
            this.appendTemporarySubscripts(subscripts);
            int options = 0;
            if(lockType == SHARED_LOCK) { 
               options |= CACHE_LOCK_SHARED;  
            } else if(lockType != EXCLUSIVE_LOCK) {
               throw new GlobalsException("Invalid lock type option: " + lockType);
            }
            if(lockMode == LOCK_INCREMENTALLY) {
               options |= CACHE_LOCK_INCREMENTAL;
            } else if(lockMode != LOCK_NON_INCREMENTALLY) {
               throw new GlobalsException("Invalid lock mode option: " + lockMode);
            }
            acquireLockImpl(__impl, options, __lockTimeout);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#setOption(int, int)
 */
public void setOption(int option, int value) {
      synchronized(syncLock()) { 
         switch(option) {
         // LOCK_TIMEOUT is the only option; any other number throws. The value is stored without
         // a range check.
         case LOCK_TIMEOUT:
            __lockTimeout = value;
            break;
         default:
            throw new GlobalsException("Invalid option: " + option);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#getOption(int)
 */
public int getOption(int option) {
      synchronized(syncLock()) { 
         // Only option LOCK_TIMEOUT can be read; any other number throws.
         switch(option) {
         case LOCK_TIMEOUT:
            return __lockTimeout;
         default:
            throw new GlobalsException("Invalid option: " + option);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#releaseLock(int, int)
 */
public void releaseLock(int lockType, int releaseMode) {
      synchronized(syncLock()) {
         // SHARED_LOCK with RELEASE_IMMEDIATELY gives 0x02|0x04 = 0x06. No timeout is passed
         // on release.
         int options = 0;
         // Same check order as acquireLock: type first, then release mode, and nothing reaches
         // native code unless both are valid.
         if(lockType == SHARED_LOCK) { 
            options |= CACHE_LOCK_SHARED;  
         } else if(lockType != EXCLUSIVE_LOCK) {
            throw new GlobalsException("Invalid lock type option: " + lockType);
         }
         if(releaseMode == RELEASE_IMMEDIATELY) {
            options |= CACHE_LOCK_IMMEDIATE_RELEASE;
         } else if(releaseMode != RELEASE_AT_TRANSACTION_END) {
            throw new GlobalsException("Invalid release mode option: " + releaseMode);
         }
         // releaseLockImpl receives only the mask, unlike acquireLockImpl, which also gets
         // __lockTimeout.
         releaseLockImpl(__impl, options);
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#releaseLock(int, int, java.lang.Object[])
 */
public void releaseLock(int lockType, int releaseMode, Object... subscripts) {
      synchronized(syncLock()) {
         try {
            this.appendTemporarySubscripts(subscripts);
            int options = 0;
            if(lockType == SHARED_LOCK) { 
               options |= CACHE_LOCK_SHARED;  
            } else if(lockType != EXCLUSIVE_LOCK) {
               throw new GlobalsException("Invalid lock type option: " + lockType);
            }
            if(releaseMode == RELEASE_IMMEDIATELY) {
               options |= CACHE_LOCK_IMMEDIATE_RELEASE;
            } else if(releaseMode != RELEASE_AT_TRANSACTION_END) {
               throw new GlobalsException("Invalid release mode option: " + releaseMode);
            }
            // The release applies to the node named by the extended list, which is trimmed back in
            // the finally block whether or not the release throws.
            releaseLockImpl(__impl, options);
         } finally {
            this.setSubscriptCountImpl(__impl, __subscriptCount);
         }
      }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#close()
 */
public void close() {
      synchronized(syncLock()) {
         // closeImpl receives the live handle first; zeroing the field afterwards means every
         // later call on this object passes 0 instead of the closed handle.
         closeImpl(__impl);
            
         __impl = 0;
     }
   }
   
   /* (non-Javadoc)
 * @see com.selberix.globals.NodeReference#syncLock()
 */
public Object syncLock() {
      // Every public method here locks on this returned object, the reference itself, so code
      // outside the class that synchronizes on syncLock() can group several calls without other
      // threads sharing the reference interleaving. A subclass that overrides it changes the
      // monitor for all of them.
      return this;
   }
   
   /**
    * Native entry points. All instance methods except the four initImpl overloads take the handle
    * as their first argument; getBytesImpl and setSubscriptCountImpl are protected so subclasses
    * can call them, and the rest are package-private.
    */
   native        void initImpl();
   native        void initImpl(java.lang.String name);
   native        void initImpl(long connectionImpl);
   native        void initImpl(long connectionImpl, java.lang.String name);
   native        void setNameImpl(long impl, java.lang.String name);
   native        String getNameImpl(long impl);
   native        void closeImpl(long impl);
   native        String getStringImpl(long impl);
   native        long getListImpl(long impl);
   /**
    * The two reuse forms report success as a boolean, which getList turns into returning the reuse
    * list or null; the single-argument form above returns a new handle or 0.
    */
   native        boolean getListImpl(long impl, long listImpl);
   native        boolean getListImpl(long impl, ValueListImpl list);
   native        Object getObjectImpl(long impl);
   native        int getIntImpl(long impl);
   native        long getLongImpl(long impl);
   native        double getDoubleImpl(long impl);
   protected native byte[] getBytesImpl(long impl);
   native        void setStringImpl(long impl, java.lang.String value);
   native        void setListImpl(long impl, long listImpl);
   native        void setListImpl(long impl, ValueListImpl list);
   native        void setIntImpl(long impl, int value);
   native        void setLongImpl(long impl, long value);
   native        void setDoubleImpl(long impl, double value);
   native        void setBytesImpl(long impl, byte[] bytes);
   native        void appendSubscriptImpl(long impl, int subscript);
   native        void appendSubscriptImpl(long impl, long subscript);
   native        void appendSubscriptImpl(long impl, double subscript);
   native        void appendSubscriptImpl(long impl, java.lang.String subscript);
   native        void setSubscriptImpl(long impl, int subscrNum, int value);
   native        void setSubscriptImpl(long impl, int subscrNum, long value);
   native        void setSubscriptImpl(long impl, int subscrNum, double value);
   native        void setSubscriptImpl(long impl, int subscrNum, String value);
   /**
    * Called in every finally block with __subscriptCount to drop temporary subscripts, and by
    * setSubscriptCount with the smaller count.
    */
   protected native void setSubscriptCountImpl(long impl, int count);
   native        int getIntSubscriptImpl(long impl, int subscrNum);
   native        long getLongSubscriptImpl(long impl, int subscrNum);
   native        double getDoubleSubscriptImpl(long impl, int subscrNum);
   native        String getStringSubscriptImpl(long impl, int subscrNum);
   native        Object getObjectSubscriptImpl(long impl, int subscrNum);
   native        void killImpl(long impl);
   native        void killNodeImpl(long impl);
   native        long incrementImpl(long impl, int number);
   native        String nextSubscriptImpl(long impl);
   native        String previousSubscriptImpl(long impl);
   native        String nextNodeSubscriptsImpl(long impl);
   native        String previousNodeSubscriptsImpl(long impl);
   native        int dataImpl(long impl);
   /**
    * The options argument is the CACHE_LOCK mask built by acquireLock and timeout is __lockTimeout
    * as last set through option LOCK_TIMEOUT.
    */
   native        void acquireLockImpl(long impl, int options, int timeout);
   native        void releaseLockImpl(long impl, int options);
   native        static void initWrapperClasses();
}
