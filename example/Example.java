/*
 * Runs three demonstrations in turn. The first writes nodes of the People global through the
 * globals API and walks them. The second stores Staff documents as ^Staff(documentKey, field)
 * nodes and filters them with a composite query. The third stores Book objects through an event
 * persister, selects the long ones with a parameterised SQL query and reads each one back by its
 * generated id. The globals connection is closed before the persister opens its own.
 */
import com.selberix.gds.DocumentMap;
import com.selberix.gds.query.And;
import com.selberix.gds.query.GT;
import com.selberix.gds.query.Query;
import com.selberix.gds.query.StartsWith;
import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.EventQuery;
import com.selberix.xep.annotations.Id;

/**
 * Example: stores and reads globals through the globals API, runs a document query, and stores,
 * queries and reads back objects, on the stand-ins of the database server.
 */
public class Example {

    /** A class whose objects are stored; the server assigns the id. */
    static class Book {
        /**
         * The server fills this on store because generated is true, so the loop below sets only
         * title and pages.
         */
        @Id(generated = true) long id;
        String title;
        int pages;
    }

    public static void main(String[] args) {
        Connection connection = ConnectionContext.getConnection();
        connection.connect("USER", "user", "password");
        NodeReference people = connection.createNodeReference("People");
        ValueList ann = connection.createList();
        ann.append("Ann", 34);
        // The whole list is the single value of ^People(1), and getList below returns its elements
        // in append order.
        people.set(ann, 1);
        people.set("Bob", 2, "name");
        // Node 1 now has both a value and a subnode, while node 2 has only the subnode "name", so
        // the loop prints "value" for 1 and "subnodes only" for 2.
        people.increment(1, "count");
        // Passing "" starts before the first subscript, and the "" returned after the last one
        // ends the loop.
        for (String id = people.nextSubscript(""); !id.isEmpty(); id = people.nextSubscript(id)) {
            System.out.println("^People(" + id + ") data=" + (people.hasData(id) ? "value" : "subnodes only"));
        }
        ValueList read = people.getList(1);
        System.out.println("Ann's record: " + read.getNextString() + ", " + read.getNextInt());

        NodeReference staff = connection.createNodeReference("Staff");
        staff.set("Ann", "e1", "name");
        staff.set(34, "e1", "age");
        staff.set("Anton", "e2", "name");
        staff.set(19, "e2", "age");
        // Of the two documents, e1 (Ann, 34) meets both conditions and e2 (Anton, 19) fails the
        // age test.
        Query query = new And(new StartsWith("name", "An"), new GT("age", 30));
        query.execute(new DocumentMap(connection, "Staff"));
        // candidateIt is only set by execute, and its order comes from a HashSet, so it is
        // unspecified.
        query.candidateIt.forEachRemaining(key -> System.out.println("Staff named An*, over 30: " + key));
        connection.close();

        EventPersister persister = new EventPersister();
        persister.connect("localhost", 1972, "USER", "user", "password");
        // The nested class is named by its binary name, while the SQL below refers to the table as
        // Example.Book.
        persister.importSchema("Example$Book");
        Event books = persister.getEvent("Example$Book");
        String[][] shelf = {{"Short stories", "120"}, {"A long novel", "640"}, {"Essays", "310"}};
        for (String[] entry : shelf) {
            Book book = new Book();
            book.title = entry[0];
            book.pages = Integer.parseInt(entry[1]);
            books.store(book);
        }
        EventQuery<Book> thick = books.createQuery("SELECT * FROM Example.Book WHERE pages > ?");
        // Parameters are numbered from 1, so this binds 200 to the only placeholder. The 640-page
        // and 310-page books qualify and the 120-page one does not.
        thick.setParameter(1, 200);
        thick.execute();
        for (Book book : thick.getAll()) {
            // Each book is read back by its server-assigned id rather than taken from the query
            // result.
            Book again = (Book) books.getObject(book.id);
            System.out.println("Book " + again.id + ": " + again.title + ", " + again.pages + " pages");
        }
        // The query is closed before the persister it was created from.
        thick.close();
        persister.close();
    }
}
