package it.mivonix.immobiliarevr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows one help layout (home, projects or shared) given by its resource id, until the user closes
 * it with the action bar's back arrow or the back key.
 */
public class HelpActivity extends AppCompatActivity {

    private static final String EXTRA_LAYOUT = "extraLayout";

    public static void start(final Context context, final int flags, final int layoutResId) {
        final Intent intent = new Intent(context, HelpActivity.class);
        intent.addFlags(flags);
        intent.putExtra(EXTRA_LAYOUT, layoutResId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getIntent().getIntExtra(EXTRA_LAYOUT, 0));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
