package com.evmerix.android.models.local;

import com.orm.SugarRecord;

import java.util.List;

/**
 * Sugar record for downloaded content, keyed by the server's content id so a second download
 * reuses the same row.
 */
public class ContainerContent extends SugarRecord {
    public String uqId;
    public String title;
    public String thumbnail;
    public String addedBy;

    public ContainerContent() {

    }

    /**
     *
     * @param uqId = folder name of the downloaded content
     * @param id = id of the content on server side
     * @param title = title of the content
     * @param addedBy = username of the person who added the content to db
     */
    public ContainerContent(int id, String uqId, String title, String thumbnail, String addedBy) {
        // Server id becomes the local primary key, so saving again with the same id targets the
        // same row.
        setId((long)id);
        this.uqId = uqId;
        this.title = title;
        this.thumbnail = thumbnail;
        this.addedBy = addedBy;
    }

    public List<DownloadedItem> getDownloadedItems() {
        // Relies on Sugar naming the containerContent column CONTAINER_CONTENT; renaming that
        // field in DownloadedItem breaks this query.
        return DownloadedItem.find(DownloadedItem.class, "CONTAINER_CONTENT = ?", this.getId().toString());
    }
}
