package mms;

/**
 * A row of table INNER_LIST.
 */
public class InnerListEntity {
    private Long id;
    private String name;
    private String showName;
    private Integer uid;
    private String username;
    private String type;

    public InnerListEntity(Long id, String name, String showName, Integer uid, String username, String type) {
        this.id = id;
        this.name = name;
        this.showName = showName;
        this.uid = uid;
        this.username = username;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        return showName;
    }

    public Integer getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }
}
