package cn.norlerel.app;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission string used to restrict who may send or receive JPush message broadcasts.
         */
        public static final String JPUSH_MESSAGE="cn.norlerel.app.permission.JPUSH_MESSAGE";
    }
}
