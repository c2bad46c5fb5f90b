package com.teltetro.projectdocs.bulkupload.swing.gui;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Item which is meant to be uploaded.
 */
public class DocumentItem {

    private File fileToUpload;
    private DocumentItemUploadStatus uploadStatus;
    private int uploadPercentage;
    private String uploadedDocumentKey;
    private String documentTitle;
    private String relativePath;
    private String displayRelativePath;

    /**
     * Creates an item for the given file.
     *
     * @param fileToUpload the file to upload.
     */
    public DocumentItem(File fileToUpload) {
        // Only directories are rejected; a path that does not exist is still accepted.
        if (fileToUpload.isDirectory()) {
            throw new IllegalArgumentException("Only files can be uploaded.");
        }
        this.fileToUpload = fileToUpload;
        this.uploadStatus = DocumentItemUploadStatus.PENDING;
        // Only the last extension is removed, so "report.v2.pdf" becomes "report.v2".
        this.documentTitle = FilenameUtils.removeExtension(fileToUpload.getName());
    }

    /**
     * Remove double and single quotes from the document title.
     *
     * @return true if a character was removed, false otherwise.
     */
    public boolean cleanDocumentTitle() {
        boolean result = false;
        // The contains checks exist only to set the return flag.
        if (documentTitle.contains("\"")) {
            result = true;
            documentTitle = StringUtils.remove(documentTitle, "\"");
        }
        if (documentTitle.contains("'")) {
            result = true;
            documentTitle = StringUtils.remove(documentTitle, "'");
        }
        return result;
    }

    /**
     * Computes the relative path of the file, including its name, if it is a
     * file inside the parent folder. The relation is based on the paths and
     * not on the hierarchy of files in hard disk.
     *
     * @param parentFolder the folder to use as a reference to compute the
     * relative path of this file.
     */
    protected void computeDisplayRelativePath(File parentFolder) {
        // The separator is appended so that a parent "/a/b" does not match a sibling such as
        // "/a/bc/x.txt".
        String pathParentFolder = parentFolder.getAbsolutePath() + File.separator;
        String pathFile = fileToUpload.getAbsolutePath();
        // This is a plain string replacement, not a prefix check, so every occurrence is removed;
        // if the file is not under the parent, the absolute path is left as it is.
        String substraction = pathFile.replace(pathParentFolder, "");
        File fileSubstraction = new File(substraction);
        // For "/a/b/c/d.txt" under "/a/b" this gives "c". It is null when the file sits directly
        // in the parent, and isEmpty below also covers null.
        this.displayRelativePath = fileSubstraction.getParent();
        if (StringUtils.isEmpty(displayRelativePath)) {
            displayRelativePath = fileToUpload.getName();
        } else {
            displayRelativePath = displayRelativePath + File.separator + fileToUpload.getName();
        }
    }

    public String getDisplayRelativePath() {
        return this.displayRelativePath;
    }

    /**
     * Computes the relative path of the file if it is a file inside the parent
     * folder. The relation is based on the paths and not on the hierarchy of
     * files in hard disk.
     *
     * @param parentFolder the folder to use as a reference to compute the
     * relative path of this file.
     */
    protected void computeRelativePath(File parentFolder) {
        String pathParentFolder = parentFolder.getAbsolutePath() + File.separator;
        String pathFile = fileToUpload.getAbsolutePath();
        String substraction = pathFile.replace(pathParentFolder, "");
        File fileSubstraction = new File(substraction);
        // Stays null for a file directly inside the parent folder; for "/a/b/c/d.txt" under "/a/b"
        // it is "c".
        this.relativePath = fileSubstraction.getParent();
    }

    /**
     * Shorten the document title if it is longer than 255 characters.
     *
     * @return true if the title was shortened, false otherwise.
     */
    public boolean shortenDocumentTitle() {
        boolean result = false;
        int maxTitleChars = 255;
        if (documentTitle.length() > maxTitleChars) {
            result = true;
            // abbreviate keeps the result at most 255 characters, including the trailing "...".
            documentTitle = StringUtils.abbreviate(documentTitle, maxTitleChars);
        }
        return result;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public int getUploadPercentage() {
        return uploadPercentage;
    }

    public void setUploadPercentage(int uploadPercentage) {
        this.uploadPercentage = uploadPercentage;
    }

    public File getFileToUpload() {
        return fileToUpload;
    }

    public DocumentItemUploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(DocumentItemUploadStatus uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getUploadedDocumentKey() {
        return uploadedDocumentKey;
    }

    public void setUploadedDocumentKey(String uploadedDocumentKey) {
        this.uploadedDocumentKey = uploadedDocumentKey;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public static enum DocumentItemUploadStatus {
        PENDING("Pending"),
        UPLOADING("Uploading"),
        SUCCESS("Success"),
        IGNORE("Ignore"),
        IGNORED("Ignored"),
        ERROR("Error");
        String label;

        private DocumentItemUploadStatus(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
