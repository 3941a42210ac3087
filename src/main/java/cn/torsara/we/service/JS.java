package cn.torsara.we.service;

import android.content.Context;

import cn.torsara.we.JSCallback;
import cn.torsara.we.We;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JS {
    private static Thread jsThread;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> jsThread = new Thread(r, "JS"));
    private static Scriptable scope;

    public static void createV8(Context context, int id, Consumer<Integer> cb) {
        run("createV8", null, cx -> {
            scope = cx.initStandardObjects();
            cb.accept(id);
            return null;
        });
    }

    public static void eval0(String name, String code, JSCallback cb) {
        run(name, cb, cx -> cx.evaluateString(scope, code, name, 1, null));
    }

    public static void emit(Object data, int type) {
        run("emit", null, cx -> {
            Object emit = scope.get("emit", scope);
            return emit instanceof Function ? ((Function) emit).call(cx, scope, scope, new Object[]{data, type}) : null;
        });
    }

    private static void run(String name, JSCallback cb, ContextAction<Object> action) {
        Runnable task = () -> {
            try {
                Object res = ContextFactory.getGlobal().call(cx -> {
                    cx.setOptimizationLevel(-1);
                    return action.run(cx);
                });
                if (cb != null) cb.success(res);
            } catch (RhinoException e) {
                We.error(name + ": " + e.getMessage());
                if (cb != null) cb.error(e.getMessage());
            }
        };
        // on the JS thread (a script, createV8's callback) at once, in order
        if (Thread.currentThread() == jsThread) task.run();
        else executor.execute(task);
    }
}
