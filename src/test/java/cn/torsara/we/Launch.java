package cn.torsara.we;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import cn.torsara.we.activity.*;
import cn.torsara.we.service.*;
import cn.torsara.we.tools.*;

import com.tencent.mmkv.*;

import java.io.*;
import java.nio.file.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The start: Robolectric hosts the app (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String[] js = System.getProperty("js").split(",");
        for (int i = 0; i < js.length; i++) js[i] = new String(Files.readAllBytes(Paths.get(js[i])), "UTF-8");
        save(js);
        Robolectric.buildIntentService(IntentSampleService.class, start(Integer.getInteger("port", 0))).create().handleIntent();
        while (true) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Thread.sleep(100);
        }
    }

    static void save(String... js) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < js.length; i++) {
            File file = ITool.getFile(app, "js/" + i + ".js");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), js[i].getBytes("UTF-8"));
        }
        We.init(app);
        MMKV.defaultMMKV().encode("v8count", js.length);
    }

    static Intent start(int port) {
        Robolectric.buildActivity(ServiceActivity.class, new Intent().putExtra("port", port)).create();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
