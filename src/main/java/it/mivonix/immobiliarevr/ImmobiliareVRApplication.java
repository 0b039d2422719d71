package it.mivonix.immobiliarevr;

import com.lge.octopus.module.OctopusApplication;
import com.orm.SugarContext;

/**
 * The application named in the manifest: OctopusApplication creates the camera connection modules,
 * and Sugar ORM is started here for the local projects, view points, assets and places.
 */
public class ImmobiliareVRApplication extends OctopusApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
