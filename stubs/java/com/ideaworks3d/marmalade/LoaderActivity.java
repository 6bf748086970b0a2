// Stand-in for the Marmalade engine's activity (the engine is a host program and isn't rebuilt here):
// an Activity that keeps the running one in m_Activity.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {

    public static LoaderActivity m_Activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
