package com.selberix.gds;

import com.selberix.globals.Connection;
import com.selberix.globals.NodeReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents kept in one global, as nodes ^name(documentKey, fieldKey) = value.
 */
public class DocumentMap {

    private final NodeReference global;

    /**
     * @param connection the connection the global is read through
     * @param globalName the name of the global that holds the documents
     */
    public DocumentMap(Connection connection, String globalName) {
        // The reference is made once and reused by every read.
        this.global = connection.createNodeReference(globalName);
    }

    /**
     * @return the keys of the documents, in the global's order
     */
    public List<String> documentKeys() {
        // The list is filled once and does not follow later changes to the global.
        List<String> keys = new ArrayList<>();
        // The walk starts from "" and stops when "" comes back.
        for (String key = global.nextSubscript(""); !key.isEmpty(); key = global.nextSubscript(key)) {
            keys.add(key);
        }
        return keys;
    }

    /**
     * @return the value of a document's field as it was stored, null when the field has none
     */
    public Object getValue(String documentKey, String fieldKey) {
        // A missing document also has no value here.
        return global.getObject(documentKey, fieldKey);
    }
}
