/*
 * Pop ad item parsed by fastjson, ordered by index and hashed over imageUrl, title and action.
 */
package companion.misc;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.List;

public class PopResponse implements JsonBean, Comparable {

    public int id;
    public int index;

    @JSONField(name = "image_url")
    public String imageUrl;
    @JSONField(name = "image_source_id")
    public int imageSourceId;
    @JSONField(name = "buttons")
    public List<AdButton> adButtons;
    public String title;
    public ActionInfo action;

    @Override
    public int compareTo(Object another) {
        return compareByIndex((PopResponse) another);
    }

    @Override
    public String toString() {

        return "PopResponse{" +
                "id=" + id +
                "'" +
                "index=" + index +
                "', imageUrl='" + imageUrl + '\'' +
                ", imageSourceId='" + imageSourceId + '\'' +
                ", adButtons='" + adButtons + '\'' +
                ", title=" + title +
                "', action=" + action +
                '}';
    }

    public int compareByIndex(PopResponse another) {
        // Ascending by index: index 2 compared with 5 gives -1, so sorting puts 2 first.
        return index > another.index ? 1 : index < another.index ? -1 : 0;
    }

    /**
     * also names the cached image file
     */
    @Override
    public int hashCode() {
        // imageUrl is read without a null check, so it must be set. The int sum wraps on overflow
        // and may be negative. Two items with equal fields share one cache file.
        return imageUrl.hashCode() + (title == null ? 0 : title.hashCode())
                + (action == null ? 0 : action.hashCode());
    }
}
