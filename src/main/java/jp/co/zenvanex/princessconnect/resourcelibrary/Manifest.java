package jp.co.zenvanex.princessconnect.resourcelibrary;

public final class Manifest {
    public static final class permission {
        /**
         * Must match the other Manifest copies, since all name one permission.
         */
        public static final String C2D_MESSAGE = "jp.co.zenvanex.princessconnectredive.permission.C2D_MESSAGE";
    }
}
