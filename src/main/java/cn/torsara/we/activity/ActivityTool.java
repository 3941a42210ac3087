package cn.torsara.we.activity;

import android.app.Service;

public class ActivityTool {
    private static Service service;

    public static void setService(Service running) {
        service = running;
    }
}
