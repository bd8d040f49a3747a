import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;

/**
 * Example: stores and reads globals through the globals API, on the stand-in kernel.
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
        connection.close();
    }
}
