/*
 * Data holder for a project as returned by the web service, with private fields behind getters and
 * setters. parseProject fills a new instance from a Gson JsonObject through those setters. Most
 * JSON keys differ from the field names, so renaming a field does not change which key is read.
 * Beyond that one factory, nothing in the class touches JSON.
 */
package it.mivonix.immobiliarevr.model;

import com.google.gson.JsonObject;

import it.mivonix.immobiliarevr.utils.JsonUtil;

public class Project
{
    private int projectID;
    private String name;
    private String description;
    private boolean active;
    private boolean confirmed;
    private boolean isPublic;
    /**
     * Holds the string read from the Date key, unparsed.
     */
    private String data;
    private String attachmentUrl;
    private String attachmentDateLastMod;
    private long attachmentSize;
    private String backgroundUrl;
    private String vrURL;

    /**
     * Maps JSON keys to fields. For example, IsActive goes to active, Date to data, AttachmentURL
     * to attachmentUrl, AttachmentLength to attachmentSize and ImageBackgroundURL to
     * backgroundUrl. A key spelled wrong here leaves its field at whatever JsonUtil returns for a
     * missing key.
     */
    public static Project parseProject(JsonObject jo) {

        Project project = new Project();
        project.setProjectID(JsonUtil.getJsonIntField(jo, "ProjectID"));
        project.setName(JsonUtil.getJsonStringField(jo, "Name"));
        project.setDescription(JsonUtil.getJsonStringField(jo, "Description"));
        project.setActive(JsonUtil.getJsonBooleanField(jo, "IsActive"));
        project.setConfirmed(JsonUtil.getJsonBooleanField(jo, "IsConfirmed"));
        project.setPublic(JsonUtil.getJsonBooleanField(jo, "IsPublic"));
        project.setData(JsonUtil.getJsonStringField(jo, "Date"));
        project.setAttachmentUrl(JsonUtil.getJsonStringField(jo, "AttachmentURL"));
        project.setAttachmentDateLastMod(JsonUtil.getJsonStringField(jo, "AttachmentDateLastMod"));
        // The length is read with the int reader and then widened to long when it is passed to
        // setAttachmentSize.
        project.setAttachmentSize(JsonUtil.getJsonIntField(jo, "AttachmentLength"));
        project.setBackgroundUrl(JsonUtil.getJsonStringField(jo, "ImageBackgroundURL"));
        project.setVrURL(JsonUtil.getJsonStringField(jo, "VrURL"));
        return project;
    }

    public long getAttachmentSize() { return attachmentSize; }
    public void setAttachmentSize(long attachmentSize) { this.attachmentSize = attachmentSize; }

    public String getBackgroundUrl() { return backgroundUrl; }
    public void setBackgroundUrl(String backgroundUrl) { this.backgroundUrl = backgroundUrl; }

    public String getAttachmentDateLastMod() { return attachmentDateLastMod; }
    public void setAttachmentDateLastMod(String attachmentDateLastMod) { this.attachmentDateLastMod = attachmentDateLastMod; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getAttachmentUrl() { return attachmentUrl; }
    public void setAttachmentUrl(String attachmentUrl) { this.attachmentUrl = attachmentUrl; }

    public int getProjectID() { return projectID; }
    public void setProjectID(int projectID) { this.projectID = projectID; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public boolean isConfirmed() { return confirmed; }
    public void setConfirmed(boolean confirmed) { this.confirmed = confirmed; }

    /**
     * The field and this getter share the name isPublic, while the setter is named setPublic.
     */
    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean aPublic) { isPublic = aPublic; }

    public String getVrURL() { return vrURL; }
    public void setVrURL(String vrURL) { this.vrURL = vrURL; }
}
