/*
 * Describes a banner read from JSON, with id, image URL and source id, title, action and display
 * index; fastjson maps the snake_case image keys onto the camelCase fields. Banners sort by
 * ascending index.
 */
package companion.misc;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

public class BannerResponse implements JsonBean, Comparable {
    public int id;
    @JSONField(name = "image_url")
    public String imageUrl;
    @JSONField(name = "image_source_id")
    public int imageSourceId;
    public String title;
    public ActionInfo action;
    public int index;

    @Override
    public int compareTo(Object another) {
        return compareIndex((BannerResponse)another);
    }

    @Override
    public String toString() {
        return "BannerResponse{" +
                "id=" + id +
                ", imageUrl='" + imageUrl + '\'' +
                ", imageSourceId='" + imageSourceId + '\'' +
                ", title='" + title + '\'' +
                ", action='" + action + '\'' +
                ", index='" + index + '\'' +
                '}';
    }

    /**
     * Returns 1, -1 or 0; banners with equal index compare as 0, so a stable sort keeps their
     * input order.
     */
    public int compareIndex(BannerResponse another){
        return this.index>another.index?1:(this.index<another.index?-1:0);
    }


}
