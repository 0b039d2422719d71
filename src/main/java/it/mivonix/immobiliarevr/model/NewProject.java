/*
 * Plain data holder filled from a Gson JsonObject. parseProject builds a fresh instance and copies
 * each of the fourteen public fields from the JSON key spelled exactly like that field. The two
 * date fields stay as the raw strings the JSON holds and are never parsed into dates.
 */
package it.mivonix.immobiliarevr.model;

import com.google.gson.JsonObject;

import it.mivonix.immobiliarevr.utils.JsonUtil;

public class NewProject
{
    public int PrgProgetto;
    public int PrgContatto;
    public String DesNome;
    public String DesDescription;
    public boolean BlnAttiva;
    public boolean BlnConfermato;
    public boolean BlnPublic;
    public int PrgBanner;
    public String DesImageBackground;
    public String DatCreaz;
    public int PrgContattoCreaz;
    public String DatLastMod;
    public int PrgContattoLastMod;
    public int PrgContattoPropr;

    /**
     * Each value is read through JsonUtil's int, string or boolean reader to match the field's
     * type, so JsonUtil alone decides what a missing or mistyped key produces. For example, an
     * object holding only "PrgProgetto": 5 gives PrgProgetto 5, and every other field takes
     * whatever JsonUtil returns for an absent key.
     */
    public static NewProject parseProject(JsonObject jo) {

        NewProject project = new NewProject();
        project.PrgProgetto = JsonUtil.getJsonIntField(jo, "PrgProgetto");
        project.PrgContatto = JsonUtil.getJsonIntField(jo, "PrgContatto");
        project.DesNome = JsonUtil.getJsonStringField(jo, "DesNome");
        project.DesDescription = JsonUtil.getJsonStringField(jo, "DesDescription");
        project.BlnAttiva = JsonUtil.getJsonBooleanField(jo, "BlnAttiva");
        project.BlnConfermato = JsonUtil.getJsonBooleanField(jo, "BlnConfermato");
        project.BlnPublic = JsonUtil.getJsonBooleanField(jo, "BlnPublic");
        project.PrgBanner = JsonUtil.getJsonIntField(jo, "PrgBanner");
        project.DesImageBackground = JsonUtil.getJsonStringField(jo, "DesImageBackground");
        project.DatCreaz = JsonUtil.getJsonStringField(jo, "DatCreaz");
        project.PrgContattoCreaz = JsonUtil.getJsonIntField(jo, "PrgContattoCreaz");
        project.DatLastMod = JsonUtil.getJsonStringField(jo, "DatLastMod");
        project.PrgContattoLastMod = JsonUtil.getJsonIntField(jo, "PrgContattoLastMod");
        project.PrgContattoPropr = JsonUtil.getJsonIntField(jo, "PrgContattoPropr");
        return project;
    }
}
