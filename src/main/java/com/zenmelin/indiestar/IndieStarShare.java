/*
 * Activity whose creation only calls the base Activity setup, showing no content.
 */
package com.zenmelin.indiestar;

import android.app.Activity;
import android.os.Bundle;

public class IndieStarShare extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
