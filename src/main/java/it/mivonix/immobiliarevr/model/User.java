package it.mivonix.immobiliarevr.model;

import com.google.gson.JsonObject;

import it.mivonix.immobiliarevr.utils.JsonUtil;

/**
 * The logged-in user or an account found by e-mail, as the web service returns it. Missing keys
 * give 0 or "" through JsonUtil; PhotoURL is a path relative to Constants.WS_DOMAIN.
 */
public class User
{
    private int ID;
    private String firstName;
    private String lastName;
    private String email;
    private String photoUrl;
    private int remainedProjectNr;

    public static User parseUser(JsonObject jo) {

        User user = new User();
        user.ID = JsonUtil.getJsonIntField(jo, "UserID");
        user.firstName = JsonUtil.getJsonStringField(jo, "FirstName");
        user.lastName = JsonUtil.getJsonStringField(jo, "LastName");
        user.email = JsonUtil.getJsonStringField(jo, "Email");
        user.photoUrl = JsonUtil.getJsonStringField(jo, "PhotoURL");
        user.remainedProjectNr = JsonUtil.getJsonIntField(jo, "RemainedProjectNr");
        return user;
    }

    public int getID() { return ID; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    public String getPhotoUrl() { return photoUrl; }
    public int getRemainedProjectNr() { return remainedProjectNr; }
}
