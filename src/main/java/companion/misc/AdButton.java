/*
 * Describes a named button with an action and a display index, read as JSON, and orders buttons by
 * ascending index.
 */
package companion.misc;

import com.torsazo.android.common.json.JsonBean;

public class AdButton implements JsonBean, Comparable{
    public String name;
    public int index;
    public ActionInfo action;

    @Override
    public int compareTo(Object another) {
        return compareIndex((AdButton)another);
    }

    @Override
    public String toString() {
        return "AdButton{" +
                "name='" + name + '\'' +
                ", index='" + index + '\'' +
                ", action='" + action + '\'' +
                '}';
    }

    /**
     * Returns 1, -1 or 0 from the two indexes; for indexes 2 and 5 the result is -1, so a sort
     * puts index 2 first.
     */
    public int compareIndex(AdButton another){
        return this.index>another.index?1:(this.index<another.index?-1:0);
    }
}
