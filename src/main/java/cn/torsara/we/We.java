package cn.torsara.we;

import android.content.Context;
import android.util.Log;

import cn.torsara.we.service.JS;

import com.tencent.mmkv.MMKV;

public class We {
    public static void init(Context context) {
        MMKV.initialize(context);
    }

    public static void error(String msg) {
        Log.e("We", msg);
    }

    public static void emit(Object data, int type) {
        JS.emit(data, type);
    }
}
