package mms;

/**
 * A store app put on the watch, as table LOCAL_APP keeps it.
 */
public class LocalAppEntity {
    private Long id;
    private Integer onlineId;
    private Integer listId;
    private String company;
    private String name;
    private String logoUrl;
    private String description;
    private String developerName;
    private String packageName;
    private String version;
    private Long fileSize;

    public LocalAppEntity(Long id, Integer onlineId, Integer listId, String company, String name,
            String logoUrl, String description, String developerName, String packageName,
            String version, Long fileSize) {
        this.id = id;
        this.onlineId = onlineId;
        this.listId = listId;
        this.company = company;
        this.name = name;
        this.logoUrl = logoUrl;
        this.description = description;
        this.developerName = developerName;
        this.packageName = packageName;
        this.version = version;
        this.fileSize = fileSize;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getOnlineId() {
        return onlineId;
    }

    public Integer getListId() {
        return listId;
    }

    public String getCompany() {
        return company;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public Long getFileSize() {
        return fileSize;
    }
}
