/*
 * Sugar ORM record for one viewpoint of a local project, holding a place number, name, description
 * and local flag. The constructor leaves PrgViewPoint at 0 until the setter fills it. firstAsset
 * looks up the LocalAsset rows that point back to this viewpoint.
 */
package it.mivonix.immobiliarevr.model;

import com.orm.SugarRecord;

import java.util.List;

public class LocalViewPoint extends SugarRecord
{
    LocalProject project;
    int PrgPlace;
    String name;
    String desc;
    boolean local;
    int PrgViewPoint;

    public LocalViewPoint() {}

    public LocalViewPoint(LocalProject project, int PrgPlace, String name, String desc)
    {
        this.project = project;
        this.PrgPlace = PrgPlace;
        this.name = name;
        this.desc = desc;
        this.local = true;
        this.PrgViewPoint = 0;
    }

    public LocalProject getProject() { return project; }
    public int getPrgPlace() { return PrgPlace; }
    public String getName() { return name; }
    public String getDesc() { return desc; }

    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }

    public int getPrgViewPoint() { return PrgViewPoint; }
    public void setPrgViewPoint(int PrgViewPoint) { this.PrgViewPoint = PrgViewPoint; }

    public LocalAsset firstAsset() {
        // Sugar stores LocalAsset's viewPoint field under the snake_case column view_point, which
        // is the name matched here. The record must already be saved so that getId() is not null.
        // If no asset matches, the result is null.
        List<LocalAsset> assetList = LocalAsset.find(LocalAsset.class, "view_point=?", getId().toString());
        return assetList.isEmpty() ? null : assetList.get(0);
    }
}
