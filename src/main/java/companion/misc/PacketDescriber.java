package companion.misc;

public class PacketDescriber {
    public static String describe(MessageProto.Command command) {
        String desc = "unknown";
        if (command.messageData != null) {
            desc = command.messageData.getPath();
        } else if (command.request != null) {
            desc = command.request.getDescription();
        } else if (command.setRequest != null) {
            desc = "set-" + command.setRequest.getKey();
        } else if (command.fetch != null) {
            desc = "fetch-" + command.fetch.getKey();
        } else if (command.ack != null) {
            desc = "ack-" + command.ack.getKey();
        } else if (command.sync != null) {
            desc = "sync";
        } else if (command.nodeInfo != null) {
            desc = "conn";
        }
        return desc;
    }

}
