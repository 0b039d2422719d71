/*
 * Sugar ORM record for a project kept on the device, with a name, an address and a local flag. Its
 * PrgProgetto number starts at 0 and is filled in later through the setter. firstViewPoint finds
 * the LocalViewPoint rows that reference this project.
 */
package it.mivonix.immobiliarevr.model;

import com.orm.SugarRecord;

import java.util.List;

public class LocalProject extends SugarRecord
{
    String name;
    String address;
    boolean local;
    int PrgProgetto;

    public LocalProject() {}

    public LocalProject(String name, String address)
    {
        this.name = name;
        this.address = address;
        this.local = true;
        this.PrgProgetto = 0;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }

    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }

    public int getPrgProgetto() { return PrgProgetto; }
    public void setPrgProgetto(int prgProgetto) { this.PrgProgetto = prgProgetto; }

    public LocalViewPoint firstViewPoint() {
        // Compares the project column of LocalViewPoint with this record's id, so the record must
        // be saved first; otherwise getId() is null and toString() throws. If no rows match, the
        // result is null.
        List<LocalViewPoint> pList = LocalViewPoint.find(LocalViewPoint.class, "project=?", getId().toString());
        return pList.isEmpty() ? null : pList.get(0);
    }
}
