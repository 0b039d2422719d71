/*
 * Holds the app's shared constants: a few key strings, HTTP status codes, the preference file and
 * key names read by BaseSharedPreferences, the web service base domain and its endpoint paths. All
 * are static finals with no logic. The one exception is WS_DOMAIN, which reads the ws.domain
 * system property once at class load and falls back to a built-in host when the property is unset.
 */
package it.mivonix.immobiliarevr.utils;

public class Constants
{
    /**
     * BaseSharedPreferences references none of the first six constants. DEVICE_TYPE is a bare int
     * and the other five are strings.
     */
    public static final String KEY_API_DATA = "key_api_data";
    public static final String KEY_API_ERROR_MESSAGE = "key_api_message";
    public static final String KEY_URL = "key_url";
    public static final int DEVICE_TYPE = 2;
    public static final String KEY_PROJECT_ID = "key_project_id";
    public static final String KEY_QR_CODE = "key_qr_code";
    /***********CODE FOR API RESPONSE*******************/
    public static final int API_RESPONSE_CODE_OK = 200;
    /**
     * These values match the standard HTTP statuses: 204 No Content, 400 Bad Request, 403
     * Forbidden and 409 Conflict.
     */
    public static final int API_RESPONSE_CODE_NO_CONTENT = 204;
    public static final int API_RESPONSE_CODE_BAD_REQUEST = 400;
    public static final int API_RESPONSE_CODE_ACCESS_DENIED = 403;
    public static final int API_RESPONSE_CODE_CONFLICT = 409;

    /*********SESSION PREFERENCE*************/
    public static final String KEY_PREF_FILE_NAME = "it.mivonix.camioncino.PREF_FILE";
    /**
     * Key names inside the KEY_PREF_FILE_NAME file. BaseSharedPreferences imports each one; for
     * example, getSessionToken reads session_token and defaults to an empty string.
     */
    public static final String PREFS_LAST_REFRESH = "last_refresh";
    public static final String PREFS_SESSION_TOKEN = "session_token";
    public static final String PREFS_DEVICE_UNIQUE_ID = "device_UID";
    public static final String PREFS_EXPIRATION_DATE = "last_refresh";
    public static final String PREFS_USER_TOKEN = "user_token";
    public static final String PREFS_DEVICE_TOKEN = "device_token";
    public static final String PREFS_WELCOME_SHOWED = "welcome_showed";
    /********** WEB SERVICES *****************/
    public static final String WS_DOMAIN = System.getProperty("ws.domain", "https://ws.backend.example");

    /**
     * Each endpoint path begins with a slash, and WS_DOMAIN's default value has no trailing slash.
     * Plain concatenation therefore gives a single separator, so WS_DOMAIN + WS_LOGIN_USER ends in
     * /api/Login/User after the host.
     */
    public static final String WS_REGISTER_A_NEW_USER = "/api/Registration/User";
    public static final String WS_REGISTER_DEVICE = "/api/Registration/Device";
    public static final String WS_LOGIN_DEVICE = "/api/Login/Device";
    public static final String WS_LOGIN_REFRESH = "/api/Login/Refresh";
    public static final String WS_LOGIN_USER = "/api/Login/User";
    public static final String WS_SEND_RECOVERY_INVITATION = "/api/Recovery/Invite";
    public static final String WS_UPDATE_PROFILE = "/api/Users/Profile";
    public static final String WS_UPDATE_PHOTO = "/api/Users/Photo";
    public static final String WS_GET_ACCOUNT_BY_EMAIL = "/api/Account/GetAccount";
    public static final String WS_SET_ACCOUNT_PASSWORD = "/api/Account/Password";
    public static final String WS_GET_PROJECT_BY_USER = "/api/Projects/GetMyProjects";
    /**
     * This is the only path here that ends in a question mark, so query parameters go straight
     * after it with no extra separator; appending a=1, for example, gives GetMySharedProjects?a=1.
     */
    public static final String WS_GET_SHARED_PROJECTS = "/api/Projects/GetMySharedProjects?";
    public static final String WS_GET_PUBLIC_PROJECTS = "/api/Projects/GetPublicProjects";
    public static final String WS_GET_VIEW_POINTS = "/api/ViewPoints/GetViewPoints";
    public static final String WS_GET_PROJECT_DETAILS = "/api/Projects/GetProjectDetails";
    public static final String WS_GET_USER_DETAILS = "/api/Users/Details";
    public static final String WS_GET_COMPANY_BY_USER = "/api/Search/Companies/User";
    public static final String WS_GET_COMPANY_BY_COMPANY_DATA = "/api/Search/Companies/Company";
    public static final String WS_GET_USER_BY_PROFILE_DATA = "/api/Search/Users/Profile";
    public static final String WS_GET_DETAILS_OF_COMPANY = "/api/Companies/Details";
    public static final String WS_CONFIRM_USER_REGISTRATION_CODE = "/api/Registration/Code/Confirm";
    public static final String WS_RENEW_USER_REGISTRATION = "/api/Registration/Code/Renew";
    public static final String WS_UPDATE_COMPANY_PROFILE_DATA = "/api/Companies/Profile";
    public static final String WS_UPDATE_COMPANY_PHOTO = "/api/Companies/Photo";

    /**
     * Paths for creating and sharing projects, fetching places, adding viewpoints and uploading
     * images. The same leading-slash rule applies when they are joined to WS_DOMAIN.
     */
    public static final String WS_ADD_PROJECT = "/api/Projects/AddProject";
    public static final String WS_SHARE_PROJECT= "/api/Projects/ShareProject";
    public static final String WS_GET_PLACES = "/api/ViewPoints/GetPlaces";
    public static final String WS_ADD_VIEW_POINT = "/api/ViewPoints/AddViewPoint";
    public static final String WS_UPLOAD_VIEW_POINT_PHOTO = "/api/ViewPoints/UploadViewPointPhoto";
    public static final String WS_UPDATE_BACKGROUND_IMAGE = "/api/Projects/BackgroundImage";
}
