/* Stand-in for Firebase (served only as an Android archive; its token service can't be reached here). */
package com.google.firebase;

/** The options an app builds for its Firebase project; the stand-in only keeps them. */
public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String projectId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        projectId = builder.projectId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
