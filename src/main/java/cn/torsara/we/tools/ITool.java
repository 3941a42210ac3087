package cn.torsara.we.tools;

import android.content.Context;

import java.io.File;

public interface ITool {
    static File getFile(Context context, String path) {
        return new File(context.getFilesDir(), path);
    }
}
