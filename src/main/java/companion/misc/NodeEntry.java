package companion.misc;

/** A known node, under its Bluetooth address; the id changes when the peer announces another. */
public class NodeEntry {
    public String id;
    public final String name;
    public final boolean nearby;
    public final String btAddr;

    public NodeEntry(String id, String name, boolean nearby, String btAddr) {
        this.id = id;
        this.name = name;
        this.nearby = nearby;
        this.btAddr = btAddr;
    }
}
