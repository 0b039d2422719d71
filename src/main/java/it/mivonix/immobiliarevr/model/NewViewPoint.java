/*
 * Plain data holder for one viewpoint as delivered in JSON. parseViewPoint creates an instance and
 * copies eighteen public fields, each from the key named exactly like the field. Nothing here
 * turns it into a LocalViewPoint or stores it, so moving its data into the Sugar records needs a
 * separate copy.
 */
package it.mivonix.immobiliarevr.model;

import com.google.gson.JsonObject;

import it.mivonix.immobiliarevr.utils.JsonUtil;

public class NewViewPoint
{
    public int Id;
    public int PrgProject;
    public String Name;
    public String Description;
    public int PrgBannerAsset;
    public int PrgLeftImageAsset;
    public int PrgRightImageAsset;
    public double NumHeadingAtv;
    public double NumHeadingAth;
    public boolean BlnDefaultView;
    public boolean IsConfirmed;
    public boolean IsActive;
    public int PrgPlace;
    public String DatCreaz;
    public int PrgContattoCreaz;
    public String DatLastMod;
    public int PrgContattoLastMod;
    public String StoragePath;

    /**
     * The reader is chosen by field type: int, string, boolean, or double for the two heading
     * values. The headings are the only doubles, so a value such as 12.5 keeps its fraction when
     * JsonUtil returns it as a double.
     */
    public static NewViewPoint parseViewPoint(JsonObject jo) {

        NewViewPoint viewPoint = new NewViewPoint();
        viewPoint.Id = JsonUtil.getJsonIntField(jo, "Id");
        viewPoint.PrgProject = JsonUtil.getJsonIntField(jo, "PrgProject");
        viewPoint.Name = JsonUtil.getJsonStringField(jo, "Name");
        viewPoint.Description = JsonUtil.getJsonStringField(jo, "Description");
        viewPoint.PrgBannerAsset = JsonUtil.getJsonIntField(jo, "PrgBannerAsset");
        viewPoint.PrgLeftImageAsset = JsonUtil.getJsonIntField(jo, "PrgLeftImageAsset");
        viewPoint.PrgRightImageAsset = JsonUtil.getJsonIntField(jo, "PrgRightImageAsset");
        viewPoint.NumHeadingAtv = JsonUtil.getJsonDoubleField(jo, "NumHeadingAtv");
        viewPoint.NumHeadingAth = JsonUtil.getJsonDoubleField(jo, "NumHeadingAth");
        viewPoint.BlnDefaultView = JsonUtil.getJsonBooleanField(jo, "BlnDefaultView");
        viewPoint.IsConfirmed = JsonUtil.getJsonBooleanField(jo, "IsConfirmed");
        viewPoint.IsActive = JsonUtil.getJsonBooleanField(jo, "IsActive");
        viewPoint.PrgPlace = JsonUtil.getJsonIntField(jo, "PrgPlace");
        viewPoint.DatCreaz = JsonUtil.getJsonStringField(jo, "DatCreaz");
        viewPoint.PrgContattoCreaz = JsonUtil.getJsonIntField(jo, "PrgContattoCreaz");
        viewPoint.DatLastMod = JsonUtil.getJsonStringField(jo, "DatLastMod");
        viewPoint.PrgContattoLastMod = JsonUtil.getJsonIntField(jo, "PrgContattoLastMod");
        // StoragePath is kept as the raw string from the JSON. Nothing here checks it or joins it
        // to a base path.
        viewPoint.StoragePath = JsonUtil.getJsonStringField(jo, "StoragePath");

        return viewPoint;
    }
}
