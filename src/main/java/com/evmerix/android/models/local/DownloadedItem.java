package com.evmerix.android.models.local;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * One downloaded file belonging to a ContainerContent.
 */
public class DownloadedItem extends SugarRecord {
    public ContainerContent containerContent;
    public String fileType;
    /**
     * Unique across every stored file, not only within one content, so two contents cannot keep
     * the same file name.
     */
    @Unique() public String fileName;
    public String fileDirectoryPath;

    public DownloadedItem() {

    }

    /**
     *
     * @param fileName = name assigned to the downloaded file
     * @param fileType = type of the file e.g. (pdf, epub, ...)
     * @param fileDirectoryPath = the directory / folder path of the downloaded file
     * @param containerContent = the content this file belongs to
     */
    public DownloadedItem(String fileName, String fileType, String fileDirectoryPath, ContainerContent containerContent) {

        this.fileName = fileName;
        this.fileType = fileType;
        this.fileDirectoryPath = fileDirectoryPath;

        this.containerContent = containerContent;
    }
}
