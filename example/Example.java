import com.selberix.gds.DocumentMap;
import com.selberix.gds.query.And;
import com.selberix.gds.query.GT;
import com.selberix.gds.query.Query;
import com.selberix.gds.query.StartsWith;
import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

/**
 * Example: stores and reads globals through the globals API and runs a document query, on the
 * stand-in kernel.
 */
public class Example {

    public static void main(String[] args) {
        Connection connection = ConnectionContext.getConnection();
        connection.connect("USER", "user", "password");
        NodeReference people = connection.createNodeReference("People");
        ValueList ann = connection.createList();
        ann.append("Ann", 34);
        people.set(ann, 1);
        people.set("Bob", 2, "name");
        people.increment(1, "count");
        for (String id = people.nextSubscript(""); !id.isEmpty(); id = people.nextSubscript(id)) {
            System.out.println("^People(" + id + ") data=" + (people.exists(id) ? "value" : "subnodes only"));
        }
        ValueList read = people.getList(1);
        System.out.println("Ann's record: " + read.getNextString() + ", " + read.getNextInt());

        NodeReference staff = connection.createNodeReference("Staff");
        staff.set("Ann", "e1", "name");
        staff.set(34, "e1", "age");
        staff.set("Anton", "e2", "name");
        staff.set(19, "e2", "age");
        Query query = new And(new StartsWith("name", "An"), new GT("age", 30));
        query.execute(new DocumentMap(connection, "Staff"));
        query.candidateIt.forEachRemaining(key -> System.out.println("Staff named An*, over 30: " + key));
        connection.close();
    }
}
