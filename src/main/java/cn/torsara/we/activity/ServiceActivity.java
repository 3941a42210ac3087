/*
 * Forwards the launching intent's integer "port" extra to IntentSampleService and starts that
 * service when the activity is created.
 */
package cn.torsara.we.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import cn.torsara.we.service.IntentSampleService;

public class ServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = new Intent(this, IntentSampleService.class);
        // A missing extra becomes 0, which the service treats as having no port, so it starts
        // nothing.
        intent.putExtra("port", getIntent().getIntExtra("port", 0));
        Log.e("ServiceActivity", "startService: client");
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
