package jp.co.zenvanex.closeapp;

public final class Manifest {
    public static final class permission {
        /**
         * Same permission string as the other Manifest classes; change them all together.
         */
        public static final String C2D_MESSAGE = "jp.co.zenvanex.princessconnectredive.permission.C2D_MESSAGE";
    }
}
