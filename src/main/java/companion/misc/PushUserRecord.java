/*
 * Mutable holder that pairs a package name with a user name and a PushUserManager.State;
 * PushServiceStub reads and writes it through PushUserManager.
 */
package companion.misc;

import com.torsazo.android.push.PushUserManager.State;

public class PushUserRecord {

    private String packageName;
    private String userName;
    private State state;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Produces text such as {packageName:a,userName:b,state:REGISTER_OFFLINE}; a null state
        // prints as null.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("packageName:").append(packageName).append(",");
        sb.append("userName:").append(userName).append(",");
        sb.append("state:").append(state != null ? state.name() : null).append("}");
        return sb.toString();
    }
}
