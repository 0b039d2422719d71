/*
 * Sugar ORM record that ties a file path to a local project and viewpoint. Rows made through the
 * three-argument constructor start with local set to true until setLocal changes it.
 */
package it.mivonix.immobiliarevr.model;

import com.orm.SugarRecord;

public class LocalAsset extends SugarRecord
{
    LocalProject project;
    LocalViewPoint viewPoint;
    String path;
    boolean local;

    /**
     * Sugar ORM needs this empty constructor to build instances when it loads rows.
     */
    public LocalAsset() {}

    public LocalAsset(LocalProject project, LocalViewPoint viewPoint, String path)
    {
        this.project = project;
        this.viewPoint = viewPoint;
        this.path = path;
        this.local = true;
    }

    public LocalProject getProject() { return project; }
    public LocalViewPoint getViewPoint() { return viewPoint; }
    public String getPath() { return path; }

    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }
}
