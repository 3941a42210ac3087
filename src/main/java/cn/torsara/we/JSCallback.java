package cn.torsara.we;

public interface JSCallback {
    void success(Object val);

    void error(Object err);
}
