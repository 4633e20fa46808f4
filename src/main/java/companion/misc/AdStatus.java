/*
 * Pairs an int hash with a long time as a JSON bean; the no-argument constructor leaves both at
 * zero.
 */
package companion.misc;

import com.torsazo.android.common.json.JsonBean;

public class AdStatus implements JsonBean {
    public int hashcode;
    public long time;

    public AdStatus(){

    }

    public AdStatus(int hash, long time){
        this.hashcode = hash;
        this.time = time;
    }

    @Override
    public String toString() {
        return "AdStatus{" +
                "hashcode=" + hashcode +
                ", time=" + time +
                '}';
    }
}
