package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheStatement;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides functionality for executing 
 * SQL queries against events. It holds queries
 * and allows a query to be re-executed with different parameters.
 */
public final class EventQuery<E>
    {
        /**
         * Execute the query to prepare for processing the result set.
         */
        public final void execute()
        {
            // Clearing the current id first means updateCurrent and deleteCurrent fail until
            // getNext returns a row from this new execution.
            checkIfClosed();
            currentId = null;
            try{
                // For a remote event every id is read into the list at once while the persister
                // lock is held, so later getNext calls read ids from memory and not from the open
                // cursor.
                if(event instanceof RemoteEvent){
                    synchronized(event.persister){
                        resultSet = statement.executeQuery();
                        getAllIds();
                    }
                }
                else{
                    synchronized (event.persister) {
                        resultSet = statement.executeQuery();
                    }
                }
            }catch (SQLException ex){ 
                throw new XEPException(ex);
            }
        }
        
            
        /**
         * Execute the query and return all of the results as an array of objects.
         * For faster retrieval on large result sets, you may specify a value for splitFactor.
         * @param splitFactor  The number of parallel tasks to be used to fetch the result set.
         * @return An array of all objects in the result set
         */
        public final E[] executeAndFetchAll(int splitFactor)
        {
            // The parallel path is used only when splitFactor is 3 or more and the class is flat.
            // Any other case falls back to a single-threaded execute and getAll.
            if(splitFactor < 3 || !(event.persister.getClassInfo(event.clazz).flat)){
                execute();
                List<E> list = getAll();
                // A typed array is built through reflection because a generic E[] cannot be
                // created directly. For example, 12 results give an array of length 12 of the
                // event's class.
                E[] array = (E[])Array.newInstance(event.clazz, list.size());
                list.toArray(array);
                return array;
            }
            else{
                // This path casts to RemoteEvent and CacheStatement and uses the statement's
                // server cursor number, so it needs a remote event on a Cache connection. The
                // parameters list is passed in the order of their indexes.
                return (E[])((RemoteEvent)event).remoteBulkFetch(event.persister.jdbcConnection, ((CacheStatement)statement).serverCursorNumber, 
                        event.persister.getClassInfo(event.clazz),sqlText, parameters.toArray(),splitFactor);
            }
        }
            
        /**
         * Returns the next object in the result set
         * @param obj ignored
         * @return the next object, or null if there are no more objects in the result set
         */
        public final E getNext(E obj)
        {
            checkIfClosed();
            if (resultSet == null) {
                throw new XEPException("execute has not been called.");
            }
            // Remote events are served from the id list filled by getAllIds. idCounter moves
            // forward one step per object, and null is returned once it reaches the list size.
            synchronized(event.persister){
                if (event instanceof RemoteEvent){
                    if(idCounter == ids.size())
                        return null;
                    currentId = ids.get(idCounter);
                    E retVal;
                    if(hasIdKeys){
                        retVal = (E)event.readObject(currentId.toString());
                    }
                    else{
                        retVal = (E)event.getObject(((Long)currentId).longValue());
                    }
                    idCounter++;
                    return retVal;
                }
            }
               
            // Local events read the next id straight from the result set. Column 1 holds %ID
            // because the constructor rewrote the query, and it is read as a string when the class
            // has id keys and as a long otherwise.
            synchronized(resultSet){
                try{
                    if (!resultSet.next()) {
                        return null;
                    }
                    if (hasIdKeys) {
                        currentId = resultSet.getString(1);
                        return (E)event.readObject(currentId.toString());
                    }
                    currentId = resultSet.getLong(1);
                    return (E)event.getObject(((Long)currentId).longValue());
                }catch(SQLException ex){
                    throw new XEPException(ex);
                }
            }
        }
        
        /**
         * Set a parameter in this query
         * @param index The SQL index of the parameter <i>e.g.</i>, 1, 2, ...
         * @param value the parameter value
         */

        public final void setParameter(int index, Object value)
        {
            checkIfClosed();
            try{
                statement.setObject(index, value);
                // The value takes the index's place in the list that the parallel fetch sends, so
                // setting an index again replaces its earlier value.
                while (parameters.size() < index) {
                    parameters.add(null);
                }
                parameters.set(index - 1, value);
            }catch(SQLException ex){
                throw new XEPException(ex);
            }
        }
        
        /**
         * Update the current object returned by getNext with obj.
         * @param obj The object that should replace the current object in
         * the result set.
         */
        public final void updateCurrent(E obj)
        {
            checkIfClosed();
            // currentId is set only by getNext, so these operations need a successful getNext
            // after the last execute.
            if (currentId == null) {
                throw new XEPException("No current object.");
            }
            synchronized (event.persister) {
                if (hasIdKeys) {
                    event.updateObject(currentId.toString(), obj);
                } else {
                    event.updateObject(((Long)currentId).longValue(), obj);
                }
            }
        }
        
        /**
         * Delete the current object returned by getNext.
         */

        public final void deleteCurrent()
        {
            checkIfClosed();
            if (currentId == null) {
                throw new XEPException("No current object.");
            }
            synchronized (event.persister) {
                if (hasIdKeys) {
                    event.deleteObject(currentId.toString());
                } else {
                    event.deleteObject(((Long)currentId).longValue());
                }
            }
        }
        
        /**
         * Close the query and release the resources associated with it. This
         * will cause any subsequent operations on this object to fail.
         */

        public final void close()
        {
            // A second close does nothing. If closing throws, closed stays false and close can be
            // tried again.
            if (closed) {
                return;
            }
            try {
                synchronized (event.persister) {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new XEPException(ex);
            }
            closed = true;
        }
        
        /**
         * Return a list of all the results from a query.
         * @return a list of all the results from a query.
         */

        public final List<E> getAll()
        {
            checkIfClosed();
            List<E> list = new ArrayList<E>();
            E current = null;
            // The loop stops at the first null, so a result set with no rows gives an empty list.
            while ((current = getNext(current))!= null) {
                list.add(current);
            }
            return list;

        }
        
        public final EventQueryIterator<E> getIterator() {
            return new EventQueryIterator<E>(this);
        }
        /**
         * Set the depth of the object to be returned during retrieval
         * @param level an integer representing the depth to which the object should be
         * retrieved. A <code>level</code> of one means that that events referenced
         * by the object will be retrived, a level of two means the the references
         * to those events will also be retrieved, etc.
         */

        public final void setFetchLevel(int level)
        {
            event.fetchLevel = level;
        }
            
        /**
         * Returns the fetch level of this class
         */

        public final int getFetchLevel()
        {
            return event.fetchLevel;
        }
        
        /**
         * The constructor.
         * @param sql the text of the query
         * @param connection the JDBC connection over which this query will be executed
         * @param evt the event against which this query will be executed
         */

        EventQuery(String sql, CacheConnection connection, Event evt)
        {
            currentId = null;
            hasIdKeys = false;
            idCounter = 0;
            
            
            parameters = new ArrayList<Object>();
            
            closed = false;
            sqlText = sql;
            // Only text that starts with SELECT, ignoring leading whitespace and case, is
            // accepted.
            if (!sqlText.trim().toUpperCase().startsWith("SELECT")) {
                throw new XEPException("Not a query: " + sqlText);
            }
            event = evt;
            ids = new ArrayList();
            try {
                // The select list is replaced with %ID: everything up to the first word "from"
                // plus one character is dropped. For "SELECT a FROM T", the text before it is 9
                // long, and the text from 14 on, "T", becomes "SELECT %ID FROM T". Letters of a
                // longer name, such as "fromName", are no match.
                int index = sqlText.toLowerCase().split("\\bfrom\\b", 2)[0].length() + 5;
                sqlText = "SELECT %ID FROM " + sqlText.substring(index);
                // Ordering by %ID is added only when no ORDER BY is present, so the results come
                // back in a stable order.
                if (!sqlText.toUpperCase().contains(" ORDER BY"))
                    sqlText += " ORDER BY %ID";
                synchronized (event.persister) {
                    statement = connection.prepareStatement(sqlText);
                    // Any id keys on the class mean ids are handled as strings, and Long ids are
                    // used otherwise.
                    if (event.persister.getIdKeys(event.clazz) != null)
                        hasIdKeys = true;
                }
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
        
        private void checkIfClosed() {
            if(closed) {
                throw new XEPException("Query is closed.");
            }
        }
        
        /**
         * This reads the whole result set into memory and resets the read position to the start.
         */
        private void getAllIds() throws SQLException{
            ids.clear();
            while(resultSet.next()){
                if(hasIdKeys){
                    ids.add(resultSet.getString(1));
                }
                else{
                    ids.add(resultSet.getLong(1));
                }
            }
            idCounter = 0;
        }
        
        private boolean closed;
        private Event event;
        private PreparedStatement statement;
        private ResultSet resultSet;
        private String sqlText;
        private Object currentId;
        private boolean hasIdKeys;
        private List ids;
        private int idCounter;
        /**
         * The values are kept in the order of their indexes, which is also the order sent to the
         * remote bulk fetch.
         */
        List<Object> parameters;



}
