/*
 * Represents a named tree node that keeps its child scopes in a list along with a parent
 * reference.
 */
package welmeto.management.messaging;

import java.util.ArrayList;

public class BasicScope {
    public String Name;

    /**
     * Returns the children as a new array sized to the list.
     */
    public BasicScope[] Items() {
        BasicScope[] i = new BasicScope[0];
        return Items.toArray(i);
    }

    public void addItem(BasicScope item) {
        Items.add(item);
    }
    public ArrayList<BasicScope> Items = new ArrayList<BasicScope>();
    public BasicScope Parent;
}
